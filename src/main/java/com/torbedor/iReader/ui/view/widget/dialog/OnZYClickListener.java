package com.torbedor.iReader.ui.view.widget.dialog;

import android.view.View;

/**
 * Clicks on the views of a ZYDialog tagged with ZYDialog.setTagOnZYClick.
 */
public interface OnZYClickListener {

    void onClick(ZYDialog dialog, View view);
}
