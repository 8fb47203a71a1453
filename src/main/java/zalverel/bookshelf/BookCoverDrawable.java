/*
 * Draws one bookshelf book cover as an Android drawable, stacking these layers in a fixed order:
 * the cover image, or a fallback bitmap with a type label; a wrapped title; a status banner; a
 * download-progress ring; and corner badges. Callers fill the public fields through a constructor
 * or setters, then call setDrawBounds, which also computes the ring center and the voice badge
 * rectangle, before any draw. Paints and badge bitmaps are created lazily on first use and cached
 * in fields, so sizes chosen from compact at that moment stay fixed afterwards. renderToBitmap
 * runs most of the same layers into an offscreen bitmap of the fixed cover size.
 */
package zalverel.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import zalverel.loadingview.LoadingDrawable;
import app.reader.model.DownloadStatus2;
import app.util2.BitmapUtils;

/**
 * Extends BitmapDrawable but replaces draw entirely and reports its intrinsic and minimum size
 * from the fallback coverBitmap, not from the real cover held in coverDrawable.
 */
public class BookCoverDrawable extends BitmapDrawable {
    public int bgAlpha = 90;
    public int typeAlpha = 120;
    /**
     * Reused rectangle: first it spans the whole cover for the white overlay, then it is reset to
     * the ring square around centerX/centerY for the ring drawable.
     */
    public Rect ringRect = new Rect();
    /**
     * The ring square grown by half the stroke width on every side; the progress arc and its track
     * are drawn on it.
     */
    public RectF ringArcRect = new RectF();
    public Rect tempRect = new Rect();
    /**
     * Set only by setCompact, to 0.6 for compact covers and 1.0 otherwise; it multiplies the voice
     * badge size and offset and is passed to the voice animation.
     */
    public float scale = 1f;
    /**
     * Selects reduced text sizes, offsets and ring dimensions. The paint initializers read it only
     * when they first create their paint, so it should be set before the first draw.
     */
    public boolean compact;
    public boolean selected;
    public boolean hasBadge;
    public boolean isSerial;
    /**
     * Values 26 and 27 enable the voice badge and its bounds, value 29 suppresses the status
     * banner, and the value is also passed to the type-name lookup.
     */
    public int bookType;
    public int formatType;
    /**
     * Written by setItemViewType; a value of 1 hides both the serial and the finished badges.
     */
    public int overlayMode;
    public String titleText;
    /**
     * Comes from the constructor's itemCount argument; a value of 1 hides the serial badge.
     */
    public int itemKind;
    public String extraText;
    public String extraData;
    /**
     * Fallback image, drawn when there is no valid real cover or while imageAlpha is below 1; it
     * also sets the intrinsic and minimum size, which is 0 when it is null.
     */
    public Bitmap coverBitmap;
    /**
     * When true, covers are painted through a BitmapShader into a rounded rectangle. When false,
     * the real cover is drawn with a plain drawBitmap and square corners.
     */
    public boolean useShaderDraw = true;
    public int cornerRadius = Util.dipToPixel2(6);
    public Bitmap spareShaderBitmap;
    public int sourceId;
    /**
     * Download state: retryCount picks which glyph the ring shows, and speed is the filled
     * fraction of the ring, clamped to 1 in place while drawing.
     */
    public DownloadStatus2 progressInfo;

    /**
     * These pixel sizes are computed once, when the class is initialized, from dp and sp values
     * against the application context, so they do not follow later density changes.
     */
    public static final int hairlineStroke = Util.dipToPixel(IreaderApplication.getInstance(), 0.7f);
    public static final int arrowGap = Util.dipToPixel(IreaderApplication.getInstance(), 2);
    public static final int compactTypeBottomOffset = Util.dipToPixel(IreaderApplication.getInstance(), 6);
    public static final int typeBottomOffset = Util.dipToPixel(IreaderApplication.getInstance(), 10);
    public static final int titleMargin = Util.dipToPixel2(IreaderApplication.getInstance(), 15);
    public static final int titleTopOffset = Util.dipToPixel2(IreaderApplication.getInstance(), 24);
    public static final int titleTextSize = Util.sp2px(IreaderApplication.getInstance(), 13);
    public static final int typeTextSize = Util.sp2px(IreaderApplication.getInstance(), 11);
    public String categoryName;
    public Context context;

    public void setItemViewType(int mode) {
        this.overlayMode = mode;
    }

    public int finishedState;//完结状态

    public void setFinishedState(int state) {
        finishedState = state;
    }

    /**
     * Ring stroke widths: ringStrokeThin is used for compact covers and strokeWidthNormal for
     * full-size covers, as chosen in initProgressPaint.
     */
    public static final int ringStrokeThin = Util.dipToPixel2(IreaderApplication.getInstance(), 1);
    public static final int strokeWidthNormal = Util.dipToPixel2(IreaderApplication.getInstance(), 2);

    /**
     * Radius of the download ring on a full-size cover; compact covers use 40% of it.
     */
    public static final int ringRadiusBase = Util.dipToPixel2(IreaderApplication.getInstance(), 17);
    public Rect spareRect;
    public TextPaint typePaintUnused;
    public Paint spareDrawPaint;
    public Rect unusedBounds;
    public Bitmap unusedBitmap;
    public int spareCount;
    public static final int hairline = Util.dipToPixel2(IreaderApplication.getInstance(), 1);
    public static final int offset5 = Util.dipToPixel2(IreaderApplication.getInstance(), 5);
    public static final int offset12 = Util.dipToPixel2(IreaderApplication.getInstance(), 12);
    public static final int offset10 = Util.dipToPixel2(IreaderApplication.getInstance(), 10);
    public static final int offset6 = Util.dipToPixel2(IreaderApplication.getInstance(), 6);
    /**
     * Distance of the top-left badges from the cover's top and left edges before any compact
     * scaling.
     */
    public static final int coverInset = Util.dipToPixel2(IreaderApplication.getInstance(), 5);
    public static final int offset4 = Util.dipToPixel2(IreaderApplication.getInstance(), 4);
    /**
     * Side length of the square voice badge before it is multiplied by scale.
     */
    public static final int voiceBadgeSize = Util.dipToPixel2(IreaderApplication.getInstance(), 20);
    /**
     * Zero until initProgressPaint runs, which is why drawDownloadProgress calls initProgressPaint
     * before initRingPaint and sets the ring stroke width again on each draw.
     */
    public int ringStrokeWidth;
    public Paint voiceShadowPaint;
    public int voiceShadowOffset;
    public static final int voiceOffset3 = Util.dipToPixel2(IreaderApplication.getInstance(), 3);
    public static final int lineLength4 = Util.dipToPixel2(IreaderApplication.getInstance(), 4);

