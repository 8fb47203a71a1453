/*
 * Draws a string inside an Android Drawable, wrapping it character by character into lines that
 * fit the padded bounds and, when the text runs past maxLines, cutting the last line and appending
 * "...". Setters for size, typeface, padding, spacing and line limits mostly just clear
 * layoutValid. The line layout is rebuilt by relayout, which setBounds triggers through
 * onTextBoundsChange when the layout is invalid, a host view is attached as callback and the text
 * is non-empty. relayout fills LineLayout with LineIndex entries (text range, x and baseline), and
 * draw replays those entries with the shared Paint after drawing an optional background drawable.
 * Text color follows a ColorStateList resolved against the host view's drawable state.
 */
package zalverel.drawable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;

public class EllipsizeTextDrawable extends BaseTextDrawable {
    public static final String ELLIPSIS_TEXT = "...";
    public static final int ELLIPSIZE_END = 0x01;
    public static final int ELLIPSIZE_MIDDLE = 0x02;

    public static int sDefaultFlag;

    public int ellipsisMode = ELLIPSIZE_MIDDLE;

    /**
     * Result of the last layout: the lines to draw, the ellipsis position and the text block size
     * that getWidth and getHeight report.
     */
    public LineLayout lineLayout;
    /**
     * Optional background drawn beneath the text; setBounds, setState and invalidateSelf forward
     * to it.
     */
    public Drawable drawable;
    public Paint paint;
    /**
     * Bounds inset by the four paddings; layout wraps to its width, and containsPoint and
     * containsRect test against it.
     */
    public Rect textBounds;
    /**
     * Last color resolved from textColors, kept so updateTextColor can tell whether a redraw is
     * needed.
     */
    public int textColor;

    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;

    public int maxLines = Integer.MAX_VALUE;
    /**
     * layoutLines wraps to textBounds.width(), not to this value; it is stored for getMaxWidth.
     */
    public int maxWidth = Integer.MAX_VALUE;

    public int textWidth, textHeight;

    public int lineCount = 0;
    public int lineHeight;
    /**
     * Extra pixels between lines: layoutLines adds (int)(lineSpacingAdd * lineSpacingMultiplier)
     * to lineHeight for each new line, so the multiplier scales this gap and not the line height.
     * With the defaults the gap is 1 pixel.
     */
    public int lineSpacingAdd = 1;
    public float lineSpacingMultiplier = 1.0f;
    public boolean ellipsizeEnabled = true;

    public String text = "";

    /**
     * Cleared by the setters that affect line breaking; setBounds only lays out again while this
     * is false.
     */
    public boolean layoutValid = false;
    /**
     * Character index reached by the last layout, set when a line closes on overflow or ellipsis
     * and advanced by the length of a trailing partial line.
     */
    public int visibleEnd = 0;
    /**
     * Width of ELLIPSIS_TEXT, measured on first need during layout and reused afterwards.
     */
    public float ellipsisWidth;
    /**
     * Baseline of the first line: textBounds.top plus the font ascent.
     */
    public int baselineY;
    /**
     * Width in pixels of the text kept on an ellipsized line, used by getEllipsisX to place the
     * dots after it.
     */
    public int ellipsisOffset;

    public ColorStateList textColors;

    public EllipsizeTextDrawable(View view) {
        super(view);
        init();
    }

