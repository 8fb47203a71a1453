/*
 * A TextView that switches between a collapsed cap of 3 lines and an expanded cap of 20, and
 * reports where a trailing label could sit after the last shown line. The setMaxLines override
 * recomputes expanded from currentMaxLine, so both toggleMaxLines and setMaxLine assign
 * currentMaxLine before calling it. isEllipsized and getTailPosition read the text layout, so they
 * need a measure pass first.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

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

    /**
     * These caps are static and shared by every instance.
     */
    public static int maxLinesCollapsed = 3;
    public static int maxLinesExpanded = 20;
    public int currentMaxLine = maxLinesCollapsed;
    public boolean expanded = false;
    public boolean fromDetail = true;


    public int spacing;
    public int textSize;
    public Paint accentPaint;
    public Paint tertiaryPaint;
    public String deployText;
    public String upText;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context, attrs);
    }

    private void initPaints(Context context, AttributeSet attrs) {
        spacing = Util.dipToPixel2(context, 5);
        textSize = Util.dipToPixel2(context, 13);
        // Goes through the override below, which sets expanded to false because currentMaxLine
        // starts at the collapsed value.
        setMaxLines(currentMaxLine);

        tertiaryPaint = new Paint();
        tertiaryPaint.setAntiAlias(true);
        tertiaryPaint.setTextSize(textSize);
        tertiaryPaint.setColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
        accentPaint = new Paint();
        accentPaint.setAntiAlias(true);
        accentPaint.setTextSize(textSize);
        accentPaint.setColor(APP.getResources().getColor(R.color.color_common_text_accent));
        deployText = APP.getString(R.string.booklist_detail_deploy);
        upText = APP.getString(R.string.booklist_detail_up);
    }

    /**
     * When collapsed, only the first 3 lines count. If the room to the right of the last counted
     * line is wider than textWidth, the label sits at the line's end, raised 1.5 dp. Otherwise it
     * goes to the start of the next line. For example, with a width of 300, a lineRight of 240 and
     * a textWidth of 50, the gap of 60 is enough, so the label goes at x = 240. Without a layout,
     * the method returns {0, 0}.
     */
    public float[] getTailPosition(int textWidth) {
        int lineCount = getLineCount();
        if (!expanded && lineCount > maxLinesCollapsed) {
            lineCount = maxLinesCollapsed;
        }
        float[] points = new float[2];
        float left, top;
        Layout layout = getLayout();
        if (layout != null) {
            float lineRight = layout.getLineRight(lineCount - 1);
            if ((getMeasuredWidth() - lineRight) > textWidth) {
                left = lineRight;
                top = layout.getLineTop(lineCount - 1) - Util.dipToPixel3(getContext(), 1.5f);
            } else {
                left = 0;
                top = layout.getLineTop(lineCount);
            }
            points[0] = left;
            points[1] = top;
        }
        return points;
    }

    public boolean isFromDetail() {
        return fromDetail;
    }

    public void setFromDeail(boolean isFromDetail) {
        this.fromDetail = isFromDetail;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setIsExpanded(boolean isExpanded) {
        expanded = isExpanded;
    }

    public void toggleMaxLines() {
        if (currentMaxLine == maxLinesCollapsed) {
            // The assignment happens inside the call so that the override already sees the new cap
            // when it computes expanded.
            setMaxLines(currentMaxLine = maxLinesExpanded);
        } else {
            setMaxLines(currentMaxLine = maxLinesCollapsed);
        }
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        // expanded follows currentMaxLine, not the maxLines argument. A direct call with any other
        // value keeps expanded based on the old cap.
        expanded = currentMaxLine == maxLinesExpanded;
    }

    public void setMaxLine(int maxLine) {
        currentMaxLine = maxLine;
        setMaxLines(maxLine);
    }

    public boolean isEllipsized() {
        // Capped at currentMaxLine because getLineCount can exceed the lines shown. With 5 lines
        // and a cap of 3, it checks the end of line index 2.
        int lineCount = Math.min(getLineCount(), currentMaxLine);
        // True when the last shown line ends before the text does, meaning maxLines cut it off.
        // This needs a layout, so call it after measuring.
        return getLayout().getLineEnd(lineCount - 1) < getText().toString().length();
    }

    public boolean isExpanded() {
        return expanded;
    }
}
