/*
 * Draws a book cover as one drawable. It shows either a set cover bitmap or the fallback
 * coverImage with a type label and a wrapped, centered title, then an optional half-dark layer, a
 * progress bar with a state icon, a corner serial badge and a reading banner, layered in the order
 * draw() calls them. Callers configure it through the setters and public fields (setCover,
 * progress, setSerialEnabled, setBannerVisible, setDimmed). setBoundsAndCenter should run before
 * the first draw, because title and progress geometry are computed lazily on first use from the
 * bounds and center at that moment and then kept.
 */
package app.magazine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

import app.reader.model.DownloadStatus2;
import app.util2.BitmapUtils;

/**
 * Bounds come from the inherited Drawable, but the intrinsic size, the minimum size and the center
 * point all come from coverImage.
 */
public class BookCoverDrawable extends BitmapDrawable {
    public Context context;
    public String title;
    /**
     * Fallback artwork, used when setCover has not supplied a valid bitmap.
     */
    public Bitmap coverImage;

    /**
     * With no title or coverImage, drawTitle returns at once and every size getter reports 0.
     */
    public BookCoverDrawable(Context context) {
        this.context = context;
        initPaints(context);
    }

    public BookCoverDrawable(Context context, String title, Bitmap coverImage) {
        this.context = context;
        this.title = title;
        this.coverImage = coverImage;
        initPaints(context);
    }

    /**
     * Stacks three bands up from the bottom edge. Example: with height 300, margin 8 and banner
     * height 45, paddingTop is 300-8-45-8=239. The top shadow covers 239..247, the fill covers
     * 247..292 and the bottom shadow covers 292..300.
     */
    private void drawBanner(Canvas canvas){
        if (!bannerVisible) {
            return;
        }
        fillPaint.setColor(APP.getResources().getColor(R.color.magazine_is_reading_bg_color));
        int paddingTop = getBounds().height() - BANNER_MARGIN - BANNER_HEIGHT - BANNER_MARGIN;
        topShadow.setBounds(0, paddingTop, getBounds().width(), paddingTop + BANNER_MARGIN);
        topShadow.draw(canvas);
        bottomShadow.setBounds(0, getBounds().height() - BANNER_MARGIN, getBounds().width(), getBounds().height());
        bottomShadow.draw(canvas);
        canvas.drawRect(0, getBounds().height() - BANNER_MARGIN - BANNER_HEIGHT, getBounds().width(), getBounds().height() - BANNER_MARGIN, fillPaint);

        String isReadingTxt = APP.getResources().getString(R.string.is_reading);
        // A new paint is built on every draw, so any change made to bannerPaint from outside is
        // overwritten here.
        bannerPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

        bannerPaint.setColor(0xFFFFFFFF);
        bannerPaint.setTextSize(BANNER_TEXT_SIZE);
        bannerPaint.setTextAlign(Paint.Align.CENTER);

        // The x value is centerX, which setBoundsAndCenter takes from coverImage width rather than
        // from the bounds. The baseline sits BANNER_TEXT_BOTTOM above the bottom, inside the fill
        // band.
        canvas.drawText(isReadingTxt, centerX, getBounds().height() - BANNER_TEXT_BOTTOM, bannerPaint);
    }

    private void drawCover(Canvas canvas){
        // A usable cover bitmap is drawn and returns early, so the label only appears over the
        // fallback coverImage.
        if (!BitmapUtils.isBitmapInvalid(coverDrawable == null ? null : coverDrawable.getBitmap())) {
            if (null != coverDrawable) {
                coverDrawable.setColorFilter(colorFilter);
                coverDrawable.setBounds(getBounds());
                coverDrawable.draw(canvas);
                return;
            }
        }
        if (null != coverImage && null != coverPaint) {
            // A null source rect scales the whole bitmap to fill the bounds.
            canvas.drawBitmap(coverImage, null, getBounds(), coverPaint);
        }
        drawLabel(canvas);
    }

    /**
     * Lays black at alpha 127 from the canvas origin over an area sized by coverImage, and only
     * while dimmed is false. With no coverImage the area is zero.
     */
    private void drawDimOverlay(Canvas canvas){
        if (!dimmed){
            Paint paint = new Paint();
            paint.setARGB(127, 0, 0, 0);
            canvas.drawRect(0.0F, 0.0F, getMinimumWidth(), getMinimumHeight(), paint);
        }
    }

