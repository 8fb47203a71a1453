/*
 * TextView that switches between 3 and 20 visible lines and reports where a trailing label can
 * sit. The maxLines field drives both the line limit and the expanded flag, which the setMaxLines
 * override recomputes from the field, so setMaxLine and toggleExpanded update the field first.
 * isEllipsized and getTailPosition read the Layout that measuring produces, as TextAbsoluteLayout
 * does.
 */
package com.zalverel.ui.ui.booklist.detail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class ExpandableTextView extends TextView {

    public static int COLLAPSED_LINES = 3;
    public static int EXPANDED_LINES = 20;
    public int horizontalGap;
    public int textSize;
    public Paint tertiaryPaint;
    public Paint accentPaint;
    public String expandText;
    public String collapseText;
    public int maxLines = COLLAPSED_LINES;
    public boolean fromDetail = true;
    public boolean expanded = false;

    public boolean isEllipsized() {
        final int lines = Math.min(getLineCount(), maxLines);
        return getLayout().getLineEnd(lines - 1) < getText().toString().length();
    }

    // 切换展开与收起
    public void toggleExpanded() {
        // Any other value, such as one set through setMaxLine, goes to 3.
        if (maxLines == COLLAPSED_LINES) {
            maxLines = EXPANDED_LINES;
            setMaxLines(maxLines);
        } else {
            maxLines = COLLAPSED_LINES;
            setMaxLines(maxLines);
        }
    }

    // 获取尾部文字的位置
    public float[] getTailPosition(int tailWidth) {
        int lines = getLineCount();
        // When not expanded the tail goes after the third line; when expanded, after the layout's
        // last line.
        if (!isExpanded() && lines > COLLAPSED_LINES) {
            lines = COLLAPSED_LINES;
        }
        float[] result = new float[2];
        Layout layout = getLayout();
        if (layout != null) {
            float x = layout.getLineRight(lines - 1);
            // Same line if the free width beats the tail, e.g. width 300, line ending at 220, tail
            // 60: 80 > 60, so x is 220, lifted 1.5dp; otherwise x is 0 at the next line's top.
            // With no layout the result stays (0, 0).
            if (getMeasuredWidth() - x > tailWidth) {
                result[0] = x;
                result[1] = layout.getLineTop(lines - 1)
                        - Util.dipToPixel3(getContext(), 1.5f);
            } else {
                result[0] = 0f;
                result[1] = layout.getLineTop(lines);
            }
        }
        return result;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public boolean isFromDetail() {
        return fromDetail;
    }

    public void setFromDeail(boolean fromDetail) {
        this.fromDetail = fromDetail;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setIsExpanded(boolean isExpanded) {
        this.expanded = isExpanded;
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context, attrs);
    }

    // 初始化文字样式
    private void initPaints(Context context, AttributeSet attrs) {
        // Builds two 13dp anti-aliased paints, loads the two label strings and applies the
        // starting 3 lines.
        horizontalGap = Util.dipToPixel2(context, 5);
        textSize = Util.dipToPixel2(context, 13);
        this.setMaxLines(maxLines);
        tertiaryPaint = new Paint();
        tertiaryPaint.setAntiAlias(true);
        tertiaryPaint.setTextSize(textSize);
        tertiaryPaint.setColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
        accentPaint = new Paint();
        accentPaint.setAntiAlias(true);
        accentPaint.setTextSize(textSize);
        accentPaint.setColor(APP.getResources().getColor(R.color.color_common_text_accent));
        expandText = APP.getString(R.string.booklist_detail_deploy);
        collapseText = APP.getString(R.string.booklist_detail_up);
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        // Read from the field, not the argument, so a direct setMaxLines call leaves the flag as
        // it was.
        this.expanded = (this.maxLines == EXPANDED_LINES);
    }

    public void setMaxLine(int maxLines) {
        this.maxLines = maxLines;
        this.setMaxLines(maxLines);
    }
}