    public static final int arrowBase3 = Util.dipToPixel2(IreaderApplication.getInstance(), 3);
    public static final int arrowBase11 = Util.dipToPixel2(IreaderApplication.getInstance(), 11);
    public static final int appOffset2 = Util.dipToPixel2(APP.getAppContext(), 2);
    public static final int appOffset4 = Util.dipToPixel2(APP.getAppContext(), 4);

    public Path unusedPath;
    public int spareIndex;

    /**
     * Sets only the context and base paints; title, type and bitmap fields keep their defaults
     * until setters fill them.
     */
    public BookCoverDrawable(Context context) {
        super();
        this.context = context;
        initPaints(context);
    }

    /**
     * Badge bitmaps are fetched lazily from the VolleyLoader cache. A null result skips the badge
     * for that frame, and the fetch is tried again on the next draw.
     */
    public Bitmap recommendBitmap;

    public Bitmap voiceBitmap;
    public Bitmap serialBitmap;

    public Bitmap finishedBitmap;
    /**
     * The ring center, taken from the bounds in setDrawBounds; the ring and its glyphs are placed
     * around this point.
     */
    public int centerX;
    public int centerY;
    public Rect boundsRect;

    public TextPaint typePaint;
    public LoadingDrawable voiceAnimator;
    /**
     * Opacity of the real cover, from 0 to 1. Below 1, the fallback layer is also drawn beneath
     * it; values above 1 are clamped in drawCover.
     */
    public float imageAlpha;
    /**
     * titleSize, titleX, titleTopY and titleMaxX are fixed by initTitlePaint on the first title
     * draw and are not recomputed when the bounds change.
     */
    public int titleSize;
    public int titleX;
    public int titleTopY;
    public int titleMaxX;
    /**
     * 是否显示异常状态图片
     */
    public boolean showStatus;
    /**
     * With showStatus set, any value other than Normal makes drawStatusBanner paint the bottom
     * banner.
     */
    public BookImageView.ImageStatus imageStatus = BookImageView.ImageStatus.Normal;
    /**
     * True while the animated voice badge should be drawn in place of the static voice bitmap.
     */
    public boolean voiceAnimating;
    //下载环
    public Paint downloadPaint;
    public Paint overlayPaint;
    public int ringRadius;
    public int arrowWidth;
    public int arrowOffset;
    public boolean recommended;
    public TextPaint titlePaint;
    /**
     * Created on the first banner draw and reused afterwards; its compact mode and bounds are set
     * again on every draw.
     */
    public AddLocalBookDrawable statusBanner;
    public boolean shadowEnabled;
    public Rect voiceBounds;
    public RectF voiceRectF;
    public Paint coverPaint;
    /**
     * Built from the first valid real-cover bitmap; setCoverBitmap clears it so that a new image
     * gets a new shader.
     */
    public BitmapShader coverShader;
    /**
     * Shared by both cover paths and refilled on every draw, so it carries no state between
     * frames.
     */
    public Matrix shaderMatrix;
    public RectF shaderRect;
    /**
     * Turns on anti-aliasing and bitmap filtering on the canvas, so shader-painted rounded corners
     * and scaled covers come out smooth.
     */
    public PaintFlagsDrawFilter drawFilter;
    public Bitmap renderBitmap;
    /**
     * Cached after the first lookup. Only null triggers a new lookup, so an empty name stays empty
     * and the label is not drawn.
     */
    public String typeText;
    public Rect tempBounds;
    /**
     * Applied to the real cover in drawCover; setColorFilter also sets it on coverPaint at once.
     */
    public ColorFilter colorFilter;

    public Paint ringPaint;
    /**
     * Loaded once from the progress_bookshelf_cicle resource and cast to GradientDrawable, so that
     * resource must inflate to a shape drawable or the cast throws.
     */
    public GradientDrawable downloadRingDrawable;
    public Paint bgPaint;
    /**
     * Radial background parameters: it runs from gradientStartColor at the center to
     * gradientEndColor at gradientRadius; the center and radius are recomputed from the bounds in
     * drawRadialBackground.
     */
    public int gradientStartColor;
    public int gradientEndColor;
    public float gradientCenterX;
    public float gradientCenterY;
    public float gradientRadius;
    public RadialGradient radialGradient;
    /**
     * Four edge shading bitmaps, filled one by one by loadInnerShaders; any that the cache cannot
     * supply stays null.
     */
    public Bitmap innerShaderLeftBitmap;
    public Bitmap innerShaderRight;
    public Bitmap innerShaderTop;
    public Bitmap innerShaderBottom;
    public BitmapShader defaultCoverShader;
    public int reservedState;

    /**
     * Both constructors call this; setColorFilter and drawCover rely on coverPaint existing. The
     * filter and dither flags smooth scaled cover bitmaps, and the gradient runs from fully
     * transparent to a faint translucent black.
     */
    private void initPaints(Context context) {
        coverPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        bgPaint = new Paint();
        gradientStartColor = 0;
        gradientEndColor = 0x1e000000;
        imageAlpha = 1f;
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        shaderRect = new RectF();
    }

    private void drawSpareLayerC(Canvas canvas) {
    }