    private void drawLabel(Canvas canvas){
        // The looked-up label is cached in labelText. An empty result is cached too, so the lookup
        // runs once and the method then returns early on every later draw.
        String labelTxt = this.labelText;
        if (labelTxt == null) {
            labelTxt = BitmapUtils.getBookTypeName(this.labelKey, "");
            this.labelText = labelTxt;
        }
        if (TextUtils.isEmpty(labelTxt)) {
            return;
        }
        initLabelPaint();
        int midWidth = getBounds().width() / 2;
        // The baseline is placed so the descent plus TEXT_BOTTOM_MARGIN stays above the bottom
        // edge.
        int textTop = getBounds().bottom - (int)labelPaint.descent() - TEXT_BOTTOM_MARGIN;
        canvas.drawText(this.labelText, midWidth, textTop, labelPaint);

        // short lines on both sides of the label, at its vertical middle
        Rect tempRect = new Rect();
        labelPaint.getTextBounds(this.labelText, 0, this.labelText.length(), tempRect);
        int labelTxtW = tempRect.width();
        // Example: with ascent -10 and descent 3, labelTxtH is 13. With textTop 200, subWidth is
        // 200-10+6=196, the middle of the text box.
        int labelTxtH = (int) (Math.abs(labelPaint.ascent()) + labelPaint.descent());
        int lineLen = BANNER_TEXT_SIZE;
        // This is the left edge of the centered text, measured from its tight bounds. Each side
        // line is BANNER_TEXT_SIZE long and starts LABEL_LINE_GAP away from the text.
        int labelTxtX = (getBounds().width() - labelTxtW) / 2;
        int mm = LABEL_LINE_GAP;
        int subWidth = (int) (textTop + labelPaint.ascent() + labelTxtH / 2);
        canvas.drawLine(labelTxtX - mm - lineLen, subWidth, labelTxtX - mm, subWidth, labelPaint);
        canvas.drawLine(labelTxtX + labelTxtW + mm, subWidth, labelTxtX + labelTxtW + mm + lineLen, subWidth, labelPaint);
    }

    private void drawProgress(Canvas canvas){
        if (this.progress == null) {
            return;
        }

        // A retryCount of 0 hides the whole progress layer. Values other than 1, 2 or 3 draw the
        // bars but no icon.
        if (this.progress.retryCount == 0) {
            return;
        }

        initProgressPaint();
        // The paint is shared across calls, so it is reset to a known style before each draw.
        this.iconPaint.reset();
        this.iconPaint.setAntiAlias(true);
        this.iconPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.iconPaint.setStrokeJoin(Paint.Join.ROUND);
        this.iconPaint.setStrokeCap(Paint.Cap.ROUND);
        this.iconPaint.setStrokeWidth(progressHeight);
        // The clamp writes back into the shared progress object, so callers will see speed capped
        // at 1.
        if (this.progress.speed > 1.0F) {
            this.progress.speed = 1.0F;
        }
        // This is the right edge of the filled bar. Example: with left 12, width 200, speed 0.5
        // and inset 2, the edge is 12+100-2=110. A negative result is floored to 0.
        int speedWidth = (int) (this.progressLeft + this.progressWidth * this.progress.speed - this.progressInset);
        if (speedWidth <= 0) {
            speedWidth = 0;
        }
        // Both shapes load together on first use and are reused after that.
        if (this.progressFront == null) {
            this.progressFront = ((GradientDrawable) APP.getResources().getDrawable(R.drawable.progress_front_shape));
            this.progressBack = ((GradientDrawable) APP.getResources().getDrawable(R.drawable.progress_back_shape));
        }
        progressBack.setBounds(new Rect(progressLeft, progressTop, progressLeft + progressWidth, progressTop + progressHeight));
        // The front bar sits inside the back bar, inset on every side except the right, which
        // follows speed.
        progressFront.setBounds(new Rect(progressLeft + progressInset, progressTop + progressInset, speedWidth, progressTop + progressHeight - progressInset));
        progressBack.draw(canvas);
        progressFront.draw(canvas);

        iconPaint.setShader(null);
        iconPaint.setMaskFilter(null);
        iconPaint.setColor(0x99009900);
        iconPath = new Path();

        // 1: two vertical bars, 2: triangle, 3: clock hands
        switch (this.progress.retryCount) {
            case 1:
                iconPaint.setColor(0x88000000);
                // With FILL_AND_STROKE at a stroke width of progressHeight, the circle extends
                // half a stroke past iconRadius.
                canvas.drawCircle(centerX, centerY, iconRadius, iconPaint);
                iconPaint.setStrokeWidth(progressHeight / 2);
                iconPaint.setColor(0x88FFFFFF);
                canvas.drawLine(centerX - iconRadius / 4, centerY + iconRadius / 2, centerX - iconRadius / 4, centerY - iconRadius / 2, iconPaint);
                canvas.drawLine(centerX + iconRadius / 4, centerY + iconRadius / 2, centerX + iconRadius / 4, centerY - iconRadius / 2, iconPaint);
                break;
            case 2:
                iconPaint.setColor(0x88000000);
                canvas.drawCircle(centerX, centerY, iconRadius, iconPaint);
                iconPaint.setStrokeWidth(progressHeight / 2);
                iconPath.reset();
                // This is a triangle pointing right, spanning half the radius around the center.
                iconPath.moveTo(centerX - iconRadius / 2, centerY - iconRadius / 2);
                iconPath.lineTo(centerX + iconRadius / 2, centerY);
                iconPath.lineTo(centerX - iconRadius / 2, centerY + iconRadius / 2);
                iconPath.close();
                iconPaint.setColor(0x88FFFFFF);
                canvas.drawPath(iconPath, iconPaint);
                break;
            case 3:
                iconPaint.setColor(0x88000000);
                canvas.drawCircle(centerX, centerY, iconRadius, iconPaint);
                iconPaint.setStrokeWidth(progressHeight / 3);
                iconPaint.setColor(0x88FFFFFF);
                // The two lines, one up and one right, each reach 5/6 of the radius.
                canvas.drawLine(centerX, centerY, centerX, centerY - iconRadius * 5 / 6, iconPaint);
                canvas.drawLine(centerX, centerY, centerX + iconRadius * 5 / 6, centerY, iconPaint);
        }
    }

