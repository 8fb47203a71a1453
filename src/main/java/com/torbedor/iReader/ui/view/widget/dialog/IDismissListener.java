package com.torbedor.iReader.ui.view.widget.dialog;

import android.content.DialogInterface;

/**
 * Told when an alert closes, whatever closed it, with the data the alert carries.
 */
public interface IDismissListener {

    void onDismiss(DialogInterface dialog, Object data);
}
