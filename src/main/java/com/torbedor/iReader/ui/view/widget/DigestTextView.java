/*
 * Draws a text view's lines itself so that the last line can end in an ellipsis and leave room for
 * a small arrow icon at the right edge. onLayout splits the text along the TextView's Layout into
 * the lines and baselines arrays, shortens the last line if it runs into the arrow's space,
 * centres the block vertically and works out the arrow's y. onDraw then paints those lines and,
 * when needDrawArrow is set, the arrow after the last one. While either array is null, including
 * after a failure while building them, drawing falls back to the normal TextView path.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;

import zalverel.core.AbstractReportTask;

public class DigestTextView extends AppCompatTextView {

    /**
     * Paired with baselines, one entry per layout line; when either is null, onDraw uses the
     * default drawing.
     */
    public String[] lines;
    public int[] baselines;
    public Rect lineBounds;
    public int availableWidth;
    public Paint.FontMetricsInt fontMetrics;
    public Drawable arrowDrawable;
    public boolean needDrawArrow;
    public int arrowPadding;
    public int arrowY;

    public DigestTextView(Context context) {
        this(context, null);
    }

    public DigestTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DigestTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        arrowPadding = Util.dipToPixel2(context, 6);
        lineBounds = new Rect();
        needDrawArrow = false;

        // The arrow arrives through a callback; until it is set, onLayout returns before building
        // any lines.
        AbstractReportTask.getInstance().loadDrawable(context, R.drawable.digest_next_arrow_icon, false, true, new AbstractReportTask.DrawableCallback<Drawable>() {
            @Override
            public void onSuccess(Drawable bitmap) {
                arrowDrawable = bitmap;
                arrowDrawable.setBounds(0, 0, arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight());
            }
        });
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (lines == null || baselines == null) {
            super.onDraw(canvas);
            return;
        }

        int linesNum = getLineCount();
        for (int i = 0; i < linesNum; i++) {
            // Lines start at x = 0 with the view's own paint, so the TextView's padding and
            // gravity are not applied here.
            canvas.drawText(lines[i], 0, baselines[i], getPaint());
            if (i == (linesNum - 1) && arrowDrawable != null && needDrawArrow) {
                canvas.save();
                canvas.translate(getWidth() - arrowDrawable.getBounds().width(), arrowY);
                arrowDrawable.draw(canvas);
                canvas.restore();
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if(getLayout()==null || getPaint()==null || arrowDrawable==null || TextUtils.isEmpty(getText())){
            return;
        }

        // Width the last line may use once the arrow's width and arrowPadding are reserved.
        availableWidth = getMeasuredWidth() - arrowDrawable.getBounds().width() - arrowPadding;

        int numLines = getLineCount();
        if(numLines==0){
            return;
        }
        // The arrays are reused when the line count is unchanged and replaced otherwise.
        if (lines == null || lines.length != numLines) {
            lines = new String[numLines];
        }
        if (baselines == null || baselines.length != numLines) {
            baselines = new int[numLines];
        }
        int lineIndex = 0;
        int lineStart = 0;
        int totalHeight = 0;

        try {
            while (lineIndex < numLines) {
                baselines[lineIndex] = getLayout().getLineBounds(lineIndex, lineBounds);//每行基线位置
                int lineEnd = getLayout().getLineEnd(lineIndex);//每行结束位置
                lines[lineIndex] = getText().toString().substring(lineStart, lineEnd);//拿出此行位置内文字
                totalHeight += lineBounds.height();//叠加行高
                lineIndex++;
                lineStart = lineEnd;
            }
            if ((int)getPaint().measureText(lines[numLines - 1]) > availableWidth) {//当末行长度超出时，符合条件时加"..."
                // breakText gives how many characters fit in availableWidth; one fewer is kept
                // before the ellipsis, so 20 fitting characters become 19 plus "...".
                int offset = getPaint().breakText(lines[numLines - 1], true, availableWidth, null);
                lines[numLines - 1] = lines[numLines - 1].substring(0, offset - 1) + "...";
            }
            if(fontMetrics==null){
                fontMetrics = getPaint().getFontMetricsInt();
            }
            //调整Y轴坐标，让行紧挨着从中心开始向上下延伸
            int py = (getHeight() - totalHeight) / 2;
            for (int i = 0; i < numLines; i++) {
                baselines[i] = baselines[i] + py;
            }

            // Centres the arrow on the last line's glyph box: with baseline 100, ascent -30 and
            // descent 8 the box middle is (108 + 70) / 2 = 89, and a 20-pixel-high arrow gets y =
            // 79.
            arrowY = (baselines[numLines - 1] + fontMetrics.descent
                    + baselines[numLines - 1] +fontMetrics.ascent)/2 - arrowDrawable.getBounds().bottom/2;

        } catch (Exception ex) {
            // Any failure, such as a substring index out of range when no character fits, clears
            // both arrays so onDraw falls back to the normal drawing.
            lines = null;
            baselines = null;
        }

    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // A view of fixed size is not laid out again for new text by itself, so the lines of the
        // old text are dropped and onLayout is asked to split the new one.
        lines = null;
        baselines = null;
        requestLayout();
    }

    public void setNeedDrawArrow(boolean needDrawArrow) {
        // Only stored; it shows on the next onDraw.
        this.needDrawArrow = needDrawArrow;
    }

}