    /**
     * Draws the top-left recommend badge. Full-size covers use the bitmap's own size at
     * coverInset. Compact covers scale both the inset and the bitmap to 40%: for a 60x30 bitmap
     * with a 10 px inset, the rectangle spans from left+4, top+4 to left+24, top+16.
     */
    private void drawRecommendBadge(Canvas canvas) {
        if (!recommended) {
            return;
        }
        if (recommendBitmap == null) {
            recommendBitmap = VolleyLoader.getInstance().get(context, R.drawable.cover_recommend);
        }
        if (recommendBitmap == null) {
            return;
        }
        Rect bounds;
        if (!compact) {
            bounds = new Rect(getBounds().left + coverInset, getBounds().top + coverInset, getBounds().left + recommendBitmap.getWidth(), getBounds().top + coverInset + recommendBitmap.getHeight());
        } else {
            bounds = new Rect(getBounds().left + (int) (0.4f * coverInset), getBounds().top + (int) (0.4f * coverInset), getBounds().left + (int) (0.4f * recommendBitmap.getWidth()), getBounds().top + (int) (0.4f * coverInset) + (int) (0.4f * recommendBitmap.getHeight()));
        }
        canvas.drawBitmap(recommendBitmap, null, bounds, null);
    }

    private void drawSpareLayerA(Canvas canvas) {

    }

    private void drawSpareLayerB(Canvas canvas) {

    }

