/*
 * Draws one bottom-navigation tab by hand: a themed icon centred above a text label, plus an
 * optional red dot, a rounded sign-in badge for tab type 5, and a once-a-day welfare mark.
 * Colours, icon size and the animate-on-select flag come from ThemeManager, first in init and
 * again in onThemeChanged, which rebuilds the icons through setTopIconResId. When a liveDrawable
 * is attached, onDraw and onMeasure hand drawing and sizing to it. setSelected starts
 * SelectAnimation, whose frames write animProgress and pass it on to the liveDrawable.
 * setTopIconResId and setBottomText must both run before the first normal draw.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.util.TimeUtils;

import app.ui.anim.AnimatedIndicatorView;
import app.ui.anim.IconAvatarView;
import app.ui.anim.RedPointItem;
import zalverel.live.TabLiveView;

public class MainTabItemView extends View implements OnThemeChangedListener, RedPointItem, TabLiveView {

    public static final String WELFARE_MARK_KEY = "tab_welfare_mark";
    /**
     * Static, so it is computed once for all tabs; init uses it as the corner radius of the
     * sign-in badge.
     */
    public static final int dip7 = Util.dipToPixel2(7);
    public final int dip1 = Util.dipToPixel(getContext(), 1);
    public final int dip2 = Util.dipToPixel(getContext(), 2);
    public final int dip3 = Util.dipToPixel(getContext(), 3);
    public final int dip4 = Util.dipToPixel(getContext(), 4);
    public final int dip5 = Util.dipToPixel(getContext(), 5);
    public final int dip8 = Util.dipToPixel(getContext(), 8);
    public final int dip10Point6 = Util.dipToPixel(getContext(), 10.6f);
    public final int dip3Point5 = Util.dipToPixel(getContext(), 3.5f);
    public final int dip6Point2 = Util.dipToPixel(getContext(), 6.2f);
    public final int dip10 = Util.dipToPixel(getContext(), 10);
    public final int dip0Point8 = Util.dipToPixel(getContext(), 0.8f);
    public final int dip6Point5 = Util.dipToPixel(getContext(), 6.5f);
    public final int dip8Point7 = Util.dipToPixel(getContext(), 8.7f);

    /**
     * Set by setRedPointShow and reported by isRedPointDrawn; onDraw draws the dot or badge only
     * while this is true.
     */
    public boolean redPointShown;

    /**
     * onDraw, setSelected, setTopIconResId, layoutBadge and drawWelfareMark branch on the values
     * 0, 2, 3, 5 and 7.
     */
    public int tabType;            // 按钮类型

    /**
     * 底部文字
     */
    public String bottomText;

    /**
     * 文字画笔
     */
    public Paint bottomTextPaint = new Paint();

    /**
     * 红点画笔
     */
    public Paint redPointPaint = new Paint();

    /**
     * 默认/选中 Icon
     */
    public Drawable[] iconDrawables = new Drawable[2];
    /**
     * Kept so that onThemeChanged can resolve the same ids again against the new theme; 0 means
     * icons were never set.
     */
    public int normalIconResId;
    public int selectedIconResId;
    /**
     * 画文字的范围
     */
    public Rect textBounds = new Rect();
    /**
     * 画图片的范围
     */
    public Rect iconBounds = new Rect();
    /**
     * 画徽章(签到图标)的范围
     */
    public final Rect badgeBounds = new Rect();
    /**
     * 默认/选中 状态画笔颜色
     */
    public int[] colors = new int[2];

    public Rect tempBounds = new Rect();

    public Rect unusedBounds = new Rect();
    /**
     * 图标大小
     */
    public int iconSize;

    public boolean selected;

    /**
     * Runs from 0 to 1 while SelectAnimation plays and is reset to 0 on deselect.
     */
    public float animProgress = 0;

    public Paint bgPaint;
    public Drawable unusedDrawable;
    public Drawable spareDrawable;

    public SelectAnimation selectAnimation;
    /**
     * How far the welfare mark's left edge sits to the left of the icon's right edge.
     */
    public int welfareMarkOffset = Util.dipToPixel(getContext(), 6);
    /**
     * Eight values, x/y pairs for the top-left, top-right, bottom-right and bottom-left corners;
     * the last pair is 0, so the badge has a square bottom-left corner next to the icon.
     */
    public float[] cornerRadii;
    public RectF badgeRect;
    public Path badgePath;
    public Paint textPaint;
    public boolean tabDefAnim = true;

    public boolean freeMode = true;
    public int dip11 = Util.dipToPixel(getContext(), 11);
    public int dip14 = Util.dipToPixel(getContext(), 14);
    public int dip2Point7 = Util.dipToPixel(getContext(), 2.7f);
    public int dip3Point7 = Util.dipToPixel(getContext(), 3.7f);
    public int dip4Point3 = Util.dipToPixel(getContext(), 4.3f);
    public int dip4Point7 = Util.dipToPixel(getContext(), 4.7f);
    public int dip5Point7 = Util.dipToPixel(getContext(), 5.7f);
    /**
     * A value of 1 turns off the sign-in badge for type 5 (a plain dot is drawn instead) and makes
     * isRedPointShow return true.
     */
    public int redPointType;

    /**
     * When non-null, this replaces the icon-and-text drawing completely and receives size and
     * animation progress.
     */
    public AnimatedIndicatorView liveDrawable;

    private void refreshTheme() {
    }

    public MainTabItemView(Context context, int tabType) {
        super(context);
        // Assigned before init because init decides on tabType whether to allocate the badge
        // objects.
        this.tabType = tabType;
        init();
    }

    private void drawOverlay(Canvas canvas) {

    }

    private void init() {
        setClickable(true);

        colors[0] = ThemeManager.getInstance().getColor(R.color.bottom_tab_color);
        // The selected colour depends on whether the theme is flagged as wood.
        colors[1] = ThemeManager.getInstance().getColor(ThemeManager.getInstance().getBoolean(R.bool.is_wood) ? R.color.theme_color_tab_select : R.color.theme_color_font);

        bottomTextPaint.setTextSize(Util.dipToPixel2(getContext(), 11));
        bottomTextPaint.setAntiAlias(true);
        Resources resources = getResources();
        int redPointColor = resources.getColor(R.color.barcode_light_on_color);
        redPointPaint.setColor(redPointColor);
        redPointPaint.setAntiAlias(true);

        iconSize = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shelf_tab_size);

        bgPaint = new Paint();
        bgPaint.setColor(colors[0]);

        tabDefAnim = ThemeManager.getInstance().getBoolean(R.bool.shelf_tab_is_anim);

        refreshTheme();

        // At construction redPointType still holds its default 0, so this allocates the badge
        // path, rect, radii and label paint for every type-5 tab.
        if (tabType == 5 && redPointType != 1) {
            badgeRect = new RectF();
            badgePath = new Path();
            cornerRadii = new float[8];
            cornerRadii[0] = dip7;
            cornerRadii[1] = dip7;
            cornerRadii[2] = dip7;
            cornerRadii[3] = dip7;
            cornerRadii[4] = dip7;
            cornerRadii[5] = dip7;
            cornerRadii[6] = 0;
            cornerRadii[7] = 0;
            initTextPaint();
        }

    }

    private void initTextPaint() {
        // The label is 9dp white text; it is aligned to the centre so drawSignBadge can pass
        // badgeRect.centerX() as x.
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(Util.dipToPixel4(9.0f));
        textPaint.setColor(Color.parseColor("#FFFFFFFF"));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getNormalIconResId() {
        return normalIconResId;
    }

    public int getSelectedIconResId() {
        return selectedIconResId;
    }

    /**
     * Text is measured before the icon is placed because the icon's vertical position depends on
     * the text height.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (liveDrawable != null) {
            liveDrawable.onDraw(canvas);
            liveDrawable.drawLabel(canvas);
            liveDrawable.drawDot(canvas);
            return;
        }

        // iconDrawables always has length 2, so the check that matters is a null bottomText, which
        // skips all drawing.
        if (iconDrawables.length == 0 || bottomText == null) {
            return;
        }

        if (freeMode) {
            int currentType = tabType;
        }

        int currentTextColor = colors[selected ? 1 : 0];

        Drawable iconDrawable = iconDrawables[selected ? 1 : 0];

        bottomTextPaint.getTextBounds(bottomText, 0, bottomText.length(), textBounds);

        iconBounds.left = (getWidth() - iconSize) / 2;
        // Centres the icon and text stack, with dip3 between them; e.g. height 56, iconSize 24,
        // text height 10, dip3 3 gives top (56-24-10-3)/2 = 9 and bottom 33.
        iconBounds.top = (getHeight() - iconSize - textBounds.height() - dip3) / 2;
        iconBounds.right = (getWidth() - iconSize) / 2 + iconSize;
        iconBounds.bottom = iconBounds.top + iconSize;
        // Must run after getTextBounds, because it reads textBounds height, and before
        // drawSignBadge uses badgePath.
        layoutBadge();
        iconDrawable.setBounds(iconBounds);
        iconDrawable.draw(canvas);
        // 画文字
        textBounds.left = (getWidth() - textBounds.width()) / 2;
        // ascent() is negative, so subtracting it pushes the baseline down far enough that the
        // glyph tops sit dip3 below the icon; e.g. bottom 33, dip3 3, ascent -10 gives baseline
        // 46.
        textBounds.top = (int) (iconBounds.bottom + dip3 - bottomTextPaint.ascent());
        // A fixed colour for the selected type-2 tab only in the default theme outside free mode;
        // every other case uses the themed colour.
        if (selected && tabType == 2 && ThemeManager.getInstance().isDefaultTheme() && !freeMode) {
            bottomTextPaint.setColor(Color.parseColor("#FFCCA872"));
        } else {
            bottomTextPaint.setColor(currentTextColor);
        }
        canvas.drawText(bottomText, textBounds.left, textBounds.top, bottomTextPaint);

        // Type 5 gets the rounded sign-in badge, unless redPointType is 1; other tabs get a
        // dip3-radius circle centred on the icon's top-right corner.
        if (redPointShown) {//是否显示红点
            if (tabType == 5 && redPointType != 1) {
                drawSignBadge(canvas);
            } else {
                canvas.drawCircle(iconBounds.right, (float) iconBounds.top, (float) dip3, redPointPaint);
            }
        }
        // Drawn last so the mark sits on top of the icon.
        drawWelfareMark(canvas);

    }

    /**
     * Draws nothing unless every badge object exists. The shared redPointPaint is set to the theme
     * font colour here, and that colour stays in effect for later dot and welfare-mark draws.
     */
    private void drawSignBadge(Canvas canvas) {
        if (badgePath != null && redPointPaint != null && textPaint != null && badgeRect != null) {
            Resources resources = getResources();
            redPointPaint.setColor(resources.getColor(R.color.theme_color_font));
            canvas.drawPath(badgePath, redPointPaint);
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            // Baseline offset that centres the text vertically: half the line height minus the
            // descent; e.g. top -9, bottom 3 gives 12/2 - 3 = 3 below centerY.
            float offsetY = (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;
            float top = badgeRect.centerY() + offsetY;
            canvas.drawText("签到", badgeRect.centerX(), top, textPaint);
        }
    }

    /**
     * Passes the measured size to the liveDrawable so it can lay itself out; the tab's own drawing
     * reads getWidth and getHeight at draw time instead.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (liveDrawable != null) {
            liveDrawable.onSizeChanged(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    /**
     * On select, and only if tabDefAnim is true, restarts the one reused SelectAnimation with a
     * duration chosen by tab type: 700ms for 0, 1200ms for 2 outside free mode, 720ms for 7 with a
     * liveDrawable (also set bold), otherwise 500ms. On deselect, progress resets to 0 and the
     * liveDrawable is un-bolded.
     */
    @Override
    public void setSelected(boolean selected) {
        if (selected) {
            if (tabDefAnim) {
                if (selectAnimation == null) {
                    selectAnimation = new SelectAnimation();
                }
                // Clears any running animation first so that a repeated select restarts from
                // progress 0 rather than stacking.
                clearAnimation();

                if (tabType == 0) {
                    selectAnimation.setDuration(700);
                } else if (tabType == 2 && !freeMode) {
                    selectAnimation.setDuration(1200);
                } else if (tabType == 7) {
                    if (liveDrawable != null) {
                        liveDrawable.setBold(true);
                        selectAnimation.setDuration(720);
                    } else {
                        selectAnimation.setDuration(500);
                    }
                } else {
                    selectAnimation.setDuration(500);
                }
                startAnimation(selectAnimation);
            }
        } else {
            clearAnimation();
            animProgress = 0.0f;
            if (liveDrawable != null) {
                liveDrawable.setBold(false);
                liveDrawable.setProgress(animProgress);
            }
        }

        this.selected = selected;

        invalidate();
    }

    // 设置默认选中是否有动画
    public void setTabIsDefAnim(boolean tabDefAnim) {
        this.tabDefAnim = tabDefAnim;
    }

    /**
     * Skips the redraw when the pressed state does not change.
     */
    @Override
    public void setPressed(boolean pressed) {
        if (isPressed() == pressed) {
            return;
        }
        super.setPressed(pressed);
        invalidate();
    }

    /*
     * 选中按钮动画
     */
    public class SelectAnimation extends Animation {

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            MainTabItemView.this.animProgress = interpolatedTime;
            if (getLiveDrawable(MainTabItemView.this) != null) {
                getLiveDrawable(MainTabItemView.this).setProgress(getAnimProgress(MainTabItemView.this));
            }
            invalidate();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }
    }

    /**
     * Reloads icons, animation flag, colours and icon size from the current theme. Colours are
     * refreshed before setTopIconResId runs, because that method tints the icons with them.
     */
    @Override
    public void onThemeChanged(boolean isDark) {
        boolean isWood = ThemeManager.getInstance().getBoolean(R.bool.is_wood);

        iconDrawables[0] = ThemeManager.getInstance().getDrawable(normalIconResId);
        iconDrawables[1] = ThemeManager.getInstance().getDrawable(selectedIconResId);

        tabDefAnim = ThemeManager.getInstance().getBoolean(R.bool.shelf_tab_is_anim);


        refreshTheme();
        colors[0] = ThemeManager.getInstance().getColor(R.color.bottom_tab_color);
        colors[1] = ThemeManager.getInstance().getColor(isWood ? R.color.theme_color_tab_select : R.color.theme_color_font);
        iconSize = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shelf_tab_size);
        // Goes through setTopIconResId so that theme-specific icon swaps and tinting are applied
        // again; if no icons were ever set, only the plain lookups above stay.
        if (normalIconResId != 0) {
            setTopIconResId(normalIconResId, selectedIconResId);
        }

        invalidate();
    }

    /**
     * 设置顶部图标
     */
    public void setTopIconResId(int normalResId, int selectedResId) {
        this.normalIconResId = normalResId;
        this.selectedIconResId = selectedResId;
        if (tabType == 3 || tabType == 2) {
            String themePath = ThemeManager.getInstance().getThemePath();
            if (!TextUtils.isEmpty(themePath) && ThemeManager.getInstance().getThemeMode() == 4 && freeMode && tabType == 6) {
                int normalIcon = normalIconResId;
                int selectIcon = selectedIconResId;
                if (themePath.contains("经典木纹") || themePath.contains("原木简约")) {
                    normalIcon = R.drawable.main_tab_icon_classify_n_new_mu;
                    selectIcon = R.drawable.main_tab_icon_classify_p_new_mu;
                } else if (themePath.contains("青蓝")) {
                    normalIcon = R.drawable.main_tab_icon_classify_n_new_lan;
                    selectIcon = R.drawable.main_tab_icon_classify_p_new_lan;
                } else if (themePath.contains("2018新春")) {
                    normalIcon = R.drawable.main_tab_icon_classify_n_new_chun;
                    selectIcon = R.drawable.main_tab_icon_classify_p_new_chun;
                }

                iconDrawables[0] = ThemeManager.getInstance().getDrawable(normalIcon);
                iconDrawables[1] = ThemeManager.getInstance().getDrawable(selectIcon);
            } else if (ThemeManager.getInstance().getThemeMode() == 4 && !TextUtils.isEmpty(themePath)) {
                int normalIcon = normalIconResId;
                int selectIcon = selectedIconResId;
                if (themePath.contains("经典木纹") || themePath.contains("原木简约")) {
                    normalIcon = tabType == 3 ? R.drawable.main_tab_icon_voice_n_new_mu : R.drawable.main_tab_icon_vip_n_new_mu;
                    selectIcon = tabType == 3 ? R.drawable.main_tab_icon_voice_p_new_mu : R.drawable.main_tab_icon_vip_p_new_mu;
                } else if (themePath.contains("青蓝")) {
                    normalIcon = tabType == 3 ? R.drawable.main_tab_icon_voice_n_new_lan : R.drawable.main_tab_icon_vip_n_new_lan;
                    selectIcon = tabType == 3 ? R.drawable.main_tab_icon_voice_p_new_lan : R.drawable.main_tab_icon_vip_p_new_lan;
                } else if (themePath.contains("2018新春")) {
                    normalIcon = tabType == 3 ? R.drawable.main_tab_icon_voice_n_new_chun : R.drawable.main_tab_icon_vip_n_new_chun;
                    selectIcon = tabType == 3 ? R.drawable.main_tab_icon_voice_p_new_chun : R.drawable.main_tab_icon_vip_p_new_chun;
                } else if (themePath.contains("2019新春") && tabType == 2) {
                    normalIcon = R.drawable.main_tab_icon_cartoon_n_new;
                    selectIcon = R.drawable.main_tab_icon_cartoon_p_new;
                }
                iconDrawables[0] = ThemeManager.getInstance().getDrawable(normalIcon);
                iconDrawables[1] = ThemeManager.getInstance().getDrawable(selectIcon);
            } else {
                iconDrawables[0] = ThemeManager.getInstance().getDrawable(normalIconResId);
                iconDrawables[1] = ThemeManager.getInstance().getDrawable(selectedIconResId);
            }
        } else {
            iconDrawables[0] = ThemeManager.getInstance().getDrawable(normalIconResId);
            iconDrawables[1] = ThemeManager.getInstance().getDrawable(selectedIconResId);
        }

        // SRC_ATOP keeps each icon's alpha shape and paints it in the state colour; wood themes
        // and the default theme keep the icons' own colours.
        if (!ThemeManager.getInstance().getBoolean(R.bool.is_wood) && !ThemeManager.getInstance().isDefaultTheme()) { //木纹主题，不对icon上色
            iconDrawables[0].setColorFilter(colors[0], PorterDuff.Mode.SRC_ATOP);
            iconDrawables[1].setColorFilter(colors[1], PorterDuff.Mode.SRC_ATOP);
        }
        invalidate();
    }

    /**
     * 设置底部文字
     */
    public void setBottomText(String text) {
        bottomText = text;
        invalidate();
    }

    /**
     * Reports redPointType == 1, not the shown flag; isRedPointDrawn reports whether the dot is
     * actually drawn.
     */
    @Override
    public boolean isRedPointShow() {
        if (redPointType == 1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setRedPointShow(boolean show) {
        redPointShown = show;
        invalidate();
    }

    @Override
    public boolean isRedPointDrawn() {
        return redPointShown;
    }


    /**
     * 设置是否是自由模式
     */
    public void setIsFreeMode(boolean isFreeMode) {
        freeMode = isFreeMode;
    }

    /**
     * Places a 25dp box centred like the icon, 1dp higher, then a 28dp by 14dp badge starting at
     * the box's right edge with its bottom 14dp above the box's bottom; e.g. box bottom 40 gives a
     * badge from 12 to 26.
     */
    private void layoutBadge() {
        int badgeSize = Util.dipToPixel2(25);

        int offsetY = -Util.dipToPixel2(1);

        badgeBounds.left = (getWidth() - badgeSize) / 2;
        badgeBounds.top = (getHeight() - badgeSize - textBounds.height() - dip3) / 2 + offsetY;
        badgeBounds.right = badgeBounds.left + badgeSize;
        badgeBounds.bottom = badgeBounds.top + badgeSize;
        if (tabType == 5 && redPointType != 1 && badgeRect != null && cornerRadii != null) {
            // Turns off the parent's clipping so the badge can extend outside this view's bounds.
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).setClipChildren(false);
                ((ViewGroup) getParent()).setClipToPadding(false);

            }
            badgeRect.left = badgeBounds.right;
            badgeRect.right = badgeBounds.right + Util.dipToPixel2(28);
            badgeRect.bottom = badgeBounds.bottom - Util.dipToPixel2(14);
            badgeRect.top = badgeRect.bottom - Util.dipToPixel2(14);
            badgePath.reset();
            badgePath.addRoundRect(badgeRect, cornerRadii, Path.Direction.CW);
        }
    }

    @Override
    public void setRedPointType(int redPointType) {
        this.redPointType = redPointType;
    }

    /**
     * Only for type 5. Every draw while selected stores the current time, and the mark is drawn
     * only when the stored time falls on a different date than now. The default 0 means it shows
     * until the tab is first selected.
     */
    private void drawWelfareMark(Canvas canvas) {
        if (tabType == 5) {
            if (selected) {
                SPHelperTemp.getInstance().setLong(MainTabItemView.WELFARE_MARK_KEY, System.currentTimeMillis());
            }
            long welfareMark = SPHelperTemp.getInstance().getLong(MainTabItemView.WELFARE_MARK_KEY, 0L);
            if (!TimeUtils.isSameDate(welfareMark, System.currentTimeMillis())) {
                Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_tab_welfare_mark);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, iconBounds.right - welfareMarkOffset, iconBounds.top, redPointPaint);
                }
            }
        }
    }

    /**
     * Returns the liveDrawable only when it is an IconAvatarView, otherwise null.
     */
    @Override
    public AnimatedIndicatorView getAvatarHolder() {
        if (liveDrawable instanceof IconAvatarView) {
            return liveDrawable;
        }
        return null;
    }

    /**
     * Static accessors that SelectAnimation uses to read and write the outer view's state.
     */
    public static AnimatedIndicatorView getLiveDrawable(MainTabItemView view) {
        return view.liveDrawable;
    }

    public static float getAnimProgress(MainTabItemView view) {
        return view.animProgress;
    }

    /**
     * Stores the value and returns what was stored.
     */
    public static float setAnimProgress(MainTabItemView view, float arg) {
        view.animProgress = arg;
        return view.animProgress;
    }

    public void setLiveDrawable(AnimatedIndicatorView liveDrawable) {
        this.liveDrawable = liveDrawable;
    }
}
