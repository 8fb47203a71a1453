/*
 * A pill-shaped font download button that paints its own rounded background, a left-to-right
 * progress fill, an optional "in use" icon and a centered label over the normal TextView drawing.
 * setDownload picks the label from statusTexts by status code and stores status and progress, then
 * draw runs updatePaints, drawBackground, drawProgress, drawUsingIcon and drawText in that order.
 * These steps share shapePaint, textPaint, bounds and roundRect: updatePaints sets bounds for all
 * the others, and drawBackground sets the roundRect that drawProgress reuses. setDownload must run
 * before the first draw, since every draw step reads label.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

import zalverel.c7JatnSX4O.ColorUtils2;

public class UIFontDownloadRoundTextView extends TextView {

    /**
     * Key for the default "download now" text, the fallback label for unlisted codes, and one of
     * the codes that never shows progress.
     */
    public static final int STATUS_DOWNLOAD = 10000;
    public int status;

    public Paint borderPaint, shapePaint;

    public Rect bounds;
    public String label;
    public float textX;

    public boolean pressed;
    /**
     * Fraction of the width to fill; 0.25 on bounds from 0 to 200 fills up to x = 50.
     */
    public double progress;
    /**
     * Label text keyed by status code; entry 1 is replaced by the caller's pause text in
     * setDownload.
     */
    public SparseArray<String> statusTexts;
    public boolean autoUse;

    public RectF roundRect = new RectF();
    public Rect tmpRect = new Rect();
    public int strokeColor;
    public static int STROKE_WIDTH = Util.dipToPixel(APP.getAppContext(), 1);
    public static int ICON_PADDING = Util.dipToPixel(APP.getAppContext(), 8);
    public static int ICON_RIGHT_MARGIN = Util.dipToPixel(APP.getAppContext(), 16);

    public Bitmap usingIcon;
    public TextPaint textPaint;


    public UIFontDownloadRoundTextView(Context context) {
        super(context);
        initView();
    }

    public UIFontDownloadRoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public UIFontDownloadRoundTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(STROKE_WIDTH);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        shapePaint = new Paint();
        shapePaint.setAntiAlias(true);
        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setStrokeWidth(STROKE_WIDTH);

        roundRect = new RectF();
        tmpRect = new Rect();

        // Loaded once per view; its width also shifts the label right in drawText.
        usingIcon = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.using);

        Context c = getContext();
        // keys are the download status codes passed to setDownload
        statusTexts = new SparseArray<String>();
        statusTexts.put(4, c.getString(R.string.skin_list_use));
        statusTexts.put(2, c.getString(R.string.theme_list_resume));
        statusTexts.put(1, c.getString(R.string.skin_list_pause));
        statusTexts.put(6, c.getString(R.string.plugin_installed));
        statusTexts.put(7, c.getString(R.string.plugin_Update));
        statusTexts.put(5, c.getString(R.string.plugin_install));
        statusTexts.put(STATUS_DOWNLOAD, c.getString(R.string.skin_download_now));
    }

    private void updatePaints(Canvas canvas) {
        final TextPaint paint = this.getPaint();
        // Sizes all later drawing to the current clip rather than to getWidth/getHeight.
        bounds = canvas.getClipBounds();
        textPaint.setTextSize(paint.getTextSize());

        shapePaint.setColor(strokeColor);

        // The filled style is used only when the label is the in-use text and status is 4;
        // otherwise the shape is outlined and the text drawn in strokeColor.
        boolean useTag = label.equals(APP.getString(R.string.skin_list_useing));
        if (useTag && status == 4) {
            shapePaint.setStyle(Style.FILL);
            textPaint.setColor(Color.WHITE);
            setTextColor(Color.WHITE);
        } else {
            shapePaint.setStyle(Style.STROKE);
            textPaint.setColor(strokeColor);
            setTextColor(strokeColor);
        }
    }

    private void drawBackground(Canvas canvas) {
        canvas.save();
        shapePaint.setStyle(Style.FILL);
        shapePaint.setColor(ColorUtils2.getBackgroundColor());
        // Left and top are inset by half a stroke, using integer division, so a 3 px stroke gives
        // 1; right and bottom are inset by a full stroke. A radius of half the height makes the
        // ends round.
        roundRect.set(bounds.left + STROKE_WIDTH / 2, bounds.top + STROKE_WIDTH / 2,
                bounds.right - STROKE_WIDTH, bounds.bottom - STROKE_WIDTH);
        canvas.drawRoundRect(roundRect, roundRect.height() / 2, roundRect.height() / 2, shapePaint);
        canvas.restore();
    }

    private void drawProgress(Canvas canvas) {
        Paint.Style origStyle = shapePaint.getStyle();
        // Progress is shown only for nonzero progress, a non-empty label and a status other than
        // STATUS_DOWNLOAD, 0, 4, 6 or 7, for example 1, 2 or 5.
        if (status != STATUS_DOWNLOAD && status != 4 && progress != 0
                && !TextUtils.isEmpty(label) && status != 6
                && status != 7 && status != 0) {

            int rightW = (int) (bounds.left + bounds.width() * progress);

            // The separate layer makes SRC_IN composite only against the pill drawn just below, so
            // the progress rectangle is clipped to the rounded shape.
            int count = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);

            shapePaint.setStyle(Style.FILL);
            shapePaint.setColor(ColorUtils2.getBackgroundColor());
            canvas.drawRoundRect(roundRect, roundRect.height() / 2, roundRect.height() / 2, shapePaint);

            shapePaint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
            shapePaint.setColor(strokeColor);
            shapePaint.setColor(ColorUtils2.getAccentColor(0.1f));
            canvas.drawRect(bounds.left, bounds.top, rightW, bounds.bottom, shapePaint);

            // shapePaint is shared with the icon and border drawing, so the transfer mode and
            // style must be reset here.
            shapePaint.setXfermode(null);
            shapePaint.setStyle(origStyle);

            canvas.restoreToCount(count);
        }
    }

    private void drawText(Canvas canvas) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Puts the baseline so the text box is vertically centered; with top 0, bottom 40, fm.top
        // -20 and fm.bottom 5 this gives 20 - 12.5 + 20 = 27.5.
        float y = (bounds.top + (bounds.bottom - bounds.top) / 2) - (fm.bottom - fm.top) / 2 - fm.top;

        final boolean useTag = label.equals(APP.getString(R.string.skin_list_useing));
        // With the in-use label the text shifts right by half of icon width plus padding; a 24 px
        // icon with 8 px padding moves it 16 px.
        textX = !useTag ? bounds.centerX() : bounds.centerX() + (usingIcon.getWidth() + ICON_PADDING) / 2;

        canvas.drawText(label, textX, y, textPaint);

        final int origColor = textPaint.getColor();
        // Same test as drawProgress, so the label is drawn again in white, clipped to the filled
        // part, and reads white over the fill and strokeColor beyond it.
        if (status != STATUS_DOWNLOAD && status != 4 && progress != 0
                && !TextUtils.isEmpty(label) && status != 6
                && status != 7 && status != 0) {
            int rightW = (int) (bounds.left + bounds.width() * progress);
            canvas.save();
            canvas.clipRect(bounds.left, bounds.top, rightW, bounds.bottom);
            textPaint.setColor(Color.WHITE);

            canvas.drawText(label, textX, y, textPaint);

            textPaint.setColor(origColor);
            canvas.restore();
        }
    }

    private void drawUsingIcon(Canvas canvas) {
        boolean useTag = label.equals(APP.getString(R.string.skin_list_useing));
        if (!useTag) {
            return;
        }

        // SRC_ATOP tints the icon's opaque pixels with the full accent color; the filter is
        // cleared afterwards because shapePaint is shared.
        shapePaint.setColorFilter(new PorterDuffColorFilter(ColorUtils2.getAccentColor(1.0f), Mode.SRC_ATOP));
        canvas.drawBitmap(usingIcon,
                bounds.right - usingIcon.getWidth() - ICON_RIGHT_MARGIN, bounds.centerY() - usingIcon.getHeight() / 2, shapePaint);
        shapePaint.setColorFilter(null);
    }

    /**
     * The new text reaches label only on the next setDownload, since label is chosen only there.
     */
    public void setStatusText(int status, String string) {
        statusTexts.put(status, string);
    }

    @Override
    public void draw(Canvas canvas) {
        // The base TextView draws first so the custom layers land on top of it.
        super.draw(canvas);

        updatePaints(canvas);
        drawBackground(canvas);
        drawProgress(canvas);
        drawUsingIcon(canvas);
        drawText(canvas);

        // In the in-use state with status 4, a full-accent outline is drawn last, over the filled
        // shape and text.
        if (label.equals(APP.getString(R.string.skin_list_useing))
                && status == 4) {
            shapePaint.setStyle(Style.STROKE);
            shapePaint.setColor(ColorUtils2.getAccentColor(1.0f));
            roundRect.set(bounds.left + STROKE_WIDTH / 2, bounds.top + STROKE_WIDTH / 2,
                    bounds.right - STROKE_WIDTH, bounds.bottom - STROKE_WIDTH);
            canvas.drawRoundRect(roundRect, roundRect.height() / 2, roundRect.height() / 2, shapePaint);
        }
    }

    public void setDownload(int startStatus, double progress, String textPause, boolean autoUse) {
        this.autoUse = autoUse;
        Context context = getContext();
        Resources res = context.getResources();
        // Statuses 1, 2, 4 and 6 store textPause as the text for code 1 before picking the label.
        if (startStatus == 1 || startStatus == 2
                || startStatus == 4) {
            statusTexts.put(1, textPause);
            label = statusTexts.get(startStatus);
        } else if (startStatus == 5) {
            label = statusTexts.get(startStatus);
        } else if (startStatus == 6) {
            statusTexts.put(1, textPause);
            label = statusTexts.get(startStatus);
        } else if (startStatus == 7) {
            label = statusTexts.get(startStatus);
        } else {
            // Any other code, such as 0 or 3, falls back to the download text.
            label = statusTexts.get(STATUS_DOWNLOAD);
        }
        // With autoUse at progress 0 or 1, the in-use text overrides the status label, and the
        // drawing steps key their filled style, icon and text offset on it.
        if (autoUse && (progress == 0 || progress == 1)) {
            label = res.getString(R.string.skin_list_useing);
        }
        status = startStatus;
        this.progress = progress;
        setGravity(Gravity.CENTER);
        setPadding(1, 1, 1, 1);
        // The view is redrawn only when a label exists.
        if (!TextUtils.isEmpty(label)) {
            invalidate();
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        this.pressed = pressed;
        // postInvalidate requests the redraw through the view's message queue rather than drawing
        // at once.
        postInvalidate();
    }

    /**
     * Used for the outline, label and progress text; no redraw is requested here, so it shows on
     * the next draw.
     */
    public void setStokeColor(int color) {
        strokeColor = color;
    }
}
