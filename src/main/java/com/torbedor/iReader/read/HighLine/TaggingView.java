package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * The text of a tag popup, wrapped to at most the given width; its size is known once made.
 */
public class TaggingView extends TextView {

    public int mWidth;
    public int mHeight;

    public TaggingView(Context context, String tag, int maxWidth) {
        super(context);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        setTextColor(TaggingLayout.textColor());
        setMaxWidth(maxWidth);
        setText(tag);
        measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
    }
}
