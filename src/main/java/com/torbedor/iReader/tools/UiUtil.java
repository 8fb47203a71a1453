package com.torbedor.iReader.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Small view helpers: the soft keyboard, text baselines and pressed-state drawables.
 */
public class UiUtil {

    public static void hideVirtualKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Focuses the field and opens the keyboard for it.
     */
    public static void requestVirtualKeyboard(Context context, EditText editText) {
        if (editText == null) {
            return;
        }
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * The baseline that centres one line of the paint's text in the view's height.
     */
    public static int getVerticalBaseLineY(View view, Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (int) ((view.getMeasuredHeight() - fm.bottom - fm.top) / 2);
    }

    /**
     * Draws one line of text inside the rect, placed by gravity; offsetY moves it down.
     */
    public static void drawTextLine(Canvas canvas, String text, RectF rect, int gravity, Paint paint, int offsetY) {
        if (text == null) {
            return;
        }
        float width = paint.measureText(text);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float x;
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                x = rect.left;
                break;
            case Gravity.RIGHT:
                x = rect.right - width;
                break;
            default:
                x = rect.left + (rect.width() - width) / 2;
                break;
        }
        float y;
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                y = rect.top - fm.top;
                break;
            case Gravity.BOTTOM:
                y = rect.bottom - fm.bottom;
                break;
            default:
                y = rect.top + (rect.height() - fm.bottom - fm.top) / 2;
                break;
        }
        Paint.Align align = paint.getTextAlign();
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(text, x, y + offsetY, paint);
        paint.setTextAlign(align);
    }

    public static Drawable getPressedStatesDrawable(Drawable normal, Drawable pressed) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }
}
