package com.torbedor.iReader.ui.view.widget;

import android.view.Gravity;
import android.widget.Toast;

import com.torbedor.iReader.app.APP;

/**
 * A short notice in the middle of the screen.
 */
public class TipToast {

    public static void show(int resId) {
        show(APP.getString(resId));
    }

    public static void show(String text) {
        Toast toast = Toast.makeText(APP.getAppContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
