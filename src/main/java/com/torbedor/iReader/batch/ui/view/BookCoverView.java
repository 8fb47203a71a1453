/*
 * Draws one book cover with its decorations: edge shadow strips, a background shadow drawable, a
 * default placeholder, the loaded cover bitmap (stretched, or rounded through a bitmap shader), a
 * radial gradient overlay, a rank badge, a tag label or voice icon, edge lines and a listen icon.
 * Setters store state and then either invalidate or call super.requestLayout, because this class's
 * own requestLayout does nothing. onMeasure derives the height from the width. onLayout fills the
 * shared rectangles that every draw step reads. A FadeAnimation drives fadeProgress, which
 * cross-fades coverPaint (the placeholder) out and imagePaint (the cover) in.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

public class BookCoverView extends CoverView {

    public static final int MODE_NORMAL = 0;
    public static final int MODE_SHORT = 1; // 短封面
    public static final int MODE_TALL = 2;
    public static final int ANIMATION_DURATION = 500;
    /**
     * Pixel sizes are resolved once, when the class is first loaded, through the plugin's
     * application context rather than the view's own context.
     */
    public static int RIGHT_LINE_WIDTH = Util.dipToPixel(PluginRely.getAppContext(), 1.3F);
    public static int BOTTOM_LINE_HEIGHT = Util.dipToPixel(PluginRely.getAppContext(), 0.2F);
    // 标签字体内边距
    public static int TAG_PADDING_VERTICAL = Util.dipToPixel(PluginRely.getAppContext(), 1);
    public static int TAG_PADDING_HORIZONTAL = Util.dipToPixel(PluginRely.getAppContext(), 3);
    // 标签外边距
    public static int TAG_MARGIN = Util.dipToPixel(PluginRely.getAppContext(), 4);
    // 语音图标大小
    public static int VOICE_ICON_SIZE = Util.dipToPixel(PluginRely.getAppContext(), 20);
    // 听书图标距离封面顶部的外边距
    public static int LISTEN_ICON_MARGIN = Util.dipToPixel(PluginRely.getAppContext(), 8);
    public static final int SHADOW_RIGHT = PluginRely.getAppContext().getResources()
            .getDimensionPixelSize(R.dimen.item_book_shadow_r);
    public static final int SHADOW_HORIZONTAL = PluginRely.getAppContext().getResources()
            .getDimensionPixelSize(R.dimen.item_book_shadow_lr);
    public static final int SHADOW_TOP = PluginRely.getAppContext().getResources()
            .getDimensionPixelSize(R.dimen.item_book_shadow_top);
    public static final int SHADOW_BOTTOM = PluginRely.getAppContext().getResources()
            .getDimensionPixelSize(R.dimen.item_book_shadow_bottom);
    /**
     * When true, layoutContent widens fullRect past the view's bounds by leftClip on the left and
     * rightClip on the right.
     */
    public boolean allowClip;
    public Drawable baseShadowBg;
    public Bitmap coverBitmap;
    public float cornerRadius;
    public boolean roundCorners;
    /**
     * The shader and matrix are only used for the rounded-corner path in drawImage, and are
     * created there if still null.
     */
    public BitmapShader imageShader;
    public Matrix shaderMatrix;
    public Bitmap defaultBitmap;
    public boolean showRightLine; // 书架展示书籍的右边线
    public boolean showLeftLine; // 书架展示书籍的左边黑线
    public boolean showBottomGradient; // 书籍阴影
    public boolean showBottomLine; // 书籍填充色边缘
    public boolean showGradient = true;
    public boolean bookCanListen;
    /**
     * MODE_SHORT makes onMeasure return a square height. MODE_SHORT and MODE_TALL also make
     * drawTag show the voice icon instead of the tag text.
     */
    public int coverMode = MODE_NORMAL;
    public int rightClip;
    public int leftClip;
    /**
     * Outset in pixels of bgShadow around contentRect in drawBackground.
     */
    public int shadowPadding = Util.dipToPixel2(6);
    public boolean showVoice = true;
    /**
     * When true, drawBackground returns without drawing bgShadow.
     */
    public boolean needShadowBg = false;
    public boolean isSingleBook = false;
    public BookCoverView.FadeAnimation fadeAnimation;
    public Drawable rankDrawable;
    /**
     * At 0 only the placeholder is opaque, and at 1 only the cover bitmap is; setFadeProgress
     * keeps the two paint alphas complementary.
     */
    public float fadeProgress;
    /**
     * All of these rectangles are allocated once in initViews and rewritten in place by
     * layoutContent or the draw methods, so draws allocate no rectangles.
     */
    public RectF centerRect;
    public Rect contentRect;
    public Rect fullRect;
    public RectF rightLineRect;
    public RectF leftLineRect;
    public RectF bottomLineRect;
    public RectF bottomShadowRect;
    public RectF imageRect;
    public Rect tagRect;
    public Rect rankRect;
    public int rankWidth;
    public int rankHeight;
    public int rankRightMargin;
    public Paint textPaint;
    public Paint bottomLinePaint;
    public Paint gradientPaint;
    public Paint bottomShadowPaint;
    public Paint imagePaint;
    public Paint coverPaint;
    public PaintFlagsDrawFilter drawFilter;
    /**
     * Created lazily on the first gradient draw from the gradient fields current at that moment,
     * then reused on later draws.
     */
    public RadialGradient radialGradient;
    public float gradientCenterX;
    public float gradientCenterY;
    public float gradientRadius;
    public int gradientStartColor;
    public int gradientEndColor;
    public boolean useStandardRatio = true;
    public Drawable bgShadow;
    public Bitmap leftShadowBitmap;
    public Resources resources;
    /**
     * Set by the FadeAnimation listener on start and end; onDetachedFromWindow reads it to decide
     * whether to cancel.
     */
    public boolean animating = false;
    public int tagTextX;
    public int tagTextY;
    public String tagText;
    public Drawable tagBackground;
    public Drawable voiceIcon;
    public Drawable listenIcon;
    public Drawable shadowBottom;
    public Drawable shadowTop;
    public Drawable shadowLeft;
    public Drawable shadowRight;

    public BookCoverView(Context context) {
        this(context, null);
    }

    public BookCoverView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initViews must run here because every paint, drawable and rectangle that onDraw and onLayout
     * use is created there.
     */
    public BookCoverView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        setImageBitmap(bm, false);
    }

    /**
     * With roundCorners, a new shader is bound to the new bitmap. Without animation, progress
     * jumps to 1, so the cover shows fully at once. A null bitmap still works, because
     * drawDefaultCover resets the placeholder alpha to 255.
     */
    @Override
    public void setImageBitmap(Bitmap bm, boolean allowAnimation) {
        coverBitmap = bm;
        if (roundCorners && coverBitmap != null) {
            imageShader = new BitmapShader(coverBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shaderMatrix = new Matrix();
        }
        if (allowAnimation) {
            startFadeAnimation();
        } else {
            setFadeProgress(1.0f);
            invalidate();
        }
    }

    @Override
    public void setImageDefault(Bitmap bm) {
        // The placeholder is drawn only into centerRect, not the full content area.
        defaultBitmap = bm;
        invalidate();
    }

    @Override
    public void setImageDefault(BitmapDrawable drawable) {
        if (drawable != null) {
            defaultBitmap = drawable.getBitmap();
        } else {
            defaultBitmap = null;
        }
        invalidate();
    }

    /**
     * super.requestLayout is needed because the overridden requestLayout ignores calls;
     * single-book mode switches onMeasure to the 1240/970 ratio.
     */
    public void setIsSingleBook(boolean isSingleBook) {
        this.isSingleBook = isSingleBook;
        super.requestLayout();
    }

    public int getLeftClip() {
        return leftClip;
    }

    /**
     * Only invalidates, so the widened fullRect takes effect at the next onLayout, the only place
     * layoutContent runs.
     */
    public void setLeftClip(int leftClip) {
        this.leftClip = leftClip;
        allowClip = true;
        invalidate();
    }

    public void setCoverMode(int mode) {
        coverMode = mode;
        forceLayout();
    }

    public int getRightClip() {
        return rightClip;
    }

    public void setRightClip(int rightClip) {
        this.rightClip = rightClip;
        allowClip = true;
        invalidate();
    }

    public boolean getAllowClip() {
        return allowClip;
    }

    /**
     * Unlike setLeftClip and setRightClip, this neither invalidates nor relayouts; the flag is
     * read at the next layoutContent.
     */
    public void setAllowClip(boolean allowClip) {
        this.allowClip = allowClip;
    }

    /**
     * The four-argument form keeps the gradient overlay on. The line rectangles these flags
     * control are only recomputed in onLayout, so a plain invalidate redraws them with the
     * geometry from the last layout.
     */
    public void setShadow(boolean showLeftLine, boolean showRightLine, boolean showBottomGradient, boolean showBottomLine) {
        setShadow(showLeftLine, showRightLine, showBottomGradient, showBottomLine, true);
    }

    public void setShadow(boolean showLeftLine, boolean showRightLine, boolean showBottomGradient, boolean showBottomLine, boolean showGradient) {
        this.showLeftLine = showLeftLine;
        this.showRightLine = showRightLine;
        this.showBottomGradient = showBottomGradient;
        this.showBottomLine = showBottomLine;
        this.showGradient = showGradient;
        invalidate();
    }

    /**
     * A hidden or empty tag stores null, which drawTag's isEmpty check treats as no tag.
     */
    public void setTagText(boolean visible, String tagText) {
        if (!visible || TextUtils.isEmpty(tagText)) {
            this.tagText = null;
        } else {
            this.tagText = tagText;
        }
        invalidate();
    }

    @Override
    public void setBackground(Drawable background) {
        baseShadowBg = background;
        invalidate();
    }

    public Bitmap getCoverBitmap() {
        return coverBitmap;
    }

    /**
     * A hidden badge stores null, so drawRank skips it; type values are mapped by getRankDrawable.
     */
    public void setRankIcon(boolean show, int type) {
        rankDrawable = show ? getRankDrawable(type) : null;
        invalidate();
    }

    /**
     * Returns a rectangle with a rounded corner, a solid fill and a stroke; initViews uses it with
     * a zero-width transparent stroke, so only the fill shows.
     */
    public Drawable createTagBackground(int stroke, int strokeColor, float radius, int bgColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        drawable.setColor(bgColor);
        drawable.setStroke(stroke, strokeColor);
        return drawable;
    }

    /**
     * super.requestLayout makes onLayout set the listen icon's bounds, which it only does while
     * bookCanListen is true; refreshView then schedules a redraw.
     */
    public void setBookCanListen(boolean canListen) {
        bookCanListen = canListen;
        super.requestLayout();
        refreshView();
    }

    public boolean getBookCanListen() {
        return bookCanListen;
    }

    public void setNeedShadowBg(boolean need) {
        needShadowBg = need;
        super.requestLayout();
    }

    /**
     * Draws the right edge line of a shelved book.
     */
    public void needRightShadow(boolean need) {
        showRightLine = need;
        invalidate();
    }

    public void setNeedVoice(boolean need) {
        this.showVoice = need;
        invalidate();
    }

    public void setUseStandardRatio(boolean use) {
        useStandardRatio = use;
        super.requestLayout();
    }

    /**
     * pressEffectEnabled comes from CoverView. SRC_ATOP tints only pixels already drawn, so the
     * tint follows the cover's and placeholder's shapes. A release removes the filters from both
     * paints.
     */
    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (pressEffectEnabled) {
            if (pressed) {
                imagePaint.setColorFilter(new PorterDuffColorFilter(resources.getColor(R.color.item_pressed_color), PorterDuff.Mode.SRC_ATOP));
                coverPaint.setColorFilter(new PorterDuffColorFilter(resources.getColor(R.color.item_pressed_color), PorterDuff.Mode.SRC_ATOP));
            } else {
                imagePaint.setColorFilter(null);
                coverPaint.setColorFilter(null);
            }
            invalidate();
        }
    }

    /**
     * onMeasure then forces a 3:4 width-to-height box, and drawShadows and drawGradient are
     * skipped for rounded covers.
     */
    public void setRadius(boolean roundCorners, float cornerRadius) {
        this.roundCorners = roundCorners;
        this.cornerRadius = cornerRadius;
        super.requestLayout();
    }

    /**
     * Types 1, 2 and 3 map to their own icons; any other value falls back to the first icon.
     */
    public Drawable getRankDrawable(int type) {
        switch (type) {
            case 1:
                return PluginRely.getAppContext().getResources().getDrawable(R.drawable.icon_rank_1);
            case 2:
                return PluginRely.getAppContext().getResources().getDrawable(R.drawable.icon_rank_2);
            case 3:
                return PluginRely.getAppContext().getResources().getDrawable(R.drawable.icon_rank_3);
        }
        return PluginRely.getAppContext().getResources().getDrawable(R.drawable.icon_rank_1);
    }

    /**
     * Bounds come from onLayout, so the icon shows at its last laid-out position.
     */
    public void drawListenIcon(Canvas canvas) {
        if (bookCanListen && listenIcon != null) {
            listenIcon.draw(canvas);
        }
    }

    /**
     * On API 16 and later the redraw is deferred to the next animation frame; older versions
     * invalidate at once.
     */
    private void refreshView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            postInvalidateOnAnimation();
        } else {
            invalidate();
        }
    }

    /**
     * The two getDrawable results are cast to BitmapDrawable, so those resources must decode to
     * bitmap drawables or the cast throws.
     */
    private void initViews() {
        resources = getResources();
        imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        coverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bottomShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bottomLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(Util.dipToPixel(getContext(), 10));
        textPaint.setColor(resources.getColor(R.color.item_book_tv_tag_operation_color));
        tagBackground = createTagBackground(0, resources.getColor(R.color.transparent),
                resources.getDimensionPixelSize(R.dimen.round_corner_radius_2), Color.parseColor("#CCE8554D"));

        BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.cover_default);
        if (bd != null)
            defaultBitmap = bd.getBitmap();
        BitmapDrawable bm = (BitmapDrawable) getResources().getDrawable(R.drawable.book_left_shadow);
        if (bm != null)
            leftShadowBitmap = bm.getBitmap();

        baseShadowBg = getResources().getDrawable(R.drawable.base_shadow_bg);
        shadowLeft = getResources().getDrawable(R.drawable.book_shadow_left);
        shadowTop = getResources().getDrawable(R.drawable.book_shadow_top);
        shadowRight = getResources().getDrawable(R.drawable.book_shadow_right);
        shadowBottom = getResources().getDrawable(R.drawable.book_shadow_bottom);
        listenIcon = getResources().getDrawable(R.drawable.ic_can_listen);
        bgShadow = getResources().getDrawable(R.drawable.bg_book_shadow);
        voiceIcon = getResources().getDrawable(R.drawable.cover_voice);

        bottomLinePaint.setColor(resources.getColor(R.color.color_book_bottom_line));
        bottomShadowPaint.setColor(resources.getColor(R.color.color_book_bottom_shadow));

        fullRect = new Rect();
        contentRect = new Rect();
        centerRect = new RectF();
        rightLineRect = new RectF();
        leftLineRect = new RectF();
        bottomShadowRect = new RectF();
        bottomLineRect = new RectF();
        imageRect = new RectF();
        tagRect = new Rect();
        rankRect = new Rect();
        gradientStartColor = resources.getColor(R.color.item_book_cover_gradient_start_color);
        gradientEndColor = resources.getColor(R.color.item_book_cover_gradient_end_color);
        rankWidth = getResources().getDimensionPixelSize(R.dimen.item_book_horizontal_iv_rank_width);
        rankHeight = getResources().getDimensionPixelSize(R.dimen.item_book_horizontal_iv_rank_height);
        rankRightMargin = getResources().getDimensionPixelSize(R.dimen.item_book_horizontal_iv_rank_right_margin);

        // Clears no paint flags and sets anti-aliasing and bitmap filtering on every draw while
        // this filter is applied to a canvas.
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling goes through FadeAnimation.cancel, which also snaps fadeProgress to 1.
        if (animating && fadeAnimation != null) {
            fadeAnimation.cancel();
        }
    }

    /**
     * Order is the z-order: shadows and background lie beneath, the cover covers the placeholder,
     * the gradient tints the cover, badges and labels sit on top, and the edge lines and listen
     * icon come last.
     */
    @Override
    public void onDraw(Canvas canvas) {
        drawShadows(canvas);
        drawBackground(canvas);
        drawDefaultCover(canvas);
        drawImage(canvas);
        drawGradient(canvas);
        drawRank(canvas);
        drawTag(canvas);
        drawPlaceholder(canvas);
        drawRightLine(canvas);
        drawBottomLine(canvas);
        drawListenIcon(canvas);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = getWidth();
        int height = getHeight();
        layoutContent(width, height);
        if (listenIcon != null && bookCanListen) {
            listenIcon.setBounds(contentRect.left, contentRect.top + LISTEN_ICON_MARGIN,
                    contentRect.left + listenIcon.getIntrinsicWidth(),
                    contentRect.top + LISTEN_ICON_MARGIN + listenIcon.getIntrinsicHeight());
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int height = heightSize;
        // MODE_SHORT recomputes the height even when the parent gave an exact one. In that mode a
        // non-single book gets height equal to width, while single-book mode keeps its ratio.
        if (heightMode != MeasureSpec.EXACTLY || coverMode == MODE_SHORT) {
            if (isSingleBook) {
                height = widthSize * 1240 / 970;
            } else {
                if (showBottomGradient) {
                    height = (widthSize * 4 / 5) * 1240 / (useStandardRatio ? 920 : 860);
                } else {
                    height = widthSize * 1240 / (useStandardRatio ? 920 : 860);
                }
                if (coverMode == MODE_SHORT) {
                    height = widthSize;
                }
            }
        }
        int width =  widthSize;
        // Rounded corners override every case above, so a width of 300 always yields a height of
        // 400.
        if(roundCorners){
            height = widthSize * 4/3;
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Recomputes every derived rectangle from the current flags; only onLayout calls it, so flag
     * setters that merely invalidate see the new geometry after the next layout.
     */
    private void layoutContent(int width, int height) {
        // 允许裁剪时向左右扩展绘制区域
        if (allowClip) {
            // The left edge goes negative, so drawing extends past the view's left bound by
            // leftClip pixels.
            fullRect.set(0 - leftClip, 0, width + rightClip, height);
        } else {
            fullRect.set(0, 0, width, height);
        }
        contentRect.set(fullRect);
        if (showRightLine) {
            // The right line's width is taken out of the content area, and rightLineRect below
            // occupies the rightmost RIGHT_LINE_WIDTH of that reduced area.
            contentRect.right -= RIGHT_LINE_WIDTH;
        }

        if (showBottomGradient) {
            // The band covers the bottom 3/19 of the height; because top is 0, bottom equals
            // height, e.g. 380 gives a band from 320 to 380.
            bottomShadowRect.set(contentRect.left, (contentRect.bottom * 16 / 19), contentRect.right, contentRect.bottom);
        }

        if (showLeftLine) {
            // The left shadow band is a tenth of the content width, e.g. 23 px of 230.
            leftLineRect.set(contentRect.left, contentRect.top, contentRect.left + contentRect.width() / 10, contentRect.bottom);
        }
        if (showRightLine) {
            rightLineRect.set(contentRect.right - RIGHT_LINE_WIDTH, contentRect.top, contentRect.right, contentRect.bottom);
        }
        if (showBottomLine) {
            bottomLineRect.set(contentRect.left, contentRect.bottom - BOTTOM_LINE_HEIGHT, contentRect.right, contentRect.bottom);
        }
        // The placeholder area is centred at 15/23 by 20/31 of content; e.g. 230 by 310 gives 150
        // by 200, from x = 40 to 190 and y = 55 to 255.
        int contentWidth = contentRect.width() * 15 / 23;
        int contentHeight = contentRect.height() * 20 / 31;
        centerRect.set(contentRect.centerX() - contentWidth / 2,
                contentRect.centerY() - contentHeight / 2,
                contentRect.centerX() + contentWidth / 2,
                contentRect.centerY() + contentHeight / 2);
        // Both centre coordinates scale with the width, and the radius reaches the far corner:
        // width 200 and height 300 give centre (60, 55) and radius sqrt(140² + 245²) ≈ 282.
        gradientCenterX = contentRect.width() * 0.3f;
        gradientCenterY = contentRect.width() * 0.275f;
        gradientRadius = (float) Math.sqrt((contentRect.width() - gradientCenterX) * (contentRect.width() - gradientCenterX) + (contentRect.height() - gradientCenterY)
                * (contentRect.height() - gradientCenterY));
        imageRect.set(contentRect);
    }

    /**
     * Layout requests made through this method are dropped. Setters that must re-measure call
     * super.requestLayout() (see setNeedShadowBg, setRadius, setIsSingleBook, setUseStandardRatio),
     * and other calls that come here trigger nothing.
     */
    @Override
    public void requestLayout() {

    }

    /**
     * The shadow drawable is stretched to contentRect grown by shadowPadding on all four sides, so
     * it can extend beyond the view's bounds.
     */
    private void drawBackground(Canvas canvas) {
        if(needShadowBg){
            return;
        }
        if(bgShadow!=null){
            int padding = shadowPadding + 0;
            bgShadow.setBounds(contentRect.left - padding, contentRect.top - padding, contentRect.right + padding, contentRect.bottom + padding);
            bgShadow.draw(canvas);
        }
    }

    /**
     * contentRect is copied from fullRect and only its right edge moves. The left, top and bottom
     * strips therefore have zero size, and the right strip is RIGHT_LINE_WIDTH wide when
     * showRightLine is set.
     */
    private void drawShadows(Canvas canvas) {
        if (roundCorners){
            return;
        }
        shadowLeft.setBounds(fullRect.left, contentRect.top, contentRect.left, contentRect.bottom);
        shadowLeft.draw(canvas);
        shadowTop.setBounds(fullRect.left, fullRect.top, fullRect.right, contentRect.top);
        shadowTop.draw(canvas);

        shadowRight.setBounds(contentRect.right, contentRect.top, fullRect.right, contentRect.bottom);
        shadowRight.draw(canvas);
        shadowBottom.setBounds(fullRect.left, contentRect.bottom, fullRect.right, fullRect.bottom);
        shadowBottom.draw(canvas);

    }

    /**
     * The placeholder is drawn when there is no cover, or during a fade when gradients are on.
     * Alpha is forced to 255 without a cover because setFadeProgress(1) leaves coverPaint fully
     * transparent.
     */
    private void drawDefaultCover(Canvas canvas) {
        if (coverBitmap == null || (defaultBitmap != null && fadeProgress != 1f && showGradient)) {
            if (coverBitmap == null) {
                coverPaint.setAlpha(255);
            }
            if (defaultBitmap != null) {
                canvas.drawBitmap(defaultBitmap, null, centerRect, coverPaint);
            }
        }
    }

    /**
     * Recycled bitmaps are skipped, since drawing one would throw.
     */
    private void drawImage(Canvas canvas) {
        if (coverBitmap != null && !coverBitmap.isRecycled()) {
            if (roundCorners) {
                // The draw filter stays set on this canvas for the rest of the draw pass.
                canvas.setDrawFilter(drawFilter);
                if (imageShader == null) {
                    imageShader = new BitmapShader(coverBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                }
                if (shaderMatrix == null) {
                    shaderMatrix = new Matrix();
                }
                // Scales are independent, so the bitmap is stretched rather than aspect-fitted;
                // e.g. 300 by 400 into 150 by 250 gives scaleX 0.5 and scaleY 0.625.
                float scaleY = contentRect.height() / (float) coverBitmap.getHeight();
                float scaleX = contentRect.width() / (float) coverBitmap.getWidth();
                shaderMatrix.setScale(scaleX, scaleY);
                // preTranslate applies the offset before the scale, so it is multiplied by the
                // scale; with no clipping imageRect starts at 0 and nothing shifts.
                shaderMatrix.preTranslate(imageRect.left, imageRect.top);
                imageShader.setLocalMatrix(shaderMatrix);
                imagePaint.setShader(imageShader);
                canvas.drawRoundRect(imageRect, cornerRadius, cornerRadius, imagePaint);
            } else {
                // The square-cornered cover is stretched to fill contentRect, and the left shadow
                // bitmap is drawn only on this path.
                canvas.drawBitmap(coverBitmap, null, contentRect, imagePaint);
                drawLeftShadow(canvas);
            }
        }
    }

    private void drawPlaceholder(Canvas canvas) {
    }

    private void drawGradient(Canvas canvas) {
        if (roundCorners){
            return;
        }
        // gradientRadius stays 0 until the first layout, which keeps the gradient from being
        // created with a zero radius.
        if (showGradient && gradientRadius > 0) {
            if (radialGradient == null) {
                radialGradient = new RadialGradient(gradientCenterX, gradientCenterY, gradientRadius, gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP);
                gradientPaint.setShader(radialGradient);
            }
            canvas.drawRect(contentRect, gradientPaint);
        }
    }

    /**
     * The badge is pinned to the content's top edge, rankRightMargin in from its right edge, at
     * the fixed rank dimensions.
     */
    private void drawRank(Canvas canvas) {
        if (rankDrawable != null) {
            rankRect.set(contentRect.right - rankRightMargin - rankWidth,
                    contentRect.top,
                    contentRect.right - rankRightMargin,
                    contentRect.top + rankHeight);
            rankDrawable.setBounds(rankRect);
            rankDrawable.draw(canvas);
        }
    }

    /**
     * In tall or short mode with the voice icon enabled, that icon takes the bottom-left slot and
     * the tag text is not drawn at all.
     */
    private void drawTag(Canvas canvas) {
        if ((coverMode == MODE_TALL || coverMode == MODE_SHORT) && showVoice) {
            voiceIcon.setBounds(contentRect.left + TAG_MARGIN,
                    contentRect.bottom - TAG_MARGIN - VOICE_ICON_SIZE,
                    contentRect.left + TAG_MARGIN + VOICE_ICON_SIZE,
                    contentRect.bottom - TAG_MARGIN);
            voiceIcon.draw(canvas);
        } else if (!TextUtils.isEmpty(tagText)) {
            // Tag size is the text's ascent-to-descent height and measured width plus padding on
            // each side, anchored TAG_MARGIN from the content's bottom-left corner.
            int tagHeight = TAG_PADDING_VERTICAL * 2 + (int) (textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent);
            int tagWidth = TAG_PADDING_HORIZONTAL * 2 + (int) textPaint.measureText(tagText);
            tagRect.set(contentRect.left + TAG_MARGIN,
                    contentRect.bottom - TAG_MARGIN - tagHeight,
                    contentRect.left + TAG_MARGIN + tagWidth,
                    contentRect.bottom - TAG_MARGIN);

            // Offsetting the box centre by the midpoint of the font's top and bottom metrics
            // places the baseline so the glyphs sit vertically centred.
            tagTextY = (int) (tagRect.centerY() - ((textPaint.getFontMetrics().top + textPaint.getFontMetrics().bottom) / 2));
            tagTextX = tagRect.centerX() - ((int) textPaint.measureText(tagText)) / 2;
            tagBackground.setBounds(tagRect);
            tagBackground.draw(canvas);
            canvas.drawText(tagText, tagTextX, tagTextY, textPaint);
        }
    }

    /**
     * The right line uses bottomShadowPaint's colour, not bottomLinePaint.
     */
    private void drawRightLine(Canvas canvas) {
        if (showRightLine)
            canvas.drawRect(rightLineRect, bottomShadowPaint);
    }

    private void drawBottomLine(Canvas canvas) {
        if (showBottomLine) {
            canvas.drawRect(bottomLineRect, bottomLinePaint);
        }
    }

    /**
     * A null paint draws the bitmap at full opacity, so this band ignores fadeProgress and the
     * press tint.
     */
    private void drawLeftShadow(Canvas canvas) {
        if (showLeftLine && leftShadowBitmap != null) {
            canvas.drawBitmap(leftShadowBitmap, null, leftLineRect, null);
        }
    }

    /**
     * Example: progress 0.25 gives the placeholder alpha (int)(255*0.75) = 191 and the cover alpha
     * (int)63.75 = 63.
     */
    private void setFadeProgress(float progress) {
        fadeProgress = progress;
        coverPaint.setAlpha((int) (255 * (1.0f - progress)));
        imagePaint.setAlpha((int) (255 * progress));
        invalidate();
    }

    /**
     * Cancelling first snaps any running fade to 1, then a fresh 500 ms eased animation restarts
     * the cross-fade from 0.
     */
    public void startFadeAnimation() {
        cancelFadeAnimation();
        fadeAnimation = new FadeAnimation();
        fadeAnimation.setDuration(ANIMATION_DURATION);
        fadeAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        startAnimation(fadeAnimation);
    }

    public void cancelFadeAnimation() {
        if (fadeAnimation != null) {
            fadeAnimation.cancel();
            fadeAnimation = null;
        }
    }

    /**
     * Progress 0 leaves the placeholder fully opaque and the cover paint transparent until the
     * next setImageBitmap sets it again.
     */
    @Override
    public void reset() {
        coverBitmap = null;
        rankDrawable = null;
        tagText = null;
        clearAnimation();
        setFadeProgress(0f);
    }

    /**
     * Performs no geometric transform; each frame only forwards the eased time to the owning
     * view's fadeProgress.
     */
    public class FadeAnimation extends Animation {

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);

            setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    BookCoverView.setAnimating(BookCoverView.this, true);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    BookCoverView.setAnimating(BookCoverView.this, false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            BookCoverView.applyFadeProgress(BookCoverView.this, interpolatedTime);
        }

        @Override
        public void cancel() {
            super.cancel();
            BookCoverView.applyFadeProgress(BookCoverView.this, 1.0f);
        }
    }

    public static void applyFadeProgress(BookCoverView v, float progress) {
        v.setFadeProgress(progress);
    }

    /**
     * Returns the value it stored, so callers can chain on it.
     */
    public static boolean setAnimating(BookCoverView v, boolean animating) {
        v.animating = animating;
        return animating;
    }
}
