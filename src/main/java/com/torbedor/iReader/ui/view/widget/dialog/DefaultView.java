package com.torbedor.iReader.ui.view.widget.dialog;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

/**
 * The plain message body of an alert.
 */
public class DefaultView extends TextView {

    public DefaultView(Context context, String message) {
        super(context);
        setText(message);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        setTextColor(Color.parseColor("#ff666666"));
        setGravity(Gravity.CENTER);
        setLineSpacing(Util.dipToPixel2(4), 1.0f);
        int side = Util.dipToPixel2(20);
        setPadding(side, Util.dipToPixel2(10), side, Util.dipToPixel2(20));
    }

    /**
     * @param context null for the current activity
     */
    public static DefaultView getDefaultContent(String message, Context context) {
        if (context == null) {
            context = APP.getCurrActivity() != null ? APP.getCurrActivity() : APP.getAppContext();
        }
        return new DefaultView(context, message);
    }
}
