/*
 * Draws the bookshelf pull-down hint: a line of text that fades in and grows as the shelf is
 * pulled, two short rounded bars that tilt into a V, and, during a refresh, a stroked arc that
 * sweeps open and spins. The parent passes the pull distance to setOffset, which moves the view
 * and updates text alpha, text scale and bar tilt. When the offset returns to zero, setOffset
 * plays a short bounce. startRefresh runs one ValueAnimator whose value is split into four timed
 * phases; these phases change shared geometry fields that onDraw reads. Listeners get onStart when
 * the animation starts, one onLocation during the spin, and onEnd after resetDelayed has restored
 * every field.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IntRange;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.util2.StringUtils;

public class PullShelfRefreshView extends View {
    public Paint textPaint;
    public Paint arrowPaint;
    public Paint arcPaint;
    public static final String ellipsis = "...";
    public static final String bookTitleOpen = "《";
    public static final String bookTitleClose = "》";
    public int textColor;
    public int paintColor;// 设置特定样式的颜色值
    /**
     * Tilt in degrees of the two bars, in opposite directions. updateArc sets it from the pull
     * distance up to maxArcAngle, the bounce animator overwrites it, and onDraw also uses it to
     * offset the arc's start angle.
     */
    public float arrowRotation;
    /**
     * Text drawn at the center. onDraw replaces it with its ellipsized form, and resetDelayed sets
     * it back to PULL_HINT.
     */
    public String blankHint;
    public static final String PULL_HINT = "下拉寻找书架相似书";
    public static final String RELEASE_HINT = "松开进入";
    public static final int THRESHOLD_LARGE = 800;
    public static final int BOUNCE_DISTANCE = 7;
    public static final float bounceScaleLarge = 1.3f;//文字最大缩放比例
    public int arrowColor;
    public float arcRadius;// 弧的半径
    /**
     * Sweep of the refresh arc in degrees. At zero the arc is not drawn; phase three grows it to
     * 360 - 2 * maxArcAngle.
     */
    public float arcSweep;
    public int arrowHeight;// 箭头的高度
    public int cornerRadius;// 圆角半径
    /**
     * The refresh phases set these four pixel offsets to shorten the bars. xOffset and arrowOffset
     * move the left bar's left edge right, leftInset moves its right edge left, and
     * rightArrowOffset moves the right bar's right edge left until that bar has no width.
     */
    public float xOffset;
    public float rightArrowOffset;
    public float arrowOffset;
    public float leftInset;
    public RectF leftRect;//箭头
    public RectF arcRect;//弧线
    /**
     * Y of the arc's bounding-box center in view coordinates; onDraw writes it and
     * dispatchLocation reads it.
     */
    public int arcTopY;
    public float maxArcAngle;
    /**
     * onDraw uses this as the diameter of the arc's bounding box, not as a radius.
     */
    public float arcWidth;
    public float arcRotation;//弧线旋转角度
    public static final int TEXT_SIZE = Util.sp2px(APP.getAppContext(), 10.0F);
    public static final int TEXT_MARGIN = Util.dipToPixel2(70);
    public static final int TEXT_BASELINE_OFFSET = Util.dipToPixel2(5);
    public static final int ARC_RADIUS = Util.dipToPixel2(15);// 弧的半径
    public static final int ARROW_HEIGHT = Util.dipToPixel2(4);// 箭头的高度
    public static final int CORNER_RADIUS = Util.dipToPixel(APP.getAppContext(), 1.5F);// 圆角半径
    public static final int ARC_STROKE_WIDTH = Util.dipToPixel2(3);// 弧的粗细
    public static final int ARC_OFFSET = Util.dipToPixel2(12);
    public static final int PHASE_ONE_DURATION = 100;//第一段：右箭头收回
    public static final int PHASE_TWO_DURATION = 100;//第二段：左箭头收缩
    public static final int PHASE_THREE_DURATION = 200;//第三段：弧线展开
    public static final int ROTATE_DURATION = 1300;//弧线旋转时间

    /**
     * Half the overlap between the two bars at the center: the left bar ends at center + arrowGap
     * and the right bar starts at center - arrowGap.
     */
    public float arrowGap;
    /**
     * Resting vertical translation. setOffset adds the pull distance to it, and resetDelayed
     * returns the view to it.
     */
    public float initTranslationY;
    /**
     * Canvas scale applied to the hint text only; it ranges from 1 up to bounceScaleLarge.
     */
    public float scaleValue = 1f;

    public boolean inEditMode; //是否是编辑模式
    public boolean isDisabled; //是否禁用
    /**
     * Limits dispatchLocation to one call per refresh run; resetDelayed clears it.
     */
    public boolean isRotationDone;//是否已回调位置
    public boolean isAnimating;
    /**
     * Chooses between the pull and guide text colors. When true, updateArrow also switches the
     * text between PULL_HINT and RELEASE_HINT.
     */
    public boolean pullEvent;

    /**
     * Vertical pixel shift applied to both bars; the bounce sets it to half the bounce value.
     */
    public int translateY;//箭头竖直方向的偏移

    public ValueAnimator bounceAnimator;
    public ShelfRefreshListener refreshListener;
    public OnShelfRefreshEndListener endListener;

    public int arcCenterX; //弧形中心点坐标
    public int arcCenterY;

    public PullShelfRefreshView(Context context) {
        this(context, null);
    }

    public PullShelfRefreshView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors delegate here, so the paints and geometry exist before the first
     * onDraw.
     */
    public PullShelfRefreshView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    /**
     * 返回当前view是否可以响应事件
     */
    public boolean isActive() {
        return !inEditMode && !isDisabled;
    }

    /**
     * 初始化画笔
     */
    private void initPaints(Context context) {
        // Colors must be resolved first because the paints below copy them.
        updateColorsBySkin();

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(TEXT_SIZE);
        textPaint.setColor(textColor);
        // Text starts invisible; updateArrow raises its alpha as the pull grows.
        textPaint.setAlpha(0);

        arrowPaint = new Paint();
        arrowPaint.setAntiAlias(true);
        arrowPaint.setColor(paintColor);

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(ARC_STROKE_WIDTH);
        arcPaint.setColor(arrowColor);
        setBackgroundColor(context.getResources().getColor(R.color.transparent));

        arcRadius = ARC_RADIUS;
        arrowHeight = ARROW_HEIGHT;
        cornerRadius = CORNER_RADIUS;
        leftRect = new RectF();
        rightArrowOffset = 0;
        xOffset = 0;
        arrowOffset = 0;
        leftInset = 0;
        arcRect = new RectF();
        // Tilt angle at which the arc's gap lines up with the bars. With ARC_OFFSET at 12dp and a
        // 15dp radius, the ratio is about 0.8, which gives about 36.9 degrees.
        maxArcAngle = (float) Math.toDegrees(Math.acos(ARC_OFFSET / arcRadius));
        arcWidth = ARC_OFFSET;
        arcRotation = 0;

        arrowGap = Util.dipToPixel2(3);

        inEditMode = false;
        translateY = 0;
    }

    /**
     * 刷新颜色
     */
    public void refreshColors() {
        // Paint.setColor also sets alpha from the color, so the text alpha is set back to 0
        // afterwards; the text stays hidden until the next setOffset.
        updateColorsBySkin();
        textPaint.setColor(textColor);
        arrowPaint.setColor(paintColor);
        arcPaint.setColor(arrowColor);
        textPaint.setAlpha(0);
        refreshDisplay();
    }

    /**
     * 是否正在动画之中
     */
    public boolean isAnimating() {
        return isAnimating;
    }

    public boolean isPullEvent() {
        return pullEvent;
    }

    /**
     * 根据皮肤更新颜色值
     */
    public void updateColorsBySkin() {
        // Several skin names share one color group, and any unmatched name falls to the default
        // colors. In every group, pullEvent picks the pull text color over the guide text color.
        switch (ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) {
            case "\u539f\u6728\u7b80\u7ea6":
            case "\u7ecf\u5178\u6728\u7eb9":
                textColor = pullEvent ? APP.getResources().getColor(R.color.shelf_pull_text_color_muwen) : APP.getResources().getColor(R.color.shelf_guide_text_color_muwen);
                paintColor = APP.getResources().getColor(R.color.shelf_pull_arrow_color_muwen);
                arrowColor = APP.getResources().getColor(R.color.shelf_pull_arrow_color_muwen);
                break;
            case "\u9752\u84dd":
                textColor = pullEvent ? APP.getResources().getColor(R.color.shelf_pull_text_color_muwen) : APP.getResources().getColor(R.color.shelf_guide_text_color_muwen);
                paintColor = APP.getResources().getColor(R.color.shelf_pull_arrow_color_qinglan);
                arrowColor = APP.getResources().getColor(R.color.shelf_pull_arrow_color_qinglan);
                break;
            case "\u827e\u7eff":
            case "\u7f24\u7eb7\u7c89":
            case "\u9e45\u5375\u7070":
            case "2018\u65b0\u6625":
            case "2019\u65b0\u6625":
                textColor = pullEvent ? APP.getResources().getColor(R.color.shelf_pull_text_color_deep) : APP.getResources().getColor(R.color.shelf_guide_text_color_normal);
                paintColor = APP.getResources().getColor(R.color.shelf_pull_arrow_color_normal);
                arrowColor = APP.getResources().getColor(R.color.shelf_pull_arrow_color_normal);
                break;
            case "\u7ecf\u5178\u767d":
            default:
                textColor = pullEvent ? APP.getResources().getColor(R.color.shelf_pull_text_color_normal) : APP.getResources().getColor(R.color.shelf_guide_text_color_normal);
                paintColor = APP.getResources().getColor(R.color.shelf_pull_arrow_color_normal);
                arrowColor = APP.getResources().getColor(R.color.shelf_pull_arrow_color_normal);
                break;
        }
    }

    /**
     * Only the text paint needs updating, because the bar and arc colors do not depend on
     * pullEvent.
     */
    public void setIsPullEvent(boolean isPullEvent) {
        this.pullEvent = isPullEvent;
        updateColorsBySkin();
        textPaint.setColor(textColor);
    }

    private void dispatchLocation() {
        int[] location = new int[2];
        // Converts the arc center from view coordinates to screen coordinates. The values are
        // meaningful only after onDraw has drawn the arc; before that arcCenterX and arcTopY are
        // 0.
        getLocationOnScreen(location);
        location[0] += arcCenterX;
        //相对屏幕的坐标布局，View中的坐标位置，加上View本身在屏幕中的位置
        location[1] += arcTopY;
        if (refreshListener != null)
            refreshListener.onLocation(location);
    }

    /**
     * 开始下拉刷新动画
     */
    public void startRefresh() {
        startRefreshAnimation();
    }

    /**
     * 标题与书架滚动的百分比
     */
    public void setTranslationByScale(float scale) {
        // Only the upper bound is clamped. For example, scale 0.5 with initTranslationY -100 gives
        // a translation of -50.
        if (scale > 1) {
            scale = 1;
        }
        setTranslationY((initTranslationY * scale));
    }

    /**
     * 更新提示文字的内容、透明度与缩放
     */
    private void updateArrow(float offset) {

        // Progress toward the refresh threshold, capped at 1; a pull of half the threshold gives
        // 0.5.
        float desc = offset * 1.0f / ViewShelfHeadParent.REFRESH_THRESHOLD;
        if (desc > 1)
            desc = 1;
        // During a pull, the text flips to the release hint once the offset reaches the threshold.
        if (pullEvent) {
            if (offset >= ViewShelfHeadParent.REFRESH_THRESHOLD) {
                blankHint = RELEASE_HINT;
            } else {
                blankHint = PULL_HINT;
            }
        } else {
            // Otherwise, text set earlier through setText is kept, with PULL_HINT used only when
            // none exists.
            if (StringUtils.isNullString(blankHint)) {
                blankHint = PULL_HINT;
            }
        }
        // Scales the text color's own alpha by progress; an opaque color at progress 0.5 gives
        // alpha 127.
        textPaint.setAlpha((int) (((textColor >> 24) & 0xFF) * desc));

        // Grows the text from scale 1 to 1.3; at progress 0.5 the scale is 1.15.
        scaleValue = 1 + desc * (bounceScaleLarge - 1);
    }

    /**
     * 根据下拉距离更新箭头旋转角度
     */
    private void updateArc(float offset) {

        // Tilt is measured against MAX_TRANSLATION_Y rather than the refresh threshold, so the
        // bars reach maxArcAngle only at full travel.
        float desc = offset * 1.0f / ViewShelfHeadParent.MAX_TRANSLATION_Y;

        if (desc > 1) {
            desc = 1;
        }
        arrowRotation = desc * maxArcAngle;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {

        // In edit mode or when disabled, only the background is drawn.
        if (inEditMode || isDisabled) {
            super.onDraw(canvas);
            return;
        }
        Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
        int x, y;
        float startX, startY;

        // The canvas is moved to the view center before scaling so the text grows around the
        // center. The start coordinates are then computed in view space and shifted back by -x,
        // -y.
        canvas.save();
        x = getWidth() / 2;
        y = getHeight() / 2;
        canvas.translate(x, y);
        canvas.scale(scaleValue, scaleValue);

        if (!StringUtils.isNullString(blankHint)) {
            // Fits the text within the width minus a 70dp margin on each side, and stores the
            // shortened result back into blankHint.
            blankHint = ellipsizeText(blankHint, getWidth() - TEXT_MARGIN * 2);
            int textLength = (int) textPaint.measureText(blankHint);
            startX = ((getWidth() - textLength) >> 1) - x;
            // Baseline sits at the vertical center, raised by TEXT_BASELINE_OFFSET, and corrected
            // by the font metrics so the glyph box, not the baseline, is centered.
            startY = (getHeight() >> 1) - TEXT_BASELINE_OFFSET - (((fontMetricsInt.bottom - fontMetricsInt.top) >> 1) - fontMetricsInt.bottom) - y;
            canvas.drawText(blankHint, startX, startY, textPaint);
        }
        canvas.restore();

        x = getWidth() >> 1;
        y = getHeight() >> 1;
        // Each bar is arcRadius long and arrowHeight tall, centered vertically. The left bar spans
        // center - arcRadius + arrowGap to center + arrowGap.
        float left = x - arcRadius + arrowGap;
        float top = y - (arrowHeight >> 1);
        float right = left + arcRadius;
        float bottom = top + arrowHeight;

        float arrowLeft = xOffset + left + arrowOffset;
        float arrowRight = right - leftInset;
        // A bar is drawn only while the refresh offsets leave it a positive width.
        if (arrowRight > arrowLeft) {
            canvas.save();
            canvas.translate(0, translateY);
            // The left bar pivots on its left end and the right bar pivots the opposite way on its
            // right end. For a positive arrowRotation, their inner ends drop and the bars form a
            // V.
            canvas.rotate(arrowRotation, left, (arrowHeight >> 1) + top);
            // The float-argument drawRoundRect only exists from API 21; older versions go through
            // a reused RectF.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                canvas.drawRoundRect(arrowLeft, top, arrowRight, bottom, cornerRadius,
                        cornerRadius, arrowPaint);
            } else {
                leftRect.set(arrowLeft, top, arrowRight, bottom);
                canvas.drawRoundRect(leftRect, cornerRadius,
                        cornerRadius, arrowPaint);
            }
            canvas.restore();
        }
        float l = x - arrowGap;
        float r = l + arcRadius;
        float rightArc = r - rightArrowOffset;
        if (rightArc > l) {
            canvas.save();
            canvas.translate(0, translateY);
            canvas.rotate(-arrowRotation, r, (arrowHeight >> 1) + top);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                canvas.drawRoundRect(l, top, rightArc, bottom, cornerRadius,
                        cornerRadius, arrowPaint);
            } else {
                leftRect.set(l, top, rightArc, bottom);
                canvas.drawRoundRect(leftRect, cornerRadius,
                        cornerRadius, arrowPaint);
            }
            canvas.restore();
        }
        if (arcSweep > 0) {
            canvas.save();
            // This local shadows the field and holds arcWidth as the box diameter; this.arcRadius
            // still refers to the field.
            float arcRadius = arcWidth;
            float left1 = (getWidth() >> 1) - (arcRadius / 2);
            // The box center is placed below the view center by sqrt(R² - ARC_OFFSET²), which is
            // 9dp for 15dp and 12dp, plus half the stroke width.
            float top1 = (float) ((getHeight() / 2) + Math.sqrt(
                    (this.arcRadius * this.arcRadius - ARC_OFFSET * ARC_OFFSET))) - (arcRadius / 2) + (ARC_STROKE_WIDTH >> 1);
            float right1 = left1 + arcRadius;
            float bottom1 = top1 + arcRadius;
            arcCenterX = getWidth() / 2;
            // Recorded here so that dispatchLocation can report where the arc is on screen.
            arcTopY = (int) (top1 + (arcRadius / 2));

            canvas.rotate(arcRotation, left1 + (arcRadius / 2), top1
                    + (arcRadius / 2));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The start angle depends on arrowRotation. The sweep of 360 - 2 * maxArcAngle,
                // about 286 degrees, leaves a gap of about 74 degrees.
                canvas.drawArc(left1, top1, right1, bottom1, -(180 - arrowRotation),
                        arcSweep, false, arcPaint);
            } else {
                arcRect.set(left1, top1, right1, bottom1);
                canvas.drawArc(arcRect, -(180 - arrowRotation),
                        arcSweep, false, arcPaint);
            }
            canvas.restore();
        }
    }

    /**
     * 文字超出宽度时截断书名，以省略号结尾
     */
    private String ellipsizeText(String src, int maxWidth) {
        // Only text containing a book-title open bracket before a close bracket is shortened;
        // other text comes back unchanged even when it is too wide.
        if (StringUtils.isNullString(src))
            return src;
        if (textPaint.measureText(src) > maxWidth) {
            try {
                int startIndex = src.indexOf(bookTitleOpen);
                LOG.D("season", "startIndex:" + startIndex);
                int endIndex = src.indexOf(bookTitleClose);
                if (startIndex >= 0 && endIndex >= 0 && startIndex <= endIndex && startIndex <= src.length() && endIndex <= src.length()) {
                    String headStr = src.substring(0, startIndex + 1);
                    String tailStr = src.substring(endIndex);
                    String remainderStr = src.substring(startIndex + 1, endIndex);
                    // Width budget for the characters inside the brackets, after reserving space
                    // for the head, the tail and the ellipsis.
                    float recordLength = maxWidth - textPaint.measureText(headStr) - textPaint.measureText(tailStr) - textPaint.measureText(ellipsis);
                    float currentLength = 0;
                    int cutIndex = 0;
                    // Adds up character widths; cutIndex is the first character that goes over
                    // budget. With a budget of 50 and 20-pixel characters, the sums are 20, 40,
                    // 60, so two characters are kept.
                    for (int i = 0; i < remainderStr.length(); i++) {
                        currentLength += textPaint.measureText(remainderStr.substring(i, i + 1));
                        if (currentLength > recordLength) {
                            cutIndex = i;
                            break;
                        }
                    }
                    remainderStr = remainderStr.substring(0, cutIndex) + ellipsis;
                    return headStr + remainderStr + tailStr;
                }
            } catch (Exception e) {
                Log.e("log", e.getMessage());
            }
        }
        return src;
    }

    public void setDisable(boolean disable) {
        isDisabled = disable;
        refreshDisplay();
    }

    public void setInEditMode(boolean editMode) {
        inEditMode = editMode;
        refreshDisplay();
    }

    /**
     * Also sets the rest position that setOffset and resetDelayed use.
     */
    public void setInitTranslationY(float y) {
        initTranslationY = y;
        setTranslationY(y);
    }

    public void setOffset(float offset, boolean upToHighNest) {
        setTranslationY(initTranslationY + offset);
        updateArrow(offset);
        updateArc(offset);
        // The bounce plays only when the pull returns to zero without upToHighNest.
        if (offset == 0 && !upToHighNest)
            startBounceAnimation();
        refreshDisplay();
    }

    //设置文字
    public void setText(String text) {
        // Null or empty input is ignored, so the current hint stays.
        if (StringUtils.isNullString(text))
            return;
        blankHint = text;
    }

    public void setTextPaintAlpha(@IntRange(from = 0, to = 255) int alpha) {
        if (textPaint != null) {
            textPaint.setAlpha(alpha);
        }
    }

    public void setViewDisable(boolean disable) {
        isDisabled = disable;
        refreshDisplay();
    }

    public void setOnShelfRefreshFinishListener(ShelfRefreshListener l) {
        this.refreshListener = l;
    }

    public void setOnShelfRefreshEndListener(OnShelfRefreshEndListener endListener) {
        this.endListener = endListener;
    }

    /**
     * onStart fires when the refresh animation starts; onLocation receives the arc's screen
     * coordinates once per run.
     */
    public interface ShelfRefreshListener {
        public void onStart();

        public void onLocation(int[] location);
    }

    /**
     * Called after resetDelayed has restored every field.
     */
    public interface OnShelfRefreshEndListener {
        public void onEnd();
    }

    private void refreshDisplay() {
        // invalidate is used on the main thread and postInvalidate from any other thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    //监听手指下拉动作结束，则触发回弹动画
    private void startBounceAnimation() {
        // A bounce that is already running is not restarted.
        if (bounceAnimator != null && bounceAnimator.isRunning())
            return;
        if (bounceAnimator == null) {
            bounceAnimator = new ValueAnimator();
        } else {
            // On reuse, the old listeners are removed so they do not stack up, and the old run is
            // ended before being set up again.
            bounceAnimator.removeAllListeners();
            bounceAnimator.removeAllUpdateListeners();
            bounceAnimator.end();
        }

        // Runs 0 to -7 and back to 0 over 100 ms. At -7 the bars tilt -7 degrees and shift up by
        // -3 pixels, because -3.5 truncates to -3.
        bounceAnimator.setFloatValues(0, -BOUNCE_DISTANCE, 0);
        bounceAnimator.setDuration(PHASE_ONE_DURATION);
        bounceAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        bounceAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                arrowRotation = (float) animation.getAnimatedValue();
                translateY = (int) (arrowRotation / 2);
                refreshDisplay();
            }
        });
        bounceAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                isAnimating = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                isAnimating = true;
            }
        });
        bounceAnimator.start();
    }

    //松开刷新，开始下拉刷新动画
    private void startRefreshAnimation() {
        // The value runs from 0 to 1700, the same as the total duration, and each branch reads it
        // as a position on the phase timeline.
        ValueAnimator refreshAnimator = ValueAnimator.ofInt(0,
                PHASE_ONE_DURATION + PHASE_TWO_DURATION + PHASE_THREE_DURATION + ROTATE_DURATION);
        refreshAnimator.setDuration(PHASE_ONE_DURATION + PHASE_TWO_DURATION + PHASE_THREE_DURATION + ROTATE_DURATION);
        refreshAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentPlayTime = (int) animation.getAnimatedValue();
                // Phase one shrinks the right bar until it is gone. It also moves the left bar's
                // left edge right by up to (R - stroke) / 4, which is 3dp for 15dp and 3dp.
                if (currentPlayTime <= PHASE_ONE_DURATION) {
                    float playRatio = currentPlayTime * 1f / PHASE_ONE_DURATION;
                    rightArrowOffset = playRatio * arcRadius;//右箭头收回
                    xOffset = ((arcRadius - ARC_STROKE_WIDTH) * playRatio / 4);//左箭头左端右移
                } else if (currentPlayTime <= PHASE_ONE_DURATION + PHASE_TWO_DURATION) {
                    rightArrowOffset = 1f * arcRadius;
                    xOffset = (arcRadius - ARC_STROKE_WIDTH) * 1f / 4;
                    float transRatio = (currentPlayTime - PHASE_ONE_DURATION) * 1f / PHASE_TWO_DURATION;
                    arrowOffset = (arcRadius - ARC_STROKE_WIDTH) * transRatio / 2;
                    leftInset = (arcRadius - ARC_STROKE_WIDTH) * transRatio / 4;
                } else if (currentPlayTime <= PHASE_ONE_DURATION + PHASE_TWO_DURATION + PHASE_THREE_DURATION) {
                    arrowOffset = (arcRadius - ARC_STROKE_WIDTH) * 1f / 2;
                    leftInset = (arcRadius - ARC_STROKE_WIDTH) * 1f / 4;
                    // Adding the stroke width removes that last 3dp, so the left bar disappears
                    // while the arc opens.
                    arrowOffset += ARC_STROKE_WIDTH;
                    float playRatio2 = (currentPlayTime - PHASE_ONE_DURATION - PHASE_TWO_DURATION) * 1f / PHASE_THREE_DURATION;
                    arcSweep = (360f - maxArcAngle * 2) * playRatio2;
                } else {
                    float playRatio3 = (currentPlayTime - PHASE_ONE_DURATION - PHASE_TWO_DURATION - PHASE_THREE_DURATION) * 1f / ROTATE_DURATION;
                    // Turns four times over the rotation phase, with the angle wrapped to 0-359.
                    arcRotation = playRatio3 * 4 * 360 % 360;//圆弧旋转四圈
                    // The location is sent once, the first time the value passes 1200.
                    if (currentPlayTime > 1200 && !isRotationDone) {
                        //旋转过程中只回调一次位置
                        dispatchLocation();
                        isRotationDone = true;
                    }
                }
                refreshDisplay();
            }
        });
        refreshAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                isAnimating = false;
                resetDelayed();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isAnimating = false;
                resetDelayed();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                isAnimating = true;
                if (refreshListener != null) {
                    refreshListener.onStart();
                }
            }
        });
        refreshAnimator.start();

    }

    //回调，恢复数据
    private void resetDelayed() {
        // When the view has no handler, nothing is reset and onEnd is never called.
        Handler handler = getHandler();
        if (handler == null)
            return;
        // Posted with zero delay, so it runs on the handler's queue after the current animator
        // callback returns.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                arrowRotation = 0;
                rightArrowOffset = 0;
                xOffset = 0;
                arrowOffset = 0;
                leftInset = 0;
                arcSweep = 0;
                arcRect.setEmpty();
                arcRotation = 0;
                isAnimating = false;
                textPaint.setAlpha(0);
                blankHint = PULL_HINT;
                scaleValue = 1;
                setTranslationY(initTranslationY);
                translateY = 0;
                pullEvent = false;
                arcCenterX = 0;
                arcTopY = 0;
                isRotationDone = false;
                refreshDisplay();
                if (endListener != null)
                    endListener.onEnd();
            }
        }, 0);//0秒后，回调onEnd()
    }
}