    private void drawSerial(Canvas canvas){
        if (!this.serialEnabled) {
            return;
        }
        if (this.serialBitmap == null) {
            // The badge bitmap is fetched once and kept in serialBitmap.
            this.serialBitmap = VolleyLoader.getInstance().get(this.context, R.drawable.cover_serial);
        }
        // The badge is drawn at its own size at the top-left, shifted down by COVER_TOP_OFFSET.
        Rect serialRect = new Rect(getBounds().left, COVER_TOP_OFFSET + getBounds().top, getBounds().left + this.serialBitmap.getWidth(), COVER_TOP_OFFSET + getBounds().top + this.serialBitmap.getHeight());
        canvas.drawBitmap(serialBitmap, null, serialRect, null);
    }

    private void drawTitle(Canvas canvas) {
        // When a cover bitmap has been set, no title text is drawn over it.
        if (coverDrawable != null) {
            return;
        }
        if (TextUtils.isEmpty(title))
            return;
        initTitlePaint();
        int x = this.centerX;
        int top = this.titleTop;
        // A mutable copy lets overflow characters be replaced with dots without touching the title
        // field.
        StringBuilder builder = new StringBuilder(title);
        int length = builder.length();
        float[] widths = new float[length];
        titlePaint.getTextWidths(title, widths);
        Paint.FontMetricsInt fontMetrics = titlePaint.getFontMetricsInt();
        int lineHeight = fontMetrics.bottom - fontMetrics.top;
        int breakIndex = -1;
        float lineWidth = 0.0F;
        int lineStart = 0;
        int index;
        // Lines are drawn only while their baseline stays below maxY, which keeps a full line
        // height plus titleTop clear at the bottom.
        int maxY = getBounds().bottom - this.titleTop - lineHeight;
        int y = top;
        // wrap the title into centered lines, breaking after a space where possible
        for (index = 0; index < length && y < maxY; index++){
            char ch = builder.charAt(index);
            lineWidth += widths[index];
            if (lineWidth > this.titleMaxWidth) {
                int nextY = y + lineHeight;
                // There is no room for another line, so this one ends with dots.
                if (nextY > maxY) {
                    //如果这行已经不能再画字符了
                    if (length < index - 2) {
                        builder.append("..");
                    } else {
                        // The overflowing character and the one before it become dots, and index
                        // steps past them so both are drawn.
                        builder.setCharAt(index, '.');
                        builder.setCharAt(index - 1, '.');
                        index++;
                    }
                    canvas.drawText(builder, lineStart, index, x, y, titlePaint);
                    lineStart = index;
                } else {
                    // If the overflow is on a space, or no break point is known, the line is cut
                    // just before the current character.
                    if (ch == ' ' || breakIndex < 0) {
                        canvas.drawText(builder, lineStart, index, x, y, titlePaint);
                        lineStart = index;
                    } else if (breakIndex > lineStart) {
                        canvas.drawText(builder, lineStart, breakIndex, x, y, titlePaint);
                        lineStart = breakIndex;
                    } else {
                        ch = builder.charAt(lineStart);
                    }
                }
                // Scanning resumes from lineStart. The loop increment then moves past it, and
                // lineWidth restarts from zero.
                index = lineStart;
                breakIndex = -1;
                lineWidth = 0.0F;
                y = nextY;
            }
            if (ch == ' ') {
                // Breaking is allowed right after a space.
                breakIndex = index + 1;
            } else if (ch > '\u00ff'){
                // A character above U+00FF clears the break point, so a line ending in such text
                // is cut at the overflow instead of back at an earlier space.
                breakIndex = -1;
            }
        }
        // Whatever remains after the loop is drawn as the last line if there is still room.
        if ((lineStart < index) && (y < maxY)) {
            canvas.drawText(builder, lineStart, index, x, y, titlePaint);
        }
    }

