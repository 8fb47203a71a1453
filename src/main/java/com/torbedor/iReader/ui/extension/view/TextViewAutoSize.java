package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line TextView that shrinks its text, down to half its size, to fit its width.
 */
public class TextViewAutoSize extends TextView {

    public float maxTextSize;

    public TextViewAutoSize(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    public TextViewAutoSize(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitText();
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText();
    }

    private void fitText() {
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        if (available <= 0 || maxTextSize <= 0) {
            return;
        }
        float current = getTextSize();
        float size = maxTextSize;
        getPaint().setTextSize(size);
        String text = getText().toString();
        while (size > maxTextSize / 2 && getPaint().measureText(text) > available) {
            size -= 1;
            getPaint().setTextSize(size);
        }
        if (size != current) {
            // setTextSize does nothing when the paint already has the size.
            getPaint().setTextSize(current);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
