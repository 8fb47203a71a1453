/*
 * Edit text that notifies an optional callback whenever the paste menu item is chosen, before the
 * normal paste runs.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;

public class CustomEdittext extends AppCompatEditText {

	public PasteCallback pasteCallback;

	public CustomEdittext(Context context) {
		super(context);
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		if(id == android.R.id.paste){
			if(pasteCallback!=null){
				pasteCallback.onPaste();
			}
		}
		// The paste is still performed and its return value passed through; the callback only
		// observes it.
		return super.onTextContextMenuItem(id);
	}

	public void setOnPasteCallback(PasteCallback callback){
		pasteCallback = callback;
	}
	public interface PasteCallback{
		void onPaste();
	}
}