    public void setBannerVisible(boolean visible) {
        this.bannerVisible = visible;
    }

    /**
     * The center comes from the coverImage size, not the new bounds, and is 0,0 when there is no
     * coverImage.
     */
    public void setBoundsAndCenter(int left, int top, int right, int bottom) {
        setBounds(left, top, right, bottom);
        this.centerX = (getMinimumWidth() / 2);
        this.centerY = (getMinimumHeight() / 2);
    }

    @Override
    public void draw(Canvas canvas) {
        drawCover(canvas);
        drawTitle(canvas);
        drawDimOverlay(canvas);
        drawProgress(canvas);
        drawSerial(canvas);
        drawBanner(canvas);
    }

    @Override
    public int getIntrinsicHeight() {
        if (coverImage == null) {
            return 0;
        }
        return coverImage.getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        if (coverImage == null) {
            return 0;
        }
        return coverImage.getWidth();
    }

    @Override
    public int getMinimumHeight() {
        if (coverImage == null) {
            return 0;
        }
        return coverImage.getHeight();
    }

    @Override
    public int getMinimumWidth() {
        if (coverImage == null) {
            return 0;
        }
        return coverImage.getWidth();
    }

    @Override
    public void setAlpha(int alpha) {}

    public void setDimmed(boolean dimmed) {
        // This flag is read only by drawDimOverlay.
        this.dimmed = dimmed;
    }

