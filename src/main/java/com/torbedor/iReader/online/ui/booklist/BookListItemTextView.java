/*
 * Draws a five-line book-list entry straight onto the canvas: a bold title with rightText at the
 * right edge, a summary followed by badgeText on a colored box, two more text lines, and a row
 * with two icons, a count and a closing text. setText stores all eight strings and clears
 * layoutComputed. The next onDraw runs computeLayout once to cut the long strings to the view
 * width with ellipsize, then places the lines top-down from font ascent and descent. onMeasure
 * gives a fixed height from font metrics that does not depend on the strings. All sizing goes
 * through one shared textPaint, so each step sets its size and color before it measures or draws.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

public class BookListItemTextView extends TextView {

    /**
     * The TextView's own paint from getPaint(), so the size, color and bold set here are still on
     * it when super.onDraw runs.
     */
    public TextPaint textPaint;
    public Paint backgroundPaint;
    public Rect subtitleBounds;
    /**
     * onDraw reads the width and height of both icons on every draw.
     */
    public Bitmap scIcon;
    public Bitmap zanIcon;

    public Rect rightTextBounds;
    public Rect badgeTextBounds;
    public Rect iconTextBounds;

    public BookListItemTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    public BookListItemTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public BookListItemTextView(Context context) {
        super(context);
        initPaints();
    }

    // cuts the text so that it plus "..." fits into maxWidth
    private String ellipsize(float textSize, String text, int maxWidth) {
        // Leaves the paint at textSize converted by Util.sp2px, so callers reset the size before
        // measuring anything else. The text must not be null.
        textPaint.setTextSize(Util.sp2px(getContext(), textSize));
        float[] widths = new float[text.length()];
        textPaint.getTextWidths(text, widths);
        float move = 0;
        boolean ellipsized = false;
        int index = 0;
        float[] widths1 = new float[3];
        textPaint.getTextWidths("...", widths1);
        float sum = 0;
        for (float f : widths1) {
            sum += f;
        }
        for (index = 0; index < text.length(); index++) {
            move += widths[index];
            if (move > maxWidth) {
                // At the first character that overflows, characters are dropped from the end until
                // the kept width plus the "..." width fits. E.g. with 10 px characters, maxWidth
                // 45 and a 12 px "...", the overflow comes at index 4 with 50, backs off to 30 px,
                // and index++ keeps 3 characters for 42 px in all. If not even "..." fits, index
                // ends at -1 and then 0, which gives just "...".
                while (index >= 0 && move + sum > maxWidth) {
                    move -= widths[index];
                    index--;
                }
                index++;
                ellipsized = true;
                break;
            }
        }
        // Text that fits, empty text included, comes back unchanged.
        if (ellipsized) {
            text = text.substring(0, index) + "...";
        }
        return text;
    }

    private void initPaints() {
        textPaint = getPaint();
        backgroundPaint = new Paint();
        subtitleBounds = new Rect();
        scIcon = VolleyLoader.getInstance().get(getContext(), R.drawable.booklist_channel_sc_icon);
        zanIcon = VolleyLoader.getInstance().get(getContext(), R.drawable.booklist_channel_zan_icon);
        rightTextBounds = new Rect();
        badgeTextBounds = new Rect();
        iconTextBounds = new Rect();
    }

    public String title = "";
    public String summary = "";
    public String line3Text = "";
    public String line4Text = "";
    public String rightText = "";
    public String badgeText = "";
    public String iconCountText = "";
    public String lastText = "";
    /**
     * These sizes are converted with Util.dipToPixel or Util.sp2px in field initializers, which
     * run before initPaints in each constructor.
     */
    public int lineSpacing = Util.dipToPixel(getContext(), 6);
    public int horizontalPadding = Util.dipToPixel(getContext(), 10);
    public int titleTextSize = Util.sp2px(getContext(), 15);
    public int subtitleTextSize = Util.sp2px(getContext(), 14);
    public int rightTextSize = Util.sp2px(getContext(), 13.5f);
    public int badgeTextSize = Util.sp2px(getContext(), 12);
    public int badgeVerticalOffset = Util.dipToPixel(getContext(), 2);
    public int iconGap = Util.dipToPixel(getContext(), 5);
    public int badgeHorizontalPadding = Util.dipToPixel(getContext(), 10);
    public int iconSpacing = Util.dipToPixel(getContext(), 15);
    public int badgeHeight = Util.dipToPixel(getContext(), 16);
    public int rightTextGap = Util.dipToPixel(getContext(), 20);
    /**
     * Set once computeLayout has cut the strings and cleared by setText, so the cutting runs once
     * per new text, on the first draw when getWidth() is known; a later width change takes effect
     * only after the next setText.
     */
    public boolean layoutComputed = false;

    private void computeLayout() {
        if(layoutComputed){
            return;
        }
        layoutComputed = true;
        // The limit is the full view width, with no padding taken off.
        line3Text = ellipsize(14, line3Text, getWidth());
        line4Text = ellipsize(14, line4Text, getWidth());
        textPaint.setTextSize(Util.sp2px(getContext(), 13.5f));
        Rect boundsRightText = new Rect();
        textPaint.getTextBounds(rightText, 0, rightText.length(), boundsRightText);
        // The title's room is the width minus rightText measured at 13.5 sp and a further
        // Util.dipToPixel of 3, so the title stops short of the right-aligned text.
        title = ellipsize(15, title, getWidth() - boundsRightText.width() - Util.dipToPixel(getContext(), 3));
        textPaint.setTextSize(Util.sp2px(getContext(), 13.5f));
        Rect boundSummary = new Rect();
        textPaint.getTextBounds(badgeText, 0, badgeText.length(), boundSummary);
        // The summary leaves room for the badge text, measured at 13.5 sp, plus Util.dipToPixel of
        // 20.
        summary = ellipsize(14, summary, getWidth() - boundSummary.width() - Util.dipToPixel(getContext(), 20));
    }

    @Override
    public void onDraw(Canvas canvas) {
        computeLayout();
        textPaint.setTextSize(titleTextSize);
        textPaint.setColor(getResources().getColor(R.color.color_common_text_primary));
        textPaint.setFakeBoldText(true);
        // The baseline is the top minus ascent, since ascent is negative.
        canvas.drawText(title, getPaddingLeft(), getPaddingTop() - textPaint.ascent(), textPaint);
        // descent minus ascent is the line height, so this value is negative and each later
        // subtraction of it moves one line down; e.g. ascent -16 and descent 4 give -20, which
        // adds 20 px.
        float oneLineHeight = -textPaint.descent() + textPaint.ascent();
        textPaint.setTextSize(rightTextSize);
        textPaint.setColor(getResources().getColor(R.color.color_common_text_tertiary));
        textPaint.setFakeBoldText(false);
        textPaint.getTextBounds(rightText, 0, rightText.length(), rightTextBounds);
        // The text ends at getWidth().
        canvas.drawText(rightText,
                getWidth() - rightTextBounds.width(), getPaddingTop() - textPaint.ascent(), textPaint);
        textPaint.setTextSize(subtitleTextSize);
        textPaint.setColor(getResources().getColor(R.color.color_common_text_primary));
        textPaint.getTextBounds(summary, 0, summary.length(),
                subtitleBounds);
        canvas.drawText(summary, getPaddingLeft(), getPaddingTop()
                - oneLineHeight - textPaint.ascent() + lineSpacing, textPaint);
        float lineHeight2 = -textPaint.descent() + textPaint.ascent();
        textPaint.setTextSize(badgeTextSize);//标签内容
        textPaint.setColor(getResources().getColor(R.color.white));
        textPaint.getTextBounds(badgeText, 0, badgeText.length(),
                badgeTextBounds);
        backgroundPaint.setColor(getResources().getColor(
                R.color.color_common_text_accent));
        canvas.drawRect(
                getPaddingLeft() + subtitleBounds.width() + horizontalPadding,
                getPaddingTop() - oneLineHeight + lineSpacing - badgeVerticalOffset,
                getPaddingLeft() + subtitleBounds.width() + horizontalPadding
                        + badgeTextBounds.width() + badgeHorizontalPadding,
                getPaddingTop() - oneLineHeight + lineSpacing + badgeHeight,
                backgroundPaint);
        // The badge text is inset by iconGap inside the box.
        canvas.drawText(badgeText, getPaddingLeft() + subtitleBounds.width()
                        + horizontalPadding + iconGap,
                getPaddingTop() - oneLineHeight - textPaint.ascent() + lineSpacing,
                textPaint);
        textPaint.setTextSize(subtitleTextSize); //副标题
        textPaint.setColor(getResources().getColor(R.color.color_common_text_tertiary));
        canvas.drawText(line3Text, getPaddingLeft(), getPaddingTop()-oneLineHeight-lineHeight2-textPaint.ascent()+lineSpacing*2, textPaint);
        float lineHeight3 = -textPaint.descent() + textPaint.ascent();
        canvas.drawText(line4Text, getPaddingLeft(), getPaddingTop() - oneLineHeight - lineHeight2 - lineHeight3 - textPaint.ascent() + lineSpacing*3, textPaint);
        float lineHeight4 = -textPaint.descent() + textPaint.ascent();
        // The count follows scIcon with iconGap between them.
        canvas.drawText(iconCountText, getPaddingLeft() + scIcon.getWidth() + iconGap, getPaddingTop() - oneLineHeight - lineHeight2 - lineHeight3 - lineHeight4 - textPaint.ascent() + lineSpacing*4, textPaint);
        float lineHeight5 = -textPaint.descent() + textPaint.ascent();
        textPaint.getTextBounds(iconCountText, 0, iconCountText.length(), iconTextBounds);
        canvas.drawBitmap(scIcon, getPaddingLeft(), getPaddingTop() - oneLineHeight - lineHeight2 - lineHeight3 - lineHeight4 + lineSpacing*4 - (lineHeight5+scIcon.getHeight())/2, null);
        // lastText starts after both icons, the count text and rightTextGap.
        canvas.drawText(lastText, getPaddingLeft() + scIcon.getWidth() + zanIcon.getWidth()+iconTextBounds.width() + rightTextGap, getPaddingTop() - oneLineHeight - lineHeight2 - lineHeight3 - lineHeight4 - textPaint.ascent() + lineSpacing*4, textPaint);
        float lineHeight6 = -textPaint.descent() + textPaint.ascent();
        // zanIcon sits iconSpacing past the count text and is centered using scIcon's height.
        canvas.drawBitmap(zanIcon, getPaddingLeft() + scIcon.getWidth() + iconTextBounds.width()+ iconSpacing, getPaddingTop() - oneLineHeight - lineHeight2 - lineHeight3 - lineHeight4 + lineSpacing*4 - (lineHeight6+scIcon.getHeight())/2, null);
        // Runs last, so any text the TextView holds itself is drawn over the custom lines, with
        // the paint as it was left here.
        super.onDraw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is one 15 sp line plus four 14 sp lines plus four lineSpacing gaps plus the
        // vertical padding, e.g. 20 + 4×19 + 4×12 = 144 px without padding. Width is taken from
        // the spec whatever its mode. This also changes textPaint's size, and onDraw sets the
        // size before each use.
        textPaint.setTextSize(Util.sp2px(getContext(), 14));
        float lineHeight1 = -textPaint.descent() + textPaint.ascent();
        textPaint.setTextSize(Util.sp2px(getContext(), 15));
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                (int) ((Math.abs((-textPaint.descent() + textPaint.ascent())
                        + lineHeight1 * 4) + lineSpacing * 4)) + getPaddingTop() + getPaddingBottom());
    }

    /**
     * Replaces all eight strings, none of which may be null, and clears layoutComputed so the next
     * draw ellipsizes them again; postInvalidate may be called from outside the UI thread. No
     * relayout is requested, because the measured height does not depend on the text.
     */
    public void setText(String title, String summary, String line3Text, String line4Text, String rightText, String badgeText, String iconCountText, String lastText) {
        this.layoutComputed = false;
        this.title = title;
        this.summary = summary;
        this.line3Text = line3Text;
        this.line4Text = line4Text;
        this.rightText = rightText;
        this.badgeText = badgeText;
        this.iconCountText = iconCountText;
        this.lastText = lastText;
        postInvalidate();
    }
}