    private void init() {
        textBounds = new Rect();
        lineLayout = new LineLayout();
        // The Paint is created only when not already set, with anti-aliasing on.
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
        }
    }

    @Override
    public void setTextSizeDip(float textSize) {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
    }

    @Override
    public void setTextSizeSp(float textSize) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    @Override
    public void setTextSize(int unit, float size) {
        // The host view comes from the drawable callback; without one the requested size is
        // dropped and the paint keeps its old size.
        final View hostView = (View) getCallback();
        if (hostView == null) {
            return;
        }
        Context context = hostView.getContext();
        Resources resources;
        // Falls back to system display metrics when the view has no context.
        if (context == null) {
            resources = Resources.getSystem();
        } else {
            resources = context.getResources();
        }

        // Converts to pixels, e.g. 14sp at a scaled density of 2.0 gives 28px; the layout is
        // invalidated only when the pixel size differs from the current one.
        final float newSize = TypedValue.applyDimension(unit, size,
                resources.getDisplayMetrics());
        if (newSize != paint.getTextSize()) {
            paint.setTextSize(newSize);
            layoutValid = false;
        }
    }

    @Override
    public void onTextBoundsChange(Rect bounds) {
        final View hostView = (View) getCallback();
        // Skips layout without a host view, for empty text, or while the current layout is valid;
        // the bounds argument is not read because the caller has already updated textBounds.
        if (hostView == null || TextUtils.isEmpty(text) || layoutValid) {
            return;
        }
        relayout();
    }

    public void setText(String text) {
        // Null is treated as empty, so the comparison below and toCharArray in draw never see
        // null.
        if (text == null) {
            text = "";
        }
        if (this.text == null) {
            this.text = "";
        }
        // Only a different string invalidates the layout; the old LineIndex entries stay until the
        // next relayout.
        if (!this.text.equals(text)) {
            this.text = text;
            layoutValid = false;
        }
    }

    public String getText() {
        return text;
    }

    public int getTextWidth() {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        // Width of the whole text on a single line, independent of wrapping or maxLines.
        return (int) paint.measureText(text);
    }

    public int getFontHeight() {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Full glyph height from the top to the bottom of the font, the same measure
        // updateFontMetrics stores in lineHeight.
        return fm.bottom - fm.top;
    }

    public void setTypeface(Typeface typeface) {
        // Compares by reference; a different typeface changes the metrics, so layout is
        // invalidated and a redraw requested.
        if (paint.getTypeface() != typeface) {
            paint.setTypeface(typeface);
            layoutValid = false;
            invalidateSelf();
        }
    }

    public int getTextStyle() {
        Typeface typeface = paint.getTypeface();
        // Typeface.getStyle, or 0 when the paint uses the default typeface (null).
        return typeface != null ? typeface.getStyle() : 0;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha is set on the paint directly; a later updateTextColor calls setColor, which
        // replaces the alpha with the one in the resolved color.
        paint.setAlpha(alpha);
    }

    public void setTextColor(@ColorInt int color) {
        // A single color becomes a ColorStateList that returns that color for every state.
        final ColorStateList colorStateList = ColorStateList.valueOf(color);
        setTextColors(colorStateList);
    }

    public void setTextColors(ColorStateList colors) {
        if (colors == null) {
            // throw null raises a NullPointerException, so a null list is rejected before it is
            // stored.
            throw null;
        }

        textColors = colors;
        updateTextColor();
    }

    public void updateTextColor() {
        final View hostView = (View) getCallback();
        if (hostView == null) {
            return;
        }

        ColorStateList colorStateList = textColors;
        int itemState[] = hostView.getDrawableState();
        int defaultColorColor = 0x0;
        // Resolves the color for the host view's current drawable state; 0 (fully transparent) is
        // returned when no entry matches and the list has no default.
        int newColorColor = colorStateList.getColorForState(itemState, defaultColorColor);
        boolean changed = false;
        if (newColorColor != textColor) {
            textColor = newColorColor;
            changed = true;
        }

        // The paint color is set even when unchanged, which restores the list color after setAlpha
        // or setPaint altered the paint.
        paint.setColor(textColor);
        if (changed) {
            invalidateSelf();
        }
    }

    @Override
    public boolean setState(int[] stateSet) {
        // Forwards the state to the background and re-resolves the text color; the return value is
        // only the superclass result, so a text color change alone still reports false even though
        // invalidateSelf was called.
        boolean changed = super.setState(stateSet);
        if (drawable != null) {
            drawable.setState(stateSet);
        }
        updateTextColor();
        return changed;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    public void setShadowLayer(float radius, float dx, float dy, int color) {
        // A shadow does not change line breaking, so only a redraw is requested.
        paint.setShadowLayer(radius, dx, dy, color);
        invalidateSelf();
    }

    public int getLineCount() {
        return lineCount;
    }

    public void setMaxLines(int maxLines) {
        // With maxLines 0 or less, layoutLines stops before the first character and no line is
        // stored.
        if (this.maxLines == maxLines) {
            return;
        }
        this.maxLines = maxLines;
        layoutValid = false;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public void setEllipsizeEnabled(boolean ellipsizeEnabled) {
        if (this.ellipsizeEnabled == ellipsizeEnabled) {
            return;
        }
        this.ellipsizeEnabled = ellipsizeEnabled;
        layoutValid = false;
    }

    public void setLineSpacing(int add, float multiplier) {
        if (this.lineSpacingAdd == add && this.lineSpacingMultiplier == multiplier) {
            return;
        }
        this.lineSpacingAdd = add;
        this.lineSpacingMultiplier = multiplier;
        layoutValid = false;
    }

    public void setLineSpacingAdd(int lineSpacingAdd) {
        if (this.lineSpacingAdd == lineSpacingAdd) {
            return;
        }
        this.lineSpacingAdd = lineSpacingAdd;
        layoutValid = false;
    }

    public void setTextAlign(Paint.Align textAlign) {
        // Alignment changes the x each line is drawn from, so layout is redone.
        if (paint.getTextAlign() == textAlign) {
            return;
        }
        paint.setTextAlign(textAlign);
        layoutValid = false;
    }

    public void setMaxWidth(int maxWidth) {
        if (this.maxWidth == maxWidth) {
            return;
        }
        this.maxWidth = maxWidth;
        layoutValid = false;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public LineLayout getLayout() {
        return lineLayout;
    }

    /**
     * Hit test against the padded text area; containsPointInBounds uses the full bounds, padding
     * included.
     */
    public boolean containsPoint(int x, int y) {
        return textBounds.contains(x, y);
    }

    public boolean containsPointInBounds(int x, int y) {
        return getBounds().contains(x, y);
    }

    public boolean containsRect(int left, int top, int right, int bottom) {
        return textBounds.contains(left, top, right, bottom);
    }

    public boolean containsRectInBounds(int left, int top, int right, int bottom) {
        return getBounds().contains(left, top, right, bottom);
    }

    public void copyLayout(LineLayout layout) {
        // Replaces this layout with the source's lines, size and ellipsis; lineCount and
        // layoutValid are untouched, so unless markLayoutValid is called the next setBounds may
        // lay out again and overwrite it.
        lineLayout.copyFrom(layout);
    }

    public int getLayoutWidth() {
        return lineLayout.width;
    }

    public int getLayoutHeight() {
        return lineLayout.height;
    }

    /**
     * Changes only the reported size; getWidth and getHeight add padding to these values.
     */
    public void setLayoutSize(int width, int height) {
        lineLayout.width = width;
        lineLayout.height = height;
    }

    public int getVisibleEnd() {
        return visibleEnd;
    }

    public void setLayoutData(List<LineIndex> lineIndexList,
            int width, int height,
            int ellipsisX, boolean ellipsized) {
        // Clears the previous entries first; the list entries are added by reference, so later
        // edits to those LineIndex objects show up here.
        lineLayout.reset();
        if (lineIndexList != null && lineIndexList.size() > 0) {
            lineLayout.lines.addAll(lineIndexList);
        }
        lineLayout.width = width;
        lineLayout.height = height;
        lineLayout.ellipsisX = ellipsisX;
        lineLayout.ellipsized = ellipsized;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public void setPaddingLeft(int paddingLeft) {
        if (this.paddingLeft == paddingLeft) {
            return;
        }
        this.paddingLeft = paddingLeft;
        layoutValid = false;
    }

    public void setPaddingRight(int paddingRight) {
        if (this.paddingRight == paddingRight) {
            return;
        }
        this.paddingRight = paddingRight;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }

    public void setPaddingTop(int paddingTop) {
        if (this.paddingTop == paddingTop) {
            return;
        }
        this.paddingTop = paddingTop;
        layoutValid = false;
    }

    public void setPaddingBottom(int paddingBottom) {
        if (this.paddingBottom == paddingBottom) {
            return;
        }
        this.paddingBottom = paddingBottom;
        layoutValid = false;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        // Comparing all four sides lets a repeated call keep a valid layout; textBounds itself is
        // only recomputed on the next setBounds call.
        if (this.paddingLeft == left && paddingTop == top && paddingRight == right
                && paddingBottom == bottom) {
            return;
        }
        this.paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        layoutValid = false;
    }

    public void setPaddingAll(int paddings) {
        if (paddingLeft == paddings && paddingTop == paddings && paddingRight == paddings
                && paddingBottom == paddings) {
            return;
        }
        paddingLeft = paddings;
        paddingTop = paddings;
        paddingRight = paddings;
        paddingBottom = paddings;
        layoutValid = false;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public void setEllipsisMode(int mode) {
        this.ellipsisMode = mode;
    }

    public int getBaselineY() {
        return baselineY;
    }

    public int getEllipsisMode() {
        return ellipsisMode;
    }

    /**
     * Lets a caller that filled the layout through setLayoutData or copyLayout keep setBounds from
     * replacing it.
     */
    public void markLayoutValid() {
        layoutValid = true;
    }

    public void resetLayout() {
        // Clears lines and sizes but leaves layoutValid alone; relayout calls this first.
        lineCount = 0;
        lineLayout.reset();
    }

    public void invalidateLayout() {
        layoutValid = false;
    }

    public void setDrawableResource(int drawableId) {
        View hostView = (View) getCallback();
        if (hostView == null) {
            return;
        }
        // Without a host view the resource cannot be resolved and the call is ignored; the new
        // drawable gets no bounds here and is sized on the next setBounds.
        drawable = hostView.getResources().getDrawable(drawableId);
        invalidateSelf();
    }

    public Rect getTextBounds() {
        return textBounds;
    }

    @Override
    public float getTextSize() {
        return paint.getTextSize();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // The background is drawn first so the text lands on top of it.
        if (drawable != null) {
            drawable.draw(canvas);
        }

        if (TextUtils.isEmpty(text)) {
            return;
        }

        // Lines hold index ranges into this array; if the text was replaced without a new layout a
        // range can run past the end and drawText throws, which is caught so the remaining lines
        // still draw.
        final char[] text = this.text.toCharArray();
        final int lineNo = lineLayout.lines.size();
        for (int i = 0; i < lineNo; i++) {
            LineIndex line = lineLayout.lines.get(i);
            try {
                canvas.drawText(text, line.textIndex, line.textCount, line.startX, line.baseLineY,
                        paint);
            } catch (Throwable e) {
                LOG.e(e);
            }
            // The dots go after the last stored line only, at the x from getEllipsisX, on that
            // line's baseline.
            if (lineLayout.ellipsized && i == (lineNo - 1)) {
                canvas.drawText(ELLIPSIS_TEXT, lineLayout.ellipsisX, line.baseLineY, paint);
            }
        }
    }

    @Override
    public void setPaint(Paint newPaint) {
        if (paint == newPaint) {
            return;
        }
        // paint.set copies every attribute of newPaint into the existing Paint object rather than
        // keeping the argument.
        paint.set(newPaint);
        layoutValid = false;
    }

    /**
     * With Paint alignment the x passed to drawText is the left end, center or right end of the
     * text, so each alignment picks the matching point of textBounds.
     */
    private int getAlignedX() {
        int startX;
        Paint.Align align = paint.getTextAlign();
        switch (align) {
            case RIGHT:
                startX = textBounds.right;
                break;
            case CENTER:
                startX = textBounds.centerX();
                break;
            case LEFT:
            default:
                startX = textBounds.left;
                break;
        }
        return startX;
    }

    /**
     * RIGHT draws the dots ending at the right edge; the other alignments place them
     * ellipsisOffset pixels after textBounds.left, right after the kept text of a left-aligned
     * line.
     */
    private int getEllipsisX() {
        int startX;
        Paint.Align align = paint.getTextAlign();
        switch (align) {
            case RIGHT:
                startX = textBounds.right;
                break;
            case CENTER:
            case LEFT:
            default:
                startX = textBounds.left + ellipsisOffset;
                break;
        }
        return startX;
    }

    public Paint.FontMetricsInt fontMetrics;
    public int ascent;

    /**
     * Must run before layoutLines, which reads ascent, lineHeight and fontMetrics.bottom.
     */
    private void updateFontMetrics() {
        fontMetrics = paint.getFontMetricsInt();
        // Example: a top of -22 and a bottom of 6 give lineHeight 28 and ascent 22.
        lineHeight = fontMetrics.bottom - fontMetrics.top;
        ascent = Math.abs(fontMetrics.top);
    }

    public Drawable getDrawable() {

        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        // Null is ignored, so this cannot clear an existing background.
        if (drawable == null) {
            return;
        }
        this.drawable = drawable;
        invalidateSelf();
    }

    public static final String MEASURE_CHAR = "i";
    public static final String MARK_CHAR = "阅";
    /**
     * Shared by all instances as scratch space for per-character widths; only the first 500
     * characters of the text take part in layout.
     */
    public static float[] charWidths = new float[500];

    private void layoutLines() {
        // Example: add 4 and multiplier 1.5 give a 6 pixel gap.
        final int lineSpacingExtra = (int) (lineSpacingAdd * lineSpacingMultiplier);
        final int length = Math.min(text.length(), charWidths.length);
        // This local shadows the maxWidth field; wrapping uses the padded text width.
        final int maxWidth = textBounds.width();

        int availableLineWidth = maxWidth;

        int currentLineWidth = 0;
        int startTextIndex = 0;
        int currentLineTextCount = 0;
        int currentLineNo = 1;

        baselineY = textBounds.top + ascent;
        paint.measureText(MEASURE_CHAR.toCharArray(), 0, 1);

        boolean ellipsized = false;
        int currentLineY = baselineY;

        // Fills charWidths[0..length) for the current paint; the loop reads only these entries.
        paint.getTextWidths(text, 0, length, charWidths);

        // Shared x for all lines; on an ellipsized right-aligned line it is moved left by the
        // ellipsis width.
        int startX = getAlignedX();

        List<LineIndex> lines = new ArrayList<LineIndex>();

        for (int i = 0; i < length; i++) {
            // Once maxLines lines are stored, the rest of the text is skipped.
            if (currentLineNo > maxLines) {
                break;
            } else {
                currentLineWidth += charWidths[i];
                if (currentLineWidth > availableLineWidth) {
                    // Ellipsis only on the last allowed line and only when more characters follow
                    // index i.
                    if (ellipsizeEnabled && currentLineNo == maxLines
                            && i < length - 1) {
                        // width of the line without the overflowing character
                        int lineWidth = (int) (currentLineWidth - charWidths[i]);
                        if (ellipsisWidth == 0) {
                            ellipsisWidth = paint.measureText(ELLIPSIS_TEXT);
                        }

                        if (paint.getTextAlign() == Paint.Align.RIGHT) {
                            startX = (int) (textBounds.right - ellipsisWidth);
                        }

                        // drop up to three trailing characters to make room for the ellipsis
                        int lineWidths = 0;
                        int ellipsisLetters = 0;
                        // Walks back from i - 1 over at most three characters (i - 1, i - 2, i -
                        // 3), stopping once their combined width covers the ellipsis. Example with
                        // 12px characters, overflow at i = 8 and a 30px ellipsis: indices 7, 6 and
                        // 5 are dropped, lineWidth falls from 96 to 60, the line keeps characters
                        // 0 to 4 and visibleEnd is 4.
                        for (int j = i - 1; j > Math.max(0, i - 4); j--) {
                            lineWidth -= charWidths[j];
                            lineWidths += charWidths[j];
                            ellipsisLetters++;

                            if (lineWidths >= ellipsisWidth) {
                                break;
                            }
                        }
                        lines.add(new LineIndex(
                                startTextIndex, currentLineTextCount - ellipsisLetters, startX,
                                currentLineY));
                        // Kept width, so getEllipsisX can put the dots right after the last drawn
                        // character.
                        ellipsisOffset = lineWidth;
                        visibleEnd = i - 1 - ellipsisLetters;

                        // currentLineNo now exceeds maxLines, so the loop stops on the next
                        // character. Zeroing currentLineTextCount keeps the final block from adding
                        // another line.
                        currentLineNo++;
                        currentLineWidth = (int) charWidths[i];

                        ellipsized = true;
                        currentLineTextCount = 0;
                    } else {
                        // Closes the line with the characters before i; currentLineTextCount does
                        // not yet include i.
                        lines.add(new LineIndex(startTextIndex,
                                currentLineTextCount, startX, currentLineY));
                        visibleEnd = i - 1;

                        currentLineNo++;

                        // The i < length test holds for every loop pass; whether a new line starts
                        // depends on currentLineNo still being within maxLines.
                        final boolean needNewLine = i < length && currentLineNo <= maxLines;
                        // the overflowing character starts the next line only if one is left
                        currentLineTextCount = needNewLine ? 1 : 0;
                        if (needNewLine) {
                            // The next baseline is one line height plus the gap lower, e.g. 28 + 1
                            // = 29 pixels with default spacing.
                            currentLineY += lineHeight + lineSpacingExtra;
                        }

                        currentLineWidth = (int) charWidths[i];
                        startTextIndex = i;
                    }
                } else if (currentLineWidth == availableLineWidth) {
                    currentLineTextCount++;
                    if (ellipsizeEnabled && currentLineNo == maxLines && i < (length - 1)) {
                        if (ellipsisWidth == 0) {
                            ellipsisWidth = paint.measureText(ELLIPSIS_TEXT);
                        }

                        if (paint.getTextAlign() == Paint.Align.RIGHT) {
                            startX = (int) (textBounds.right - ellipsisWidth);
                        }

                        // drop up to three trailing characters to make room for the ellipsis
                        int lineWidths = 0;
                        int ellipsisLetters = 0;
                        // Unlike the overflow case, i itself is on the line, so the walk covers i,
                        // i - 1 and i - 2 at most.
                        for (int j = i; j > Math.max(0, i - 3); j--) {
                            currentLineWidth -= charWidths[j];
                            lineWidths += charWidths[j];
                            ellipsisLetters++;

                            if (lineWidths >= ellipsisWidth) {
                                break;
                            }
                        }
                        lines.add(new LineIndex(
                                startTextIndex, currentLineTextCount - ellipsisLetters, startX,
                                currentLineY));
                        ellipsisOffset = currentLineWidth;
                        visibleEnd = i - ellipsisLetters;

                        currentLineNo++;
                        ellipsized = true;

                        currentLineTextCount = 0;
                        // Resetting count and width keeps the final block from adding a line;
                        // currentLineNo above maxLines stops the loop at the next character.
                        currentLineWidth = 0;
                    } else {
                        lines.add(new LineIndex(startTextIndex,
                                currentLineTextCount, startX, currentLineY));

                        currentLineNo++;

                        currentLineWidth = 0;
                        // The next line starts after i, with no carried-over character.
                        startTextIndex = i + 1;
                        currentLineTextCount = 0;
                        final boolean needNewLine = startTextIndex < length
                                && currentLineNo <= maxLines;
                        if (needNewLine) {
                            currentLineY += lineHeight + lineSpacingExtra;
                        }
                    }
                } else {
                    currentLineTextCount++;
                }
            }
        }

        // Adds the trailing partial line, if any; when the loop ended right after closing a line,
        // the reported width becomes the full available width.
        if (currentLineTextCount > 0) {
            lines.add(new LineIndex(startTextIndex,
                    currentLineTextCount, startX,
                    currentLineY));
            visibleEnd += currentLineTextCount;
        } else {
            currentLineWidth = availableLineWidth;
        }

        // Turns the last baseline into the height of the text block measured from textBounds.top.
        // Example: top 10, ascent 20, bottom 5, lineHeight 25, gap 1 and two lines give baselines
        // 30 and 56 and a height of 56 + 5 - 10 = 51.
        currentLineY += fontMetrics.bottom - textBounds.top;
        // textWidth is the width of the last line laid out, or the available width when no partial
        // line remains.
        textWidth = currentLineWidth;
        textHeight = currentLineY + getPaddingBottom();
        setLayoutData(lines, currentLineWidth, currentLineY, getEllipsisX(),
                ellipsized);
    }

    public void relayout() {
        resetLayout();
        // Empty text leaves an empty layout and zero size, and layoutValid keeps its previous
        // value.
        if (TextUtils.isEmpty(text)) {
            textHeight = textWidth = 0;
            return;
        }
        updateFontMetrics();
        layoutLines();
        layoutValid = true;
    }

    @Override
    public void setBounds(Rect bounds) {
        // If super.setBounds leads to onBoundsChange, layoutValid is already cleared before the
        // check below.
        super.setBounds(bounds);
        if (drawable != null) {
            drawable.setBounds(bounds);
        }
        textBounds.set(bounds.left + paddingLeft, bounds.top + paddingTop,
                bounds.right - paddingRight, bounds.bottom - paddingBottom);

        if (!layoutValid) {
            onTextBoundsChange(bounds);
        }
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        if (drawable != null) {
            drawable.setBounds(left, top, right, bottom);
        }
        textBounds.set(left + paddingLeft, top + paddingTop, right - paddingRight,
                bottom - paddingBottom);

        if (!layoutValid) {
            onTextBoundsChange(getBounds());
        }
    }

    // Updates the bounds without triggering a new text layout.
    public void setBoundsWithoutLayout(int left, int top, int right, int bottom) {
        // The text area moves but the stored lines keep their old absolute coordinates until a
        // later relayout.
        super.setBounds(left, top, right, bottom);
        if (drawable != null) {
            drawable.setBounds(left, top, right, bottom);
        }
        textBounds.set(left + paddingLeft, top + paddingTop, right - paddingRight,
                bottom - paddingBottom);
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // A bounds change invalidates the layout because each LineIndex stores absolute x and
        // baseline positions derived from textBounds.
        layoutValid = false;
    }

    @Override
    public int getWidth() {
        // Size of the laid-out text plus padding, not of the current bounds.
        return lineLayout.width + paddingLeft + paddingRight;
    }

    @Override
    public int getHeight() {
        return lineLayout.height + paddingTop + paddingBottom;
    }

    @Override
    public void invalidateSelf() {
        super.invalidateSelf();
        if (drawable != null) {
            drawable.invalidateSelf();
        }
    }

    /**
     * One drawn line: textCount characters of text starting at textIndex, drawn at startX on
     * baseline baseLineY in canvas coordinates.
     */
    public static class LineIndex {
        public int textIndex;
        public int textCount;
        public int startX;
        public int baseLineY;

        public LineIndex(int textIndex, int textCount, int startX, int baseLineY) {
            this.textIndex = textIndex;
            this.textCount = textCount;
            this.startX = startX;
            this.baseLineY = baseLineY;
        }

        @Override
        public String toString() {
            return "LineIndex{" +
                    "textIndex=" + textIndex +
                    ", textCount=" + textCount +
                    ", startX=" + startX +
                    ", baseLineY=" + baseLineY +
                    '}';
        }
    }

    /**
     * Output of one layout run, also settable from outside through setLayoutData, copyLayout and
     * setLines; width and height exclude padding.
     */
    public static class LineLayout {
        public List<LineIndex> lines = new ArrayList<LineIndex>();
        public boolean ellipsized = false;
        public int ellipsisX;
        public int width;
        public int height;

        public void reset() {
            lines.clear();
            ellipsized = false;
            ellipsisX = 0;
            width = 0;
            height = 0;
        }

        public void copyFrom(LineLayout layout) {
            // A null or empty source clears this layout instead of copying its size or ellipsis
            // values.
            if (layout == null || layout.lines == null || layout.lines.size() == 0) {
                reset();
            } else {
                lines.clear();
                // Copies the list but shares the LineIndex objects with the source.
                lines.addAll(layout.lines);
                width = layout.width;
                height = layout.height;
                ellipsisX = layout.ellipsisX;
                ellipsized = layout.ellipsized;
            }
        }
    }

    public List<LineIndex> getLines() {
        return lineLayout.lines;
    }

    public void setLines(List<LineIndex> lines) {
        // Replaces only the line list; width, height and the ellipsis fields keep their previous
        // values.
        lineLayout.lines.clear();
        if (lines != null && lines.size() > 0) {
            lineLayout.lines.addAll(lines);
        }
    }
}