    public void setCover(Bitmap cover) {
        // The old cover is always dropped. A null or invalid bitmap leaves none, so drawing falls
        // back to coverImage, the label and the title.
        coverDrawable = null;
        if (!BitmapUtils.isBitmapInvalid(cover)) {
            coverDrawable = new BitmapDrawable(cover);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        this.coverPaint.setColorFilter(colorFilter);
    }

    public void setSerialEnabled(boolean enabled) {
        this.serialEnabled = enabled;
    }

    /**
     * The paint is created once and kept for every later label draw.
     */
    private void initLabelPaint() {
        if (this.labelPaint != null) {
            return;
        }
        this.labelPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        this.labelPaint.setColor(TEXT_COLOR);
        this.labelPaint.setTextSize(LABEL_TEXT_SIZE);
        this.labelPaint.setTextAlign(Paint.Align.CENTER);
    }

    private void initPaints(Context context) {
        // Flag 6 combines Paint.FILTER_BITMAP_FLAG and Paint.DITHER_FLAG, giving smoother scaling
        // of coverImage.
        this.coverPaint = new Paint(6);
        // The two gradients run in opposite directions, so each is darkest where it touches the
        // banner fill.
        this.topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0, 0x88333333});
        this.bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {0, 0x88333333});
        this.fillPaint = new Paint();
    }

    /**
     * Geometry is fixed on the first progress draw. Later bounds or center changes don't move the
     * bar or the icon.
     */
    private void initProgressPaint(){
        if (iconPaint != null){
            return;
        }
        iconPaint = new Paint();
        iconPaint.setAntiAlias(true);
        progressLeft = PROGRESS_MARGIN_LEFT;
        progressHeight = PROGRESS_HEIGHT;
        // This leaves an equal margin on both sides when the bounds start at 0.
        progressWidth = getBounds().right - (progressLeft << 1);
        iconRadius = ICON_RADIUS;
        // The bar sits below the icon circle, with twice PROGRESS_PADDING between them.
        progressTop = centerY + iconRadius + (PROGRESS_PADDING << 1);
        progressInset = PROGRESS_INSET;
    }

    private void initTitlePaint(){
        if (titlePaint != null)
            return;
        titleSize = TITLE_TEXT_SIZE;
        titlePadding = TEXT_PADDING;
        titleTop = TITLE_TOP_OFFSET;
        titlePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(TEXT_COLOR);
        titlePaint.setTextSize(titleSize);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        // The wrap width is fixed on the first title draw from the bounds' right edge, minus
        // padding on both sides.
        titleMaxWidth = getBounds().right - (titlePadding << 1);
    }

    public ColorFilter colorFilter;
    public boolean dimmed;
    public Paint fillPaint;
    public BitmapDrawable coverDrawable;
    public Paint coverPaint;
    public Bitmap coverCache;
    public boolean serialEnabled;
    public Bitmap serialBitmap;
    /**
     * When this is null, no progress is drawn. Its speed is a fill fraction capped at 1, and
     * retryCount selects the icon.
     */
    public DownloadStatus2 progress;
    public Paint iconPaint;
    public GradientDrawable progressBack;
    public GradientDrawable progressFront;
    public Path iconPath;
    public TextPaint bannerPaint;
    public Bitmap placeholderBitmap;
    public TextPaint labelPaint;
    public int centerX;
    public int centerY;
    /**
     * A null value means the label has not been looked up yet.
     */
    public String labelText;
    /**
     * This key is passed to BitmapUtils.getBookTypeName to find the label text.
     */
    public int labelKey = 5;
    public int progressTop;
    public int progressWidth;
    public int progressHeight;
    public int progressInset;
    public int titleMaxWidth;
    public int progressLeft;
    public boolean bannerVisible;
    public int iconRadius;
    public GradientDrawable topShadow;
    public GradientDrawable bottomShadow;
    public int offsetX = 0;
    public int offsetY = 0;
    public int defaultWidth = 120;
    public int defaultRotation = 90;
    public Rect cachedRect;
    public Rect scratchRect;
    public int titleSize;
    public TextPaint titlePaint;
    public int titleTop;
    public int titlePadding;

    /**
     * These sizes are computed once, when the class is first initialized, from the application
     * instance available then.
     */
    public static final int PROGRESS_MARGIN_LEFT = Util.dipToPixel2(IreaderApplication.getInstance(), 6);
    public static final int BOTTOM_PANEL_HEIGHT = Util.dipToPixel2(IreaderApplication.getInstance(), 85);
    public static final int TEXT_COLOR = -7701933;
    public static final int TEXT_PADDING = Util.dipToPixel2(IreaderApplication.getInstance(), 10);
    public static final int TITLE_TOP_OFFSET = Util.dipToPixel2(IreaderApplication.getInstance(), 24);
    public static final int TITLE_TEXT_SIZE = Util.sp2px(IreaderApplication.getInstance(), 13.0F);
    public static final int PROGRESS_HEIGHT = Util.dipToPixel2(IreaderApplication.getInstance(), 10);
    public static final int ICON_RADIUS = Util.dipToPixel2(IreaderApplication.getInstance(), 17);
    public static final int PROGRESS_PADDING = Util.dipToPixel2(IreaderApplication.getInstance(), 5);
    public static final int PROGRESS_INSET = Util.dipToPixel2(IreaderApplication.getInstance(), 1);
    public static final int BANNER_TEXT_SIZE = Util.dipToPixel2(IreaderApplication.getInstance(), 16);
    public static final int BANNER_MARGIN = Util.dipToPixel2(IreaderApplication.getInstance(), 8);
    public static final int BANNER_HEIGHT = Util.dipToPixel2(IreaderApplication.getInstance(), 45);
    public static final int BANNER_TEXT_BOTTOM = Util.dipToPixel2(IreaderApplication.getInstance(), 26);
    public static final int TEXT_BOTTOM_MARGIN = Util.dipToPixel(IreaderApplication.getInstance(), 10);
    public static final int LABEL_TEXT_SIZE = Util.sp2px(IreaderApplication.getInstance(), 11.0F);
    public static final int LABEL_LINE_GAP = Util.dipToPixel(IreaderApplication.getInstance(), 3);
    public static final int COVER_TOP_OFFSET = Util.dipToPixel2(IreaderApplication.getInstance(), 5);
}
