/*
 * Draws a single list row by hand on a Canvas: an optional left icon, a title, right-aligned
 * secondary text, an optional NEW badge or red dot, a right arrow, and an optional on/off switch.
 * onDraw calls the draw helpers in a fixed order, and later helpers place themselves using
 * measurements that earlier ones leave in shared fields such as newBounds. The public setters
 * change fields and paints and then call invalidate, so the next pass redraws. Clicks go to the
 * registered OnItemListener, theme changes recolor the paints through ThemeManager, and
 * SwitchAnimation moves the switch thumb by updating switchProgress from 0 to 1 or back.
 */
package com.torbedor.iReader.ui.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.ColorInt;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;

/**
 * @description 通用列表项控件
 */
public class ItemLineView extends View implements View.OnClickListener, OnThemeChangedListener {

    /**
     * Paints are built once in initAttributes, and setters or theme changes only adjust them.
     * Badge, red-dot and switch paints stay null until the first draw that needs them.
     */
    public Paint titlePaint;
    public Paint descPaint;
    public Paint badgePaint;
    public Paint redPointPaint;

    public String title;
    public String rightText;
    public Drawable iconDrawable;// 图标
    public Drawable arrowDrawable; // 箭头
    public Drawable badgeDrawable;
    /**
     * Scratch rectangles that Paint.getTextBounds refills on every draw. newBounds also carries
     * the NEW width from drawNewBadge over to drawRightText.
     */
    public Rect titleBounds;   // title矩形区域
    public Rect rightTextBounds;
    public Rect newBounds;     // newBadge矩形区域
    public int titleSize;  // 标题文字大小
    public int titleColor; // 标题文字颜色
    public int descSize;   // 描述文字大小
    public int descColor;  // 描述文字颜色
    public int arrowHeight;

    /**
     * Red-dot radius and badge height are set lazily by initRedPoint and initNewBadge, so they are
     * 0 until the first draw that shows them.
     */
    public int redPointRadius; // 红点半径
    public int arrowMargin;
    public int badgeHeight;    // 提示标签高度
    public int iconSize;//Icon 大小

    public boolean showNewBadge = false;   // 提示标签开关
    public boolean showSwitch = false; // 是否显示ItemLineView的开关按钮
    public Paint switchPaint;  // 开关画笔
    public GradientDrawable switchDrawable; // 开关
//开关宽度, 按钮圆点大小; 开关开启圆在右侧，关闭在左侧
    public int switchWidth, switchThumbSize;
    public boolean checked = false;    // 开关是否被打开
    /**
     * Switch state from 0 (thumb fully left, off) to 1 (thumb fully right, on). Values in between
     * occur only while SwitchAnimation runs.
     */
    public float switchProgress = 0; //开关动画进度

    /**
     * Optional click target. When it is null, clicks are ignored.
     */
    public OnItemListener onItemListener;
    public boolean showRedPoint= false;