    /**
     * Each of the four edge bitmaps is fetched only while its field is null, so repeated calls
     * cost nothing once all four are cached.
     */
    private void loadInnerShaders() {
        if (innerShaderLeftBitmap == null) {
            innerShaderLeftBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_inner_shader_left);
        }
        if (innerShaderRight == null) {
            innerShaderRight = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_inner_shader_right);
        }
        if (innerShaderTop == null) {
            innerShaderTop = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_inner_shader_top);
        }
        if (innerShaderBottom == null) {
            innerShaderBottom = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_inner_shader_bottom);
        }
    }

    /**
     * Draws the banner only when showStatus is set, imageStatus is not Normal and bookType is not
     * 29. The banner is anchored to the bottom-right: its width is a fraction of the cover, and it
     * is translated by the remaining width, for example 90 px wide, density 2, full size gives
     * width 45 at x 45. Offsets are relative to the canvas origin, not to getBounds().left or top,
     * and odd widths can leave a 1 px gap at the right because of integer division.
     */
    private void drawStatusBanner(Canvas canvas) {
        if (!showStatus)
            return;
        if (imageStatus == BookImageView.ImageStatus.Normal) {
            return;
        }
        if (bookType == 29) {
            return;
        }
        if (statusBanner == null) {
            statusBanner = new AddLocalBookDrawable();
        }
        canvas.save();
        if (compact) {
            // Compact covers scale the corner, bottom offset and banner height to 3/4.
            statusBanner.setCompactMode(compact, AddLocalBookDrawable.CORNER_SIZE_DP * 3 / 4, AddLocalBookDrawable.PADDING_SMALL * 3 / 4);
            // Screens at density 1.5 or lower use a wider banner (8/9 or 3/5 of the cover) than
            // denser screens (2/3 or 1/2), which still leaves its right edge on the cover's right
            // edge.
            if (APP.getResources().getDisplayMetrics().density <= 1.5) {
                statusBanner.setBounds(0, 0, getBounds().width() * 8 / 9, AddLocalBookDrawable.PADDING_LARGE * 3 / 4);
                canvas.translate(getBounds().width() / 9, getBounds().height() - AddLocalBookDrawable.PADDING_LARGE * 3 / 4);
            } else {
                statusBanner.setBounds(0, 0, getBounds().width() * 2 / 3, AddLocalBookDrawable.PADDING_LARGE * 3 / 4);
                canvas.translate(getBounds().width() / 3, getBounds().height() - AddLocalBookDrawable.PADDING_LARGE * 3 / 4);
            }
        } else {
            statusBanner.setCompactMode(compact, AddLocalBookDrawable.CORNER_SIZE_DP, AddLocalBookDrawable.PADDING_SMALL);
            if (APP.getResources().getDisplayMetrics().density <= 1.5) {
                statusBanner.setBounds(0, 0, getBounds().width() * 3 / 5, AddLocalBookDrawable.PADDING_LARGE);
                canvas.translate(getBounds().width() * 2 / 5, getBounds().height() - AddLocalBookDrawable.PADDING_LARGE);
            } else {
                statusBanner.setBounds(0, 0, getBounds().width() / 2, AddLocalBookDrawable.PADDING_LARGE);
                canvas.translate(getBounds().width() / 2, getBounds().height() - AddLocalBookDrawable.PADDING_LARGE);
            }
        }
        statusBanner.draw(canvas);
        canvas.restore();
    }

    /**
     * Created once. Compact covers halve the text size and line thickness with a right shift, so
     * 33 px becomes 16 px. The stroke width here sets the thickness of the side lines
     * drawTypeLabel draws beside the text.
     */
    private void initTypePaint() {
        if (typePaint != null) {
            return;
        }
        typePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        if (compact) {
            typePaint.setTextSize(typeTextSize >> 1);
            typePaint.setStrokeWidth(hairlineStroke >> 1);
        } else {
            typePaint.setTextSize(typeTextSize);
            typePaint.setStrokeWidth(hairlineStroke);
        }
        typePaint.setTextAlign(Paint.Align.CENTER);
        typePaint.setColor(context.getResources().getColor(R.color.color_book_type_color));
    }

    /**
     * Skipped when overlayMode or itemKind is 1 or when the book is not serial. Compact covers
     * move it to 60% of the inset and halve the bitmap, so a 10 px inset and a 40x20 bitmap give
     * left+6, top+6 to left+26, top+16.
     */
    private void drawSerialBadge(Canvas canvas) {
        if (overlayMode == 1) {
            return;
        }
        if (itemKind == 1) {
            return;
        }
        if (!isSerial) {
            return;
        }
        if (serialBitmap == null) {
            serialBitmap = VolleyLoader.getInstance().get(context, R.drawable.cover_serial);
        }
        if (serialBitmap == null) {
            return;
        }
        Rect bounds;
        if (!compact) {
            bounds = new Rect(getBounds().left + coverInset, getBounds().top + coverInset, getBounds().left + coverInset + serialBitmap.getWidth(), getBounds().top + coverInset + serialBitmap.getHeight());
        } else {
            bounds = new Rect(getBounds().left + (int) (0.6f * coverInset), getBounds().top + (int) (0.6f * coverInset), getBounds().left + (int) (0.6f * coverInset) + (int) (0.5f * serialBitmap.getWidth()), getBounds().top + (int) (0.6f * coverInset) + (int) (0.5f * serialBitmap.getHeight()));
        }
        canvas.drawBitmap(serialBitmap, null, bounds, null);
    }

    /**
     * The gradient center sits at (0.3w, 0.275w), where both coordinates come from the width. The
     * radius is the distance to the bottom-right corner, so the gradient reaches the whole cover:
     * for w=100 and h=140 the center is (30, 27.5) and the radius is sqrt(70²+112.5²)=132.5. The
     * shader is built only once, so later size changes keep the first center and radius.
     */
    private void drawRadialBackground(Canvas canvas) {
        int width = getBounds().width();
        int height = getBounds().height();
        this.gradientCenterX = 0.3f * width;
        this.gradientCenterY = 0.275f * width;
        this.gradientRadius = (float) Math.sqrt((width - this.gradientCenterX) * (width - this.gradientCenterX) + (height - this.gradientCenterY) * (height - this.gradientCenterY));
        if (this.gradientRadius > 0) {
            if (this.radialGradient == null) {
                this.radialGradient = new RadialGradient(this.gradientCenterX, this.gradientCenterY, this.gradientRadius, this.gradientStartColor, this.gradientEndColor, Shader.TileMode.CLAMP);
                this.bgPaint.setShader(this.radialGradient);
            }
            canvas.drawRect(getBounds(), this.bgPaint);
        }
    }

    /**
     * Creates the stroke paint for the ring track and the progress arc; its width and color are
     * set again on each drawDownloadProgress call.
     */
    private void initRingPaint() {
        if (this.ringPaint != null) {
            return;
        }
        this.ringPaint = new Paint();
        this.ringPaint.setAntiAlias(true);
        this.ringPaint.setStrokeWidth(this.ringStrokeWidth);
        this.ringPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Does nothing without progressInfo or when retryCount is 0 or 4. Otherwise it covers the
     * whole cover with translucent white, draws the ring drawable, a full track circle and then a
     * glyph chosen by retryCount. Values other than 1, 2 and 3 get only the overlay and the track.
     */
    private void drawDownloadProgress(Canvas canvas) {
        if (this.progressInfo == null) {
            return;
        }
        if (this.progressInfo.retryCount == 0 || 4 == this.progressInfo.retryCount) {
            return;
        }
        // initProgressPaint must run first because it sets ringRadius, ringStrokeWidth and the
        // arrow sizes used below.
        initProgressPaint();
        initOverlayPaint();
        initRingPaint();
        this.ringRect.set(0, 0, getBounds().width(), getBounds().height());
        this.overlayPaint.setColor(0xb2ffffff);
        canvas.drawRect(this.ringRect, this.overlayPaint);
        // reset() clears every setting on the shared glyph paint, so anti-alias, style, joins and
        // caps are set again on each call.
        this.downloadPaint.reset();
        this.downloadPaint.setAntiAlias(true);
        this.downloadPaint.setStyle(Paint.Style.STROKE);
        this.downloadPaint.setStrokeJoin(Paint.Join.ROUND);
        this.downloadPaint.setStrokeCap(Paint.Cap.ROUND);
        // speed is clamped inside the shared progressInfo object, so a value above 1 stays at 1
        // for other readers too.
        if (this.progressInfo.speed > 1) {
            this.progressInfo.speed = 1;
        }
        if (this.downloadRingDrawable == null) {
            this.downloadRingDrawable = (GradientDrawable) APP.getResources().getDrawable(R.drawable.progress_bookshelf_cicle);
        }
        this.ringRect.set(this.centerX - this.ringRadius, this.centerY - this.ringRadius, this.centerX + this.ringRadius, this.centerY + this.ringRadius);
        this.downloadRingDrawable.setBounds(this.ringRect);
        this.downloadRingDrawable.draw(canvas);
        this.ringPaint.setStrokeWidth(this.ringStrokeWidth);
        this.ringPaint.setColor(context.getResources().getColor(R.color.search_harf_transparent_bg));
        // The arc path sits half a stroke outside ringRadius, so the stroke lies between
        // ringRadius and ringRadius+stroke, just outside the ring drawable: with a radius of 34
        // and a stroke of 4, the rectangle spans center±36 and the stroke covers radii 34 to 38.
        this.ringArcRect.set((this.centerX - this.ringRadius - this.ringStrokeWidth / 2), (this.centerY - this.ringRadius - this.ringStrokeWidth / 2), (this.centerX + this.ringRadius + this.ringStrokeWidth / 2), (this.centerY + this.ringRadius + this.ringStrokeWidth / 2));
        canvas.drawArc(this.ringArcRect, -90, 360, false, this.ringPaint);
        this.downloadPaint.setShader(null);
        this.downloadPaint.setMaskFilter(null);
        this.downloadPaint.setStrokeWidth(this.ringStrokeWidth);
        this.downloadPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_book_cover_download_color));
        // Angles start at -90, the top of the circle, and sweep clockwise by 360*speed, so a speed
        // of 0.25 fills from 12 o'clock to 3 o'clock.
        switch (this.progressInfo.retryCount) {
            case 1: {
                this.ringPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_book_cover_download_color));
                canvas.drawArc(this.ringArcRect, -90, 360 * this.progressInfo.speed, false, this.ringPaint);
                // Case 1 draws two vertical bars at a quarter radius either side of the center,
                // each spanning ±2/5 of the radius: with a radius of 34 the bars sit at x
                // center±8, from y center-13 to center+13.
                canvas.drawLine(this.centerX - this.ringRadius / 4, this.centerY + this.ringRadius * 2 / 5, this.centerX - this.ringRadius / 4, this.centerY - this.ringRadius * 2 / 5, this.downloadPaint);
                canvas.drawLine(this.centerX + this.ringRadius / 4, this.centerY + this.ringRadius * 2 / 5, this.centerX + this.ringRadius / 4, this.centerY - this.ringRadius * 2 / 5, this.downloadPaint);
                return;
            }
            case 2: {
                this.ringPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_book_cover_download_color));
                canvas.drawArc(this.ringArcRect, -90, 360 * this.progressInfo.speed, false, this.ringPaint);
                // Case 2 draws a right-pointing triangle: its left side runs at
                // centerX-arrowOffset over ±2/5 of the radius, and its tip is arrowWidth to the
                // right on the center line.
                canvas.drawLine(this.centerX - this.arrowOffset, this.centerY - this.ringRadius * 2 / 5, this.centerX - this.arrowOffset + this.arrowWidth, this.centerY, this.downloadPaint);
                canvas.drawLine(this.centerX - this.arrowOffset + this.arrowWidth, this.centerY, this.centerX - this.arrowOffset, this.centerY + this.ringRadius * 2 / 5, this.downloadPaint);
                canvas.drawLine(this.centerX - this.arrowOffset, this.centerY + this.ringRadius * 2 / 5, this.centerX - this.arrowOffset, this.centerY - this.ringRadius * 2 / 5, this.downloadPaint);
                return;
            }
            case 3: {
                // Case 3 draws no arc, only two strokes from the center: one straight up for 2/3
                // of the radius and one toward the lower right (half the radius across, a third
                // down).
                canvas.drawLine(this.centerX, this.centerY, this.centerX, this.centerY - this.ringRadius * 2 / 3, this.downloadPaint);
                canvas.drawLine(this.centerX, this.centerY, this.centerX + this.ringRadius / 2, this.centerY + this.ringRadius / 3, this.downloadPaint);
                return;
            }
        }
    }

    /**
     * Runs once. Compact covers scale every ring measure down, with the results truncated: a 34 px
     * radius becomes 13 (34*0.4=13.6), the arrow width is 40% of arrowBase11 and the offset is 45%
     * of arrowBase3.
     */
    private void initProgressPaint() {
        if (this.downloadPaint != null) {
            return;
        }
        this.downloadPaint = new Paint();
        this.downloadPaint.setAntiAlias(true);
        if (this.compact) {
            this.ringStrokeWidth = ringStrokeThin;
            this.arrowOffset = (int) (arrowBase3 * 0.45f);
            this.arrowWidth = (int) (arrowBase11 * 0.4f);
            this.ringRadius = (int) (ringRadiusBase * 0.4f);
        } else {
            this.ringStrokeWidth = strokeWidthNormal;
            this.arrowOffset = arrowBase3;
            this.arrowWidth = arrowBase11;
            this.ringRadius = ringRadiusBase;
        }
    }
    /**
     * The finished badge uses the same top-left spot as the serial and recommend badges, so it is
     * skipped when either of those applies, when overlayMode is 1, and unless finishedState is 1.
     * Compact covers scale the inset and the bitmap to 40%.
     */
    private void drawFinishedBadge(Canvas canvas) {
        if (this.overlayMode == 1) {
            return;
        }
        if (this.isSerial || this.recommended) {
            return;
        }
        Bitmap bitmap = null;
        if (this.finishedState == 1) {
            if (this.finishedBitmap == null) {
                this.finishedBitmap = VolleyLoader.getInstance().get(this.context, R.drawable.cover_finished);
            }
            bitmap = this.finishedBitmap;
            if (bitmap == null) {
                return;
            }
        }
        if (bitmap == null) {
            return;
        }
        Rect bounds;
        if (!this.compact) {
            bounds = new Rect(getBounds().left + coverInset, getBounds().top + coverInset, getBounds().left + coverInset + bitmap.getWidth(), getBounds().top + coverInset + bitmap.getHeight());
        } else {
            bounds = new Rect(getBounds().left + (int) (0.4f * coverInset), getBounds().top + (int) (0.4f * coverInset), getBounds().left + (int) (0.4f * coverInset) + (int) (0.4f * bitmap.getWidth()), getBounds().top + (int) (0.4f * coverInset) + (int) (0.4f * bitmap.getHeight()));
        }
        canvas.drawBitmap(bitmap, null, bounds, null);
    }
    /**
     * Only for bookType 26 or 27. setDrawBounds must have run after bookType was set, because
     * voiceBounds is created there and used here without a null check. While the animation is
     * active it is drawn translated to the badge's corner; otherwise the static voice bitmap fills
     * voiceBounds.
     */
    private void drawVoiceBadge(Canvas canvas) {
        if (this.bookType != 26 && this.bookType != 27) {
            return;
        }
        if (this.voiceAnimating && this.voiceAnimator != null) {
            canvas.save();
            canvas.translate(this.voiceBounds.left, this.voiceBounds.top);
            this.voiceAnimator.draw(canvas);
            canvas.restore();
        } else {
            if (this.voiceBitmap == null) {
                this.voiceBitmap = VolleyLoader.getInstance().get(this.context, R.drawable.cover_voice);
            }
            if (this.voiceBitmap != null) {
                canvas.drawBitmap(this.voiceBitmap, null, this.voiceBounds, null);
            }
        }
    }
    /**
     * Runs once and needs the bounds already set, because titleMaxX is taken from
     * getBounds().right at that moment. Compact covers halve the size, margin and top offset; with
     * a 30 px margin, titleMaxX is right-50 (30*5/3=50).
     */
    private void initTitlePaint() {
        if (this.titlePaint != null) {
            return;
        }
        if (this.compact) {
            this.titleSize = titleTextSize >> 1;
            this.titleX = titleMargin >> 1;
            this.titleTopY = titleTopOffset >> 1;
            this.titleMaxX = getBounds().right - this.titleX * 5 / 3;
        } else {
            this.titleSize = titleTextSize;
            this.titleX = titleMargin;
            this.titleTopY = titleTopOffset;
            this.titleMaxX = getBounds().right - this.titleX * 5 / 3;
        }
        this.titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        this.titlePaint.setTextSize(this.titleSize);
        this.titlePaint.setColor(this.context.getResources().getColor(R.color.color_book_name_color));
    }
    /**
     * Drawn only when there is no real cover, which carries its own title. Text is measured per
     * character; each line is filled until its width passes titleMaxX and is then broken. The
     * break goes back to the last space if one was seen in that line; otherwise, as with
     * characters above U+00FF, it breaks at the overflowing character. The title stops with ".."
     * when the next baseline would pass maxY.
     */
    private void drawTitle(Canvas canvas) {
        if (this.coverDrawable != null) {
            return;
        }
        if (TextUtils.isEmpty(this.titleText)) {
            return;
        }
        initTitlePaint();
        StringBuilder builder = new StringBuilder(this.titleText);
        int length = builder.length();
        float[] widthArray = new float[length];
        this.titlePaint.getTextWidths(this.titleText, widthArray);
        Paint.FontMetricsInt fontMetricsInt = this.titlePaint.getFontMetricsInt();
        // Lines are spaced by the full font height, and y is a text baseline, so maxY is the
        // lowest baseline that still leaves titleTopY of margin at the bottom.
        int lineHeight = fontMetricsInt.bottom - fontMetricsInt.top;
        int x = this.titleX;
        int y = this.titleTopY + getBounds().top;
        int maxY = getBounds().bottom - this.titleTopY - lineHeight;
        float lineWidth = 0.0f;
        int lineEnd = 0;
        int previousEnd = -1;
        int i;
        // Wraps the title over several lines, breaking after spaces where possible, and ends with ".." when out of room
        for (i = 0; i < length && y < maxY; i++) {
            char ch = builder.charAt(i);
            lineWidth += widthArray[i];
            // Example with 10 px characters and titleMaxX of 35: "ab cd" records a break after the
            // space at index 3; when "c" overflows, "ab " is drawn, the next line restarts at
            // index 3 and draws "cd".
            if (lineWidth > this.titleMaxX) {
                int newY = y + lineHeight;
                if (newY > maxY) {
                    if (length < i - 2) {
                        builder.append("..");
                    } else if (i >= 1) {
                        int prev = i - 1;
                        builder.setCharAt(i, '.');
                        builder.setCharAt(prev, '.');
                        i = prev + 2;
                    }
                    canvas.drawText(builder, lineEnd, i, (float) x, (float) y, this.titlePaint);
                    lineEnd = i;
                } else if (ch != ' ' && previousEnd >= 0) {
                    if (previousEnd > lineEnd) {
                        canvas.drawText(builder, lineEnd, previousEnd, (float) x, (float) y, this.titlePaint);
                        lineEnd = previousEnd;
                    } else {
                        ch = builder.charAt(lineEnd);
                    }
                } else {
                    canvas.drawText(builder, lineEnd, i, (float) x, (float) y, this.titlePaint);
                    lineEnd = i;
                }
                // Setting i to one before lineEnd makes the loop's i++ resume at the first
                // character of the new line, so characters measured past the break are counted
                // again on the next line.
                i = lineEnd - 1;
                y = newY;
                lineWidth = 0.0f;
                previousEnd = -1;
            }
            if (ch == ' ') {
                previousEnd = i + 1;
            } else if (ch > '\u00ff') {
                previousEnd = -1;
            }
        }
        // Draws the last, partial line if it still fits above maxY.
        if (lineEnd < i && y < maxY) {
            canvas.drawText(builder, lineEnd, i, (float) x, (float) y, this.titlePaint);
        }
    }
    /**
     * Draws the book type name, centered and sitting typeBottomOffset above the bottom, with a
     * short line on each side at the text's vertical middle. For a width of 200, a text width of
     * 60, a gap of 4 and a line length of 8, the left line runs from 58 to 66 and the right from
     * 134 to 142. x positions are taken from the width alone, so they assume the bounds start at x
     * 0.
     */
    private void drawTypeLabel(Canvas canvas) {
        if (this.typeText == null) {
            this.typeText = BitmapUtils.getBookTypeName(this.bookType, this.categoryName);
        }
        if (TextUtils.isEmpty(this.typeText)) {
            return;
        }
        initTypePaint();
        int centerX = getBounds().width() / 2;
        int baseline = getBounds().bottom - (int) this.typePaint.descent() - (compact ? compactTypeBottomOffset : typeBottomOffset);
        canvas.drawText(this.typeText, (float) centerX, (float) baseline, this.typePaint);
        Rect textBounds = new Rect();
        this.typePaint.getTextBounds(this.typeText, 0, this.typeText.length(), textBounds);
        int textWidth = textBounds.width();
        int textHeight = (int) (Math.abs(this.typePaint.ascent()) + this.typePaint.descent());
        int lineLen = compact ? ( lineLength4>>1) : lineLength4;
        int startX = (getBounds().width() - textWidth) / 2;
        int gap = compact ? arrowGap >>1: arrowGap;
        // ascent() is negative, so the baseline plus the ascent gives the top of the text, and
        // half the text height below that is its middle.
        float centerY = baseline + this.typePaint.ascent() + (textHeight / 2);
        canvas.drawLine(startX - gap - lineLen, centerY, startX - gap, centerY, this.typePaint);
        canvas.drawLine(startX + textWidth + gap, centerY, startX + textWidth + gap + lineLen, centerY, this.typePaint);
    }
    private void initOverlayPaint() {
        if (this.overlayPaint != null) {
            return;
        }
        this.overlayPaint = new Paint();
        this.overlayPaint.setAntiAlias(true);
        this.overlayPaint.setStyle(Paint.Style.FILL);
    }
    /**
     * Paints up to two layers. The fallback coverBitmap and the type label are drawn when the real
     * cover is missing or invalid, or while imageAlpha is below 1. The real cover is then drawn
     * over them when it is valid. Both shader paths scale the bitmap to the bounds on each axis,
     * so a 300x400 bitmap on 150x200 bounds is scaled by 0.5, and the aspect ratio is not kept.
     */
    private void drawCover(Canvas canvas) {
        Bitmap bitmap1 = (this.coverDrawable == null) ? null : this.coverDrawable.getBitmap();
        if (BitmapUtils.isBitmapInvalid(bitmap1) || this.imageAlpha < 1.0f) {
            if (this.coverBitmap != null && this.coverPaint != null) {
                if (this.useShaderDraw) {
                    if (this.useShaderDraw) {
                        canvas.setDrawFilter(this.drawFilter);
                        // Built once from coverBitmap, so assigning a different coverBitmap later
                        // keeps painting the first one.
                        if (this.defaultCoverShader == null) {
                            this.defaultCoverShader = new BitmapShader(this.coverBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                        }
                        if (this.shaderMatrix == null) {
                            this.shaderMatrix = new Matrix();
                        }
                        this.shaderRect.set(getBounds());
                        float y = this.shaderRect.height() / this.coverBitmap.getHeight();
                        float x = this.shaderRect.width() / this.coverBitmap.getWidth();
                        this.shaderMatrix.setScale(x, y);
                        this.shaderMatrix.preTranslate(this.shaderRect.left, this.shaderRect.top);
                        this.defaultCoverShader.setLocalMatrix(this.shaderMatrix);
                        this.coverPaint.setShader(this.defaultCoverShader);
                        canvas.drawRoundRect(this.shaderRect, this.cornerRadius, this.cornerRadius, this.coverPaint);
                    } else {
                        canvas.drawBitmap(this.coverBitmap, null, getBounds(), this.coverPaint);
                    }
                }
            }
            drawTypeLabel(canvas);
        }

        // Any Throwable while the real cover is painted, such as drawing a recycled bitmap, is
        // caught and dropped, so the layers drawn after the cover still run.
        if (!BitmapUtils.isBitmapInvalid(bitmap1) && this.coverDrawable != null) {
            this.coverDrawable.setColorFilter(this.colorFilter);
            this.coverDrawable.setBounds(getBounds());
            if (this.imageAlpha > 1.0f) {
                this.imageAlpha = 1.0f;
            }
            this.coverDrawable.setAlpha((int) (this.imageAlpha * 255.0f));
            try {
                if (this.useShaderDraw) {
                    canvas.setDrawFilter(this.drawFilter);
                    if (this.coverShader == null) {
                        this.coverShader = new BitmapShader(bitmap1, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    }
                    if (this.shaderMatrix == null) {
                        this.shaderMatrix = new Matrix();
                    }
                    this.shaderRect.set(getBounds());
                    float y = this.shaderRect.height() / bitmap1.getHeight();
                    float x = this.shaderRect.width() / bitmap1.getWidth();
                    this.shaderMatrix.setScale(x, y);
                    this.shaderMatrix.preTranslate(this.shaderRect.left, this.shaderRect.top);
                    this.coverShader.setLocalMatrix(this.shaderMatrix);
                    this.coverPaint.setShader(this.coverShader);
                    // Compact covers use 4 dp corners instead of the 6 dp cornerRadius.
                    if (compact) {
                        canvas.drawRoundRect(this.shaderRect, Util.dipToPixel2(4), Util.dipToPixel2(4), this.coverPaint);
                    } else {
                        canvas.drawRoundRect(this.shaderRect, this.cornerRadius, this.cornerRadius, this.coverPaint);
                    }
                } else {
                    canvas.drawBitmap(bitmap1, null, getBounds(), this.coverPaint);
                }
            } catch (Throwable e) {
            }
        }
    }

    public void setImageStatus(BookImageView.ImageStatus imageStatus) {
        this.imageStatus = imageStatus;
    }

    /**
     * Stops and discards the animator, so the next setVoiceEnabled(true, view) builds a new one;
     * stopVoiceAnimation, by contrast, keeps it for startVoiceAnimation.
     */
    public void resetAnim() {
        if (this.voiceAnimator != null) {
            this.voiceAnimating = false;
            this.voiceAnimator.stop();
            this.voiceAnimator = null;
        }
    }

    public void setBookFormat(byte format) {
        this.formatType = format;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Also sets scale, which setDrawBounds uses for the voice badge, so call this before
     * setDrawBounds and before the first draw.
     */
    public void setCompact(boolean compact) {
        this.compact = compact;
        this.scale = compact ? 0.6f : 1.0f;
    }


    /**
     * Renders at the fixed COVER_WIDTH x COVER_HEIGHT with no color filter and full opacity. It
     * calls setDrawBounds, so this drawable keeps those bounds afterwards. Unlike draw, it skips
     * the status banner and drawSpareLayerC. If the title paint is first created here, its line
     * width is fixed to this size.
     */
    public Bitmap renderToBitmap() {
        setColorFilter(null);
        this.imageAlpha = 1f;
        int width = BookImageView.COVER_WIDTH;
        int height = BookImageView.COVER_HEIGHT;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        setDrawBounds(0, 0, width, height);
        drawCover(canvas);
        drawTitle(canvas);
        drawDownloadProgress(canvas);
        drawSerialBadge(canvas);
        drawFinishedBadge(canvas);
        drawVoiceBadge(canvas);
        drawRecommendBadge(canvas);
        drawSpareLayerB(canvas);
        drawSpareLayerA(canvas);
        return bitmap;
    }

    public void setExtraText(String format) {
        this.extraText = format;
    }

    public void setRecommended(boolean recommended) {
        this.recommended = recommended;
    }

    /**
     * Pauses the animator but keeps it and the voiceAnimating flag, so startVoiceAnimation can
     * resume it.
     */
    public void stopVoiceAnimation() {
        if (this.voiceAnimator != null) {
            this.voiceAnimator.stop();
        }
    }

    /**
     * Enabling builds and starts a new animator inside voiceBounds, which must already exist
     * (bookType 26 or 27 before setDrawBounds). Disabling only clears the flag, so the static
     * bitmap is shown and the animator object is left as it is.
     */
    public void setVoiceEnabled(boolean enabled, View view) {
        this.voiceAnimating = enabled;
        if (this.voiceAnimating) {
            this.voiceAnimator = new LoadingDrawable(view, scale);
            this.voiceAnimator.setBounds(this.voiceBounds);
            this.voiceAnimator.start();
        }
    }

    /**
     * Order sets the stacking: the translucent download overlay covers the cover, the title and
     * the banner, while badges drawn after it stay fully visible, and the recommend badge lands on
     * top of the finished badge position.
     */
    @Override
    public void draw(Canvas canvas) {
        drawCover(canvas);
        drawTitle(canvas);
        drawStatusBanner(canvas);
        drawDownloadProgress(canvas);
        drawSerialBadge(canvas);
        drawFinishedBadge(canvas);
        drawVoiceBadge(canvas);
        drawRecommendBadge(canvas);
        drawSpareLayerB(canvas);
        drawSpareLayerA(canvas);
        drawSpareLayerC(canvas);
    }

    /**
     * Sizes come from the fallback coverBitmap, not the real cover; 0 when there is none, so
     * layout then relies on the bounds alone.
     */
    @Override
    public int getIntrinsicHeight() {
        return this.coverBitmap == null ? 0 : this.coverBitmap.getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return this.coverBitmap == null ? 0 : this.coverBitmap.getWidth();
    }

    @Override
    public int getMinimumHeight() {
        return this.coverBitmap == null ? 0 : this.coverBitmap.getHeight();
    }

    @Override
    public int getMinimumWidth() {
        return this.coverBitmap == null ? 0 : this.coverBitmap.getWidth();
    }

    /**
     * Drawable alpha is not applied; the real cover's transparency comes from imageAlpha in
     * drawCover.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    public void setSerial(boolean serial) {
        this.isSerial = serial;
    }

    public void setShadowEnabled(boolean shadowEnabled) {
        this.shadowEnabled = shadowEnabled;
    }

    public int getBoundsWidth() {
        return getBounds().width();
    }

    public int getBoundsHeight() {
        return getBounds().height();
    }

    /**
     * Stores the filter for the real cover and applies it to coverPaint at once; coverPaint comes
     * from initPaints in both constructors.
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        this.coverPaint.setColorFilter(colorFilter);
    }

    /**
     * Also records the ring center and, for bookType 26 or 27, a square voice badge at the
     * bottom-left, shifted right and up by 3 dp times scale. At density 2 with scale 0.6 and
     * bounds (0,0,100,150), the badge is 24 px, starts at (0,126,24,150) and ends at
     * (3,123,27,147) after the 3 px offset.
     */
    public void setDrawBounds(int left, int top, int right, int bottom) {
        setBounds(left, top, right, bottom);
        this.centerX = getBounds().centerX();
        this.centerY = getBounds().centerY();
        this.boundsRect = new Rect(left, top, right, bottom);
        if (this.bookType == 26 || this.bookType == 27) {
            this.voiceBounds = new Rect(left, (int) (bottom - voiceBadgeSize * this.scale), (int) (left + voiceBadgeSize * this.scale),
                    bottom);
            this.voiceBounds.offset((int) (voiceOffset3 * this.scale), (int) (-voiceOffset3 * this.scale));
            this.voiceRectF = new RectF(this.voiceBounds);
            this.voiceShadowOffset = (int) (Util.dipToPixel2(IreaderApplication.getInstance(), 2) * this.scale);
            this.voiceShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.voiceShadowPaint.setColor(Color.BLACK);
            this.voiceShadowPaint.setDither(true);
        }
    }

    /**
     * Drops the previous cover and its shader, so the next drawCover builds a shader from this
     * bitmap. An invalid bitmap leaves coverDrawable null, and the fallback cover and title show
     * instead.
     */
    public void setCoverBitmap(Bitmap bitmap) {
        this.coverDrawable = null;
        this.coverShader = null;
        if (!BitmapUtils.isBitmapInvalid(bitmap)) {
            this.coverDrawable = new BitmapDrawable(bitmap);
        }
    }

    public void startVoiceAnimation() {
        if (this.voiceAnimator != null) {
            this.voiceAnimator.start();
        }
    }

    public void setHasBadge(boolean hasBadge) {
        this.hasBadge = hasBadge;
    }

    public boolean isCompact() {
        return this.compact;
    }

    /**
     * The real cover, set only through setCoverBitmap; while it is non-null, drawTitle draws
     * nothing.
     */
    public BitmapDrawable coverDrawable;

    /**
     * Delegates with itemCount 0, channelId 0 and an empty extra string.
     */
    public BookCoverDrawable(Context context, String bookname, String category,
                             Bitmap bitmap, DownloadStatus2 status, boolean searchFlag,
                             boolean isSerial, byte formatType, int bookType, boolean showStatusAndCache) {
        this(context, bookname, category, bitmap, status, searchFlag, isSerial,
                formatType, bookType, 0, 0, "", showStatusAndCache);
    }

    /**
     * Copies the arguments into fields and creates the base paints; it sets no bounds, so
     * setDrawBounds must be called before drawing.
     */
    public BookCoverDrawable(Context context, String bookname, String category,
                             Bitmap bitmap, DownloadStatus2 status, boolean searchFlag,
                             boolean isSerial, byte formatType, int bookType, int itemCount,
                             int channelId, String extra, boolean showStatusAndCache) {
        this.context = context;
        this.progressInfo = status;
        this.isSerial = isSerial;
        this.titleText = bookname;
        this.categoryName = category;
        this.formatType = formatType;
        this.bookType = bookType;
        this.coverBitmap = bitmap;
        this.itemKind = itemCount;
        this.sourceId = channelId;
        this.extraData = extra;
        this.showStatus = showStatusAndCache;
        initPaints(context);
    }

}
