/*
 * Click handler that dismisses, through the fragment's mControl, the voice window that
 * TtsPanelCallback.stop shows under the same id 900000012.
 */
package com.torbedor.iReader.read.ui;

import android.view.View;

public class BackClickListener implements View.OnClickListener {
    public final TtsPanelCallback owner;

    public BackClickListener(TtsPanelCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.owner.mControl.dissmiss(900000012);
    }
}