    public ItemLineView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public ItemLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ItemLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    @TargetApi(21)
    public ItemLineView(Context context, AttributeSet attrs, int defStyleAttr,
                        int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // With XML attributes the styleable indices are read directly: 0 title, 1 rightText, 2
        // desc color, 3 desc size, 4 icon, 5 arrow, 6 title color, 7 title size. Missing entries
        // fall back to 16sp and 12sp sizes and the common primary and secondary text colors.
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs,
                    com.vellelor.iReaderFree.R.styleable.ItemLineView);
            arrowDrawable = ta.getDrawable(5);
            iconDrawable = ta.getDrawable(4);
            titleColor = ta.getColor(6, getResources().getColor(R.color.color_common_text_primary));
            descColor = ta.getColor(2, getResources().getColor(R.color.color_common_text_secondary));
            titleSize = (int) ta.getDimension(7, Util.spToPixel(getContext(), 16));
            descSize = (int) ta.getDimension(3, Util.spToPixel(getContext(), 12));
            title = ta.getString(0);
            rightText = ta.getString(1);
            ta.recycle();
        } else { // 没有自定义属性， 则设置属性默认值
            titleColor = getResources().getColor(R.color.color_common_text_primary);
            // Code-created views use a theme desc color resource here, not the secondary text
            // color that the XML path falls back to.
            descColor = getResources().getColor(R.color.theme_mefragment_item_text_desc_color);
            titleSize = Util.spToPixel(getContext(), 16);
            descSize = Util.spToPixel(getContext(), 12);
        }
        titlePaint = new Paint();
        titlePaint.setAntiAlias(true);
        titlePaint.setTextSize(titleSize);
        titlePaint.setColor(titleColor);

        titlePaint.setTextAlign(Paint.Align.LEFT);

        descPaint = new Paint();
        descPaint.setAntiAlias(true);
        descPaint.setTextSize(descSize);
        descPaint.setColor(descColor);
        // Right alignment makes the x passed to drawText in drawRightText the right edge of the
        // text, so the text grows leftward.
        descPaint.setTextAlign(Paint.Align.RIGHT);

        // Fixed sizes in pixels for the current density. At density 2, the icon is 34px, the arrow
        // is 20px tall and 12px wide, the switch track is 76px, and the thumb is 40px.
        iconSize = Util.dipToPixel(getContext(),17);
        arrowHeight = Util.dipToPixel(getContext(),10);
        arrowMargin = Util.dipToPixel(getContext(),6);
        switchWidth = Util.dipToPixel(getContext(),38);
        switchThumbSize = Util.dipToPixel(getContext(),20);

        titleBounds = new Rect();
        rightTextBounds = new Rect();
        newBounds = new Rect();

        // The view registers itself as its own click listener, so taps reach onClick and are
        // forwarded to onItemListener.
        setOnClickListener(this);
    }

    /**
     * 绘制图标
     */
    private void drawIcon(Canvas canvas) {
        // The icon is centered vertically. With a height of 100 and iconSize 34, its bounds run
        // from top 33 to bottom 67.
        if (iconDrawable != null) {
            iconDrawable.setBounds(getPaddingLeft(), (getHeight() - iconSize) / 2,
                    getPaddingLeft() + iconSize, (getHeight() + iconSize) / 2);
            iconDrawable.draw(canvas);

            titleBounds.left = getPaddingLeft() + iconSize
                    + getIconSpacing();
        } else {
            titleBounds.left = getPaddingLeft();
        }
    }

    private int getIconSpacing() {
        // A 10dp gap follows the icon only when an icon exists. getTextSpacing reuses this value.
        return iconDrawable == null ? 0 :
                Util.dipToPixel(getContext(), 10);
    }

    /**
     * 绘制标题
     */
    private void drawTitle(Canvas canvas) {
        // getTextBounds overwrites titleBounds with the glyph box measured from the text origin,
        // so its left is only the glyph's bearing. The shift below then moves it past the left
        // padding, the icon width and the icon gap before drawing.
        if (!TextUtils.isEmpty(title)) {
            titlePaint.getTextBounds(title, 0, title.length(), titleBounds);
            titleBounds.left += getPaddingLeft() + getIconWidth()
                    + getIconSpacing();
            int y = UiUtil.getVerticalBaseLineY(this, titlePaint);
            canvas.drawText(title, titleBounds.left, y, titlePaint);
        }
    }

    /**
     * 绘制rightText
     */
    private void drawRightText(Canvas canvas) {
        // Empty or null text draws nothing. That is how setChecked keeps this text away from the
        // switch.
        if (!TextUtils.isEmpty(rightText)) {
            descPaint.getTextBounds(rightText, 0, rightText.length(), rightTextBounds);
            rightTextBounds.left += getPaddingLeft() + getIconWidth()
                    + getIconSpacing() + getTextSpacing();
            // The right edge is found by stepping left past padding, arrow, arrow gap, NEW badge
            // and badge gap. With width 1080, paddingRight 30, arrow 12+20 and a 40px badge plus a
            // 20px gap: 1080-30-12-20-40-20 = 958. This relies on drawNewBadge having filled
            // newBounds earlier in the same onDraw.
            int x = getMeasuredWidth() - getPaddingRight() - getArrowSpace()
                    - getArrowSpacing() - getNewTextWidth() - getNewBadgeSpacing();
            int y = UiUtil.getVerticalBaseLineY(this, descPaint);
            canvas.drawText(rightText, x, y, descPaint);
        }
    }

    private int getTextSpacing() {
        return getIconSpacing();
    }

    /**
     * 绘制箭头
     */
    private void drawArrow(Canvas canvas) {
        // The arrow box is arrowMargin wide and arrowHeight tall, pinned to the right padding and
        // centered vertically.
        if (arrowDrawable != null) {
            arrowDrawable.setBounds(getMeasuredWidth() - getPaddingRight()
                    - arrowMargin,
                    (getHeight() - arrowHeight) / 2, getMeasuredWidth()
                            - getPaddingRight(), (getHeight() + arrowHeight) / 2);
            arrowDrawable.draw(canvas);
        }
    }

    private int getArrowSpacing() {
        // A 10dp gap separates the arrow from the badges and text, and only when an arrow exists.
        return arrowDrawable == null ? 0 :
                Util.dipToPixel(getContext(), 10);
    }

    /**
     * 绘制开关
     */
    private void drawSwitch(Canvas canvas) {
        // The switch is a horizontal line the width of the track, with a thumb drawable on top.
        // Any error while drawing is logged, not thrown, so the rest of the row still draws.
        if (showSwitch) {
            try {
                initSwitchDrawable();
                int switchLeft = getMeasuredWidth() - getPaddingRight() - switchWidth;
                canvas.drawLine(switchLeft, getMeasuredHeight() / 2, switchLeft
                        + switchWidth, getMeasuredHeight() / 2, switchPaint);
                // The thumb slides across the track width minus the thumb size, and the result is
                // truncated to int. With switchWidth 76, switchThumbSize 40 and progress 0.5, it
                // moves 18px right.
                switchLeft += (switchWidth - switchThumbSize) * switchProgress;
                switchDrawable.setBounds(switchLeft, (getMeasuredHeight() - switchThumbSize) / 2,
                        switchLeft + switchThumbSize, (getMeasuredHeight() + switchThumbSize) / 2);
                switchDrawable.draw(canvas);
            } catch (Throwable e) {
                LOG.E("ItemLineView", "drawSwitchButton", e);
            }
        }
    }

    /**
     * 初始化Switch
     */
    private void initSwitchDrawable() {
        // The line paint is created once. Drawable and color are swapped only at exactly 0 or 1,
        // so in-between frames keep whichever state was set last.
        if (switchPaint == null) {
            int switchStroke = Util.dipToPixel(getContext(), 1.5f);
            switchPaint = new Paint();
            switchPaint.setAntiAlias(true);
            switchPaint.setStrokeWidth(switchStroke);
        }
        if (switchProgress == 0) {
            switchDrawable = (GradientDrawable) getResources().getDrawable(
                    R.drawable.item_line_view_unswitched_shape);
            switchPaint.setColor(getResources().getColor(R.color.color_common_text_tertiary));
        } else if (switchProgress == 1) {
            // The "on" look comes from ThemeManager and gets a 1.5dp stroke in the theme red,
            // matching the line color.
            switchDrawable = (GradientDrawable) ThemeManager.getInstance()
                    .getDrawable(R.drawable.item_line_view_switched_shape);
            int switchStrokeColor = ThemeManager.getInstance().getColor(R.color.theme_red_font_color);
            switchPaint.setColor(switchStrokeColor);
            switchDrawable.setStroke(Util.dipToPixel(getContext(), 1.5f), switchStrokeColor);
        }
    }

    /**
     * 绘制newBadge
     */
    private void drawNewBadge(Canvas canvas) {
        // The badge width is the width of "NEW" measured with descPaint, so it follows descSize.
        // Its right edge sits just left of the arrow and arrow gap.
        if (showNewBadge) {
            initNewBadge();
            descPaint.getTextBounds("NEW", 0, 3, newBounds);
            int newBadgeStart = getMeasuredWidth() - getPaddingRight()
                    - getArrowSpace() - getArrowSpacing() - newBounds.width();
			badgeDrawable.setBounds(newBadgeStart, (getHeight() - badgeHeight) / 2 , getMeasuredWidth() - getPaddingRight()
						- getArrowSpace() - getArrowSpacing(), (getMeasuredHeight() + badgeHeight) / 2);
            badgeDrawable.draw(canvas);

            int y = UiUtil.getVerticalBaseLineY(this, badgePaint);
            // badgePaint is center-aligned, so using the midpoint of the badge's left and right
            // edges as x centers "NEW" inside it.
            canvas.drawText("NEW", (newBadgeStart + getMeasuredWidth()
                            - getPaddingRight() - getArrowSpace() - getArrowSpacing()) / 2,
                            y, badgePaint);
        }
    }

    private void initNewBadge() {
        // A null badgePaint marks the first use. The paint, drawable and height are all created
        // together in that one pass.
        if (badgePaint == null) {
            badgePaint = new Paint();
            badgePaint.setAntiAlias(true);
            badgePaint.setColor(getResources().getColor(R.color.white));
            badgePaint.setTextSize(Util.spToPixel(getContext(), 6));
            badgePaint.setTextAlign(Paint.Align.CENTER);
            badgeDrawable = getResources().getDrawable(R.drawable.bg_shape_red);
            badgeHeight = Util.dipToPixel(getContext(),10);
        }
    }

    private int getNewBadgeSpacing() {
        // A 10dp gap between the badge and the right text is added only while the badge is shown.
        return showNewBadge ? Util.dipToPixel(getContext(), 10) : 0;
    }

    /**
     * 绘制红点
     */
    private void drawRedPoint(Canvas canvas) {
        // The dot's center sits at the same right edge that the NEW badge uses, just left of the
        // arrow and its gap.
        if (showRedPoint) {
            initRedPoint();
            canvas.drawCircle(getMeasuredWidth() - getPaddingRight()
                            - getArrowSpacing() - getArrowSpace(),
                    getMeasuredHeight() / 2, redPointRadius, redPointPaint);
        }
    }

    private void initRedPoint() {
        // Lazily builds the accent-colored paint and a 3.5dp radius on the first draw that shows
        // the dot.
        if (redPointPaint == null) {
            redPointPaint = new Paint();
            redPointPaint.setAntiAlias(true);
            redPointPaint.setColor(ThemeManager.getInstance().getColor(R.color.color_common_text_accent));
            redPointRadius = Util.dipToPixel(getContext(), 3.5f);
        }
    }

    // 按显示条件计算的尺寸
    private int getIconWidth() {
        // These helpers return 0 for any element that is absent, so the layout math in the draw
        // helpers needs no separate branches.
        return iconDrawable == null ? 0 : iconSize;
    }

    private int getNewTextWidth() {
        // Reads newBounds as left by the most recent drawNewBadge call.
        return !showNewBadge ? 0 : newBounds.width();
    }

    private int getArrowSpace() {
        return arrowDrawable == null ? 0 : arrowMargin;
    }

    /**
     * Order matters: drawNewBadge must run before drawRightText so the NEW width is measured for
     * this frame. The right text is painted last, on top of everything else.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawIcon(canvas);
        drawArrow(canvas);
        drawSwitch(canvas);
        drawTitle(canvas);
        drawRedPoint(canvas);
        drawNewBadge(canvas);
        drawRightText(canvas);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // getter/setter***************************************************************/

    public void setArrowDrawable(Drawable arrowDrawable) {
        this.arrowDrawable = arrowDrawable;
        invalidate();
    }

	/**
     * 隐藏位于箭头左侧的标识
     */
    public void hideBadges() {
        showNewBadge = false;
        showRedPoint = false;
        invalidate();
    }

    /**
     * 设置ItemLineView开关按钮是否打开
     */
    public void setChecked(boolean checked, boolean animation) {
        // Turning the switch on also clears the right text, so only the switch occupies the right
        // side. Without animation, progress jumps straight to 0 or 1.
        rightText = "";
        showSwitch = true;
        this.checked = checked;
        if (animation) {
            startAnimation(new SwitchAnimation());
        } else {
            switchProgress = checked ? 1.0f : 0.0f;
            invalidate();
        }
    }

    /**
     * 设置ItemLineView描述字符颜色
     */
    public void setDescColor(@ColorInt int descColor) {
        this.descColor = descColor;
        descPaint.setColor(descColor);
        invalidate();
    }

    /**
     * 设置ItemLineView描述字符大小
     */
    public void setDescSize(int descSize) {
        this.descSize = descSize;
        descPaint.setTextSize(descSize);
        invalidate();
    }

    /**
     * 设置ItemLineView图标Drawable
     */
    public void setIconDrawable(Drawable drawable) {
        this.iconDrawable = drawable;
        invalidate();
    }

    public void setNewRedPointVisibility(boolean visibility) {
        this.showNewBadge = visibility;
        invalidate();
    }

    public void setOnItemListener(OnItemListener onItemListener) {
        this.onItemListener = onItemListener;
    }

    /** Hides the red dot and the NEW badge. */
    public void hideRedPoint() {
        hideBadges();
    }

    /** Hides the red dot, as once its news has been seen. */
    public void clearRedPoint() {
        setRedPoint(false);
    }

    public void setRedPoint(boolean visibility) {
        this.showRedPoint = visibility;
        invalidate();
    }

    /**
     * 设置ItemLineView右侧描述信息
     */
    public void setRightText(String rightText) {
        this.rightText = rightText;
        invalidate();
    }

    /**
     * 设置ItemLineView标题颜色
     */
    public void setTextColor(@ColorInt int titleColor) {
        this.titleColor = titleColor;
        titlePaint.setColor(titleColor);
        invalidate();
    }

    /**
     * 设置ItemLineView标题大小
     */
    public void setTextSize(int titleSize) {
        this.titleSize = titleSize;
        titlePaint.setTextSize(titleSize);
        invalidate();
    }

    /**
     * 设置ItemLineView标题字符
     */
    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    /**
     * ItemLineView点击事件监听器
     */
    public interface OnItemListener {

        void onClick(View v);

        void onSwitchChanged(View v, boolean checked);

    }

    @Override
    public void onClick(View v) {
        if (onItemListener != null) {
            onItemListener.onClick(this);
        }
    }

    /**
     * The switch paint is recolored only once the switch has been drawn, and only at its end
     * states. The title and desc paints take the theme's colors, and the next draw picks them up.
     */
    @Override
    public void onThemeChanged(boolean daytime) {
        int switchStrokeColor = ThemeManager.getInstance().getColor(R.color.theme_red_font_color);
        GradientDrawable gd = (GradientDrawable) getResources().getDrawable(
                R.drawable.item_line_view_switched_shape);
        gd.setStroke(Util.dipToPixel(getContext(), 1.5f), switchStrokeColor);
        if (switchPaint != null && switchDrawable != null) {
            if (switchProgress == 0) {
                switchPaint.setColor(getResources().getColor(R.color.color_common_text_tertiary));
            } else if (switchProgress == 1) {
                switchPaint.setColor(switchStrokeColor);
            }
        }
        descPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_mefragment_item_text_desc_color));
        titlePaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_mefragment_item_text_color));
        invalidate();
    }

    /**
     * Runs for 150ms. Fill-after keeps the final state once the animation ends.
     */
    public class SwitchAnimation extends Animation {
        public SwitchAnimation() {
            setDuration(150);
            setFillAfter(true);
        }

        @Override
        public void initialize(int width, int height, int parentWidth,
                               int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // progress follows interpolatedTime when turning on and its complement when turning
            // off. When turning off at 0.3, progress is 0.7.
            if (checked) {
                switchProgress = interpolatedTime;
            } else {
                switchProgress = 1 - interpolatedTime;
            }
            if (switchPaint == null) {
                initSwitchDrawable();
            }
            // Drawables and colors switch only at the exact end values, mirroring
            // initSwitchDrawable. invalidate then redraws the thumb at its new offset.
            if (switchProgress == 0) {
                switchPaint.setColor(getResources().getColor(R.color.color_common_text_tertiary));
                switchDrawable = (GradientDrawable) getResources().getDrawable(
                        R.drawable.item_line_view_unswitched_shape);
            } else if (switchProgress == 1) {
                switchDrawable = (GradientDrawable) ThemeManager.getInstance().getDrawable(R.drawable.item_line_view_switched_shape);
                int switchStrokeColor = ThemeManager.getInstance().getColor(R.color.theme_red_font_color);
                switchPaint.setColor(switchStrokeColor);
                switchDrawable.setStroke(Util.dipToPixel(getContext(), 1.5f), switchStrokeColor);
            }
            invalidate();
        }
    }
}
