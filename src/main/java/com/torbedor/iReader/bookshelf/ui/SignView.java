/*
 * A plain View that holds three sign-state integer constants and adds no drawing or behaviour of
 * its own.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.view.View;

public class SignView extends View {

	public final static int SIGN_STATE_1 = 1;
	public final static int SIGN_STATE_2 = 2;
	public final static int SIGN_STATE_3 = 3;

	public SignView(Context context) {
		super(context);
	}

}
