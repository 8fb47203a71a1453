package zalverel.c7JatnSX4O;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

/**
 * Static helpers that map the reading theme in ConfigMgr's read config to colors and drawables.
 * Every getter reads mUseTheme at call time. Only currentTextColor and currentBackgroundColor are
 * cached, and they change only in updateCurrentTheme.
 */
public class ColorUtils2 {

    /**
     * Both fields stay 0 until updateCurrentTheme runs, and they are set back to 0 for
     * "theme_user".
     */
    public static int currentTextColor;
    public static int currentBackgroundColor;

    /**
     * Each theme has one text, one selector and one background color. Adding a theme means adding
     * all three here and a branch in every theme chain below.
     */
    public static final int PAGER_TEXT_COLOR = 0xFF764315;
    public static final int BG2_TEXT_COLOR = 0xFF6B6B6B;
    public static final int BG1_TEXT_COLOR = 0xFFBDBCBC;
    public static final int HUYAN_TEXT_COLOR = 0xFF526C54;
    public static final int YEJIAN7_TEXT_COLOR = 0xFF808285;
    public static final int BG3_TEXT_COLOR = 0xFFBDBCBC;
    public static final int BG5_TEXT_COLOR = 0xFF73675D;

    public static final int PAGER_SELECTOR_COLOR = 0xFFF4E7CF;
    public static final int BG2_SELECTOR_COLOR = 0xFFF7F7F7;
    public static final int BG1_SELECTOR_COLOR = 0xFF4B4647;
    public static final int HUYAN_SELECTOR_COLOR = 0xFFE0EDD5;
    public static final int YEJIAN7_SELECTOR_COLOR = 0xFF1E1F20;
    public static final int BG3_SELECTOR_COLOR = 0xFF022535;
    public static final int BG5_SELECTOR_COLOR = 0xFFF4EEE6;

    public static final int PAGER_BACKGROUND_COLOR = 0xFFE9DCC5;
    public static final int BG2_BACKGROUND_COLOR = 0xFFEBEBEB;
    public static final int BG1_BACKGROUND_COLOR = 0xFF575354;
    public static final int HUYAN_BACKGROUND_COLOR = 0xFFD3E1C6;
    public static final int YEJIAN7_BACKGROUND_COLOR = 0xFF28292B;
    public static final int BG3_BACKGROUND_COLOR = 0xFFEBEBEB;
    public static final int BG5_BACKGROUND_COLOR = 0xFFEAE3DA;

    public static final int USER_THEME_COLOR = 0;

    public static int getAccentColor() {
        return getThemeAccentColor();
    }

    /**
     * Any unrecognised theme falls back to the BG2 color. Calling equals on the literal also makes
     * a null mUseTheme fall back.
     */
    public static int getThemeAccentColor() {
        String theme = ConfigMgr.getInstance().getReadConfig().mUseTheme;

        if ("theme_pager".equals(theme)) {
            return PAGER_SELECTOR_COLOR;
        } else if ("theme_bg2".equals(theme)) {
            return BG2_SELECTOR_COLOR;
        } else if ("theme_bg1".equals(theme)) {
            return BG1_SELECTOR_COLOR;
        } else if ("theme_bg_huyan".equals(theme)) {
            return HUYAN_SELECTOR_COLOR;
        } else if ("theme_bg_yejian7".equals(theme)) {
            return YEJIAN7_SELECTOR_COLOR;
        } else if ("theme_bg3".equals(theme)) {
            return BG3_SELECTOR_COLOR;
        } else if ("theme_bg5".equals(theme)) {
            return BG5_SELECTOR_COLOR;
        }
        return BG2_SELECTOR_COLOR;
    }

    public static int getBackgroundColor() {
        String theme = ConfigMgr.getInstance().getReadConfig().mUseTheme;
        if ("theme_pager".equals(theme)) {
            return PAGER_BACKGROUND_COLOR;
        } else if ("theme_bg2".equals(theme)) {
            return BG2_BACKGROUND_COLOR;
        } else if ("theme_bg1".equals(theme)) {
            return BG1_BACKGROUND_COLOR;
        } else if ("theme_bg_huyan".equals(theme)) {
            return HUYAN_BACKGROUND_COLOR;
        } else if ("theme_bg_yejian7".equals(theme)) {
            return YEJIAN7_BACKGROUND_COLOR;
        } else if ("theme_bg3".equals(theme)) {
            return BG3_BACKGROUND_COLOR;
        } else if ("theme_bg5".equals(theme)) {
            return BG5_BACKGROUND_COLOR;
        }
        return BG2_BACKGROUND_COLOR;
    }

    public static int getTextColor() {
        return getTextColor(1.0f);
    }

    public static int getTextColor(float alpha) {
        String config = ConfigMgr.getInstance().getReadConfig().mUseTheme;
        int color = BG2_TEXT_COLOR;
        if ("theme_pager".equals(config)) {
            color = PAGER_TEXT_COLOR;
        } else if ("theme_bg2".equals(config)) {
            color = BG2_TEXT_COLOR;
        } else if ("theme_bg1".equals(config)) {
            color = BG1_TEXT_COLOR;
        } else if ("theme_bg_huyan".equals(config)) {
            color = HUYAN_TEXT_COLOR;
        } else if ("theme_bg_yejian7".equals(config)) {
            color = YEJIAN7_TEXT_COLOR;
        } else if ("theme_bg3".equals(config)) {
            color = BG3_TEXT_COLOR;
        } else if ("theme_bg5".equals(config)) {
            color = BG5_TEXT_COLOR;
        } else {
            // other themes get the default color without the alpha applied
            return BG2_TEXT_COLOR;
        }
        return withAlpha(color, alpha);
    }

    public static int withAlpha(int color, float alpha) {
        // Alpha scales the color's existing alpha and the result is truncated. For 0xFF764315 at
        // 0.5, 255 * 0.5 = 127.5 gives 127 (0x7F), so the result is 0x7F764315.
        int a = (int) (Color.alpha(color) * alpha);
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static Drawable tintDrawable(Drawable drawable) {
        if (drawable == null) return null;
        // Mutating first keeps the color filter off other drawables loaded from the same resource,
        // which share constant state.
        Drawable mutated = drawable.mutate();
        // SRC_IN keeps the drawable's alpha shape and replaces every visible pixel with the text
        // color.
        mutated.setColorFilter(getTextColor(), PorterDuff.Mode.SRC_IN);
        return mutated;
    }

    public static void applyTextColor(TextView view) {
        if (view == null) return;
        view.setTextColor(getTextColor());
    }

    public static void setTextColorWithAlpha(TextView view, float alpha) {
        if (view == null) return;
        view.setTextColor(getTextColor(alpha));
    }

    /**
     * bgColor holds a text color and bgBakColor a selector color. An unknown theme keeps the BG2
     * pair. "theme_user" stores 0 for both, which setBackgroundWithAlpha treats as "leave the
     * background alone".
     */
    public static void updateCurrentTheme() {
        int bgColor = BG2_TEXT_COLOR;
        int bgBakColor = BG2_SELECTOR_COLOR;

        if ("theme_pager".equals(ConfigMgr.getInstance().getReadConfig().mUseTheme)) {
            bgColor = PAGER_TEXT_COLOR;
            bgBakColor = PAGER_SELECTOR_COLOR;
        } else if ("theme_bg2".equals(ConfigMgr.getInstance().getReadConfig().mUseTheme)) {
            bgColor = BG2_TEXT_COLOR;
            bgBakColor = BG2_SELECTOR_COLOR;
        } else if ("theme_bg1".equals(ConfigMgr.getInstance().getReadConfig().mUseTheme)) {
            bgColor = BG1_TEXT_COLOR;
            bgBakColor = BG1_SELECTOR_COLOR;
        } else if ("theme_bg_huyan".equals(ConfigMgr.getInstance().getReadConfig().mUseTheme)) {
            bgColor = HUYAN_TEXT_COLOR;
            bgBakColor = HUYAN_SELECTOR_COLOR;
        } else if ("theme_bg_yejian7".equals(ConfigMgr.getInstance().getReadConfig().mUseTheme)) {
            bgColor = YEJIAN7_TEXT_COLOR;
            bgBakColor = YEJIAN7_SELECTOR_COLOR;
        } else if ("theme_bg3".equals(ConfigMgr.getInstance().getReadConfig().mUseTheme)) {
            bgColor = BG3_TEXT_COLOR;
            bgBakColor = BG3_SELECTOR_COLOR;

        } else if ("theme_bg5".equals(ConfigMgr.getInstance().getReadConfig().mUseTheme)) {
            bgColor = BG5_TEXT_COLOR;
            bgBakColor = BG5_SELECTOR_COLOR;
        } else if ("theme_user".equals(ConfigMgr.getInstance().getReadConfig().mUseTheme)) {
            bgColor = 0;
            bgBakColor = 0;
        }
        currentTextColor = bgColor;
        currentBackgroundColor = bgBakColor;
        LOG.I("setCurrentTheme", "setCurrentTheme:" + ConfigMgr.getInstance().getReadConfig().mUseTheme + " mCurrColor:" + currentTextColor + " mCurrBg:" + currentBackgroundColor);
    }

    public static void setBackgroundThemeAccent(View view) {
        if (view == null) {
            return;
        }
        view.setBackgroundColor(getThemeAccentColor());
    }

    public static void setBackgroundWithAlpha(View view, float alpha) {
        // A 0 background covers both "theme_user" and the case where updateCurrentTheme has not
        // run yet.
        if (currentBackgroundColor == 0 || view == null) {
            return;
        }
        view.setBackgroundColor(withAlpha(currentBackgroundColor, alpha));
    }

    public static void setCardBackground(View view) {
        if (view == null) {
            return;
        }
        // This pixel size is passed as the corner radius, not as a drawable.
        int drawable = APP.getResources().getDimensionPixelSize(R.dimen.dp_16);
        int color = 0x0D222222;
        // Both states get the same 1-pixel border, so selection does not change the card's look.
        Drawable drawable1 = createSelectorDrawable(
                getBackgroundColor(),
                color,
                color,
                1,
                1,
                drawable
        );
        view.setBackgroundDrawable(drawable1);
    }

    /**
     * Recolors the view's current drawable in place without setting it on the view again. A view
     * with no drawable is left as is.
     */
    public static void setImageTintAlpha(ImageView view, float alpha) {
        if (view == null) {
            return;
        }
        Drawable drawable = view.getDrawable();
        tintDrawableWithTextColor(drawable, alpha);
    }

    public static void resetImageTint(ImageView view) {
        setImageTintAlpha(view, 1.0f);
    }

    public static Drawable tintDrawableWithTextColor(Drawable drawable, float alpha) {
        if (drawable == null) return null;
        Drawable mutated = drawable.mutate();
        mutated.setColorFilter(getTextColor(alpha), PorterDuff.Mode.SRC_IN);
        return mutated;
    }

    public static Drawable createSelectorDrawable(int bgColor, int selectedBorderColor, int unselectedBorderColor, int selectedBorderStrokeWidth, int unselectedBorderStrokeWidth, float cornerRadius) {

        GradientDrawable selectedDrawable = new GradientDrawable();
        selectedDrawable.setColor(bgColor);
        selectedDrawable.setStroke(selectedBorderStrokeWidth, selectedBorderColor);
        selectedDrawable.setCornerRadius(cornerRadius);

        GradientDrawable unselectedDrawable = new GradientDrawable();
        unselectedDrawable.setColor(bgColor);
        unselectedDrawable.setStroke(unselectedBorderStrokeWidth, unselectedBorderColor);
        unselectedDrawable.setCornerRadius(cornerRadius);

        StateListDrawable stateListDrawable = new StateListDrawable();
        // A StateListDrawable uses the first state that matches. The empty state set matches
        // everything, so it must be added last.
        int[] spinnerReset = new int[]{android.R.attr.state_selected};
        stateListDrawable.addState(spinnerReset, selectedDrawable);
        stateListDrawable.addState(new int[]{}, unselectedDrawable);

        return stateListDrawable;
    }

    public static Drawable createStrokedRoundDrawable(int fillColor, int strokeColor, int strokeWidth, float cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setStroke(strokeWidth, strokeColor);
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }

    /**
     * Both states get a 34dp by 14dp intrinsic size, an 8dp transparent stroke and a 36dp corner
     * radius. The radius is larger than half of either side, so the ends come out fully rounded.
     */
    public static Drawable createTabDrawable(Context context) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        GradientDrawable checkedDrawable = new GradientDrawable();
        int strokeWidth = Util.dipToPixel2(8);
        int width = Util.dipToPixel2(36);
        int height = Util.dipToPixel2(34);
        int radius = Util.dipToPixel2(14);
        int transparent = context.getResources().getColor(R.color.transparent);
        // The checked fill is a fixed color that ignores the theme. The unchecked fill follows the
        // theme background.
        checkedDrawable.setColor(0xA6FF6F2D);
        checkedDrawable.setStroke(strokeWidth, transparent);
        checkedDrawable.setSize(height, radius);
        checkedDrawable.setShape(GradientDrawable.RECTANGLE);
        checkedDrawable.setCornerRadius(width);

        GradientDrawable uncheckedDrawable = new GradientDrawable();
        uncheckedDrawable.setColor(getBackgroundColor());
        uncheckedDrawable.setStroke(strokeWidth, transparent);
        uncheckedDrawable.setShape(GradientDrawable.RECTANGLE);
        uncheckedDrawable.setCornerRadius(width);
        uncheckedDrawable.setSize(height, radius);
        uncheckedDrawable.setBounds(0, 0, width, radius);

        // Checked comes before the empty catch-all state for the same first-match reason as in
        // createSelectorDrawable.
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, checkedDrawable);
        stateListDrawable.addState(new int[]{}, uncheckedDrawable);
        return stateListDrawable;
    }

    /**
     * Only the selected state gets a text-colored border. The unselected border is color 0.
     * Corners use a 33dp radius.
     */
    public static Drawable createTagDrawable(int bkColor) {
        return createSelectorDrawable(
                bkColor,
                getTextColor(1.0f),
                0,
                Util.dipToPixel2(1),
                0,
                Util.dipToPixel2(33)
        );
    }

    public static Drawable createDefaultTagDrawable() {
        return createTagDrawable(getBackgroundColor());
    }

    /**
     * Returns "" for theme_bg2, theme_bg3 and any theme not listed.
     */
    public static String getThemeName() {
        String name = "";
        if ("theme_pager".equals(ConfigMgr.getInstance().getReadConfig().mUseTheme)) {
            name = "羊皮纸";
        } else if ("theme_bg2".equals(ConfigMgr.getInstance().getReadConfig().mUseTheme)) {
            name = "";
        } else if ("theme_bg1".equals(ConfigMgr.getInstance().getReadConfig().mUseTheme)) {
            name = "棕色";
        } else if ("theme_bg_huyan".equals(ConfigMgr.getInstance().getReadConfig().mUseTheme)) {
            name = "绿色";
        } else if ("theme_bg_yejian7".equals(ConfigMgr.getInstance().getReadConfig().mUseTheme)) {
            name = "白色";
        } else if ("theme_bg3".equals(ConfigMgr.getInstance().getReadConfig().mUseTheme)) {
            name = "";
        } else if ("theme_bg5".equals(ConfigMgr.getInstance().getReadConfig().mUseTheme)) {
            name = "灰色";
        } else if ("theme_bg_yejian7".equals(ConfigMgr.getInstance().getReadConfig().mUseTheme)) {
            name = "夜间";
        }
        return name;
    }

    public static Drawable createVipIcon(Context context, boolean isvip) {
        return createVipIconDrawable(context, isvip, Util.dipToPixel2(20));
    }

    /**
     * The layers stack bottom to top: a theme-accent circle, a translucent white circle shifted by
     * 1dp, and the VIP bitmap only when isvip is true.
     */
    public static Drawable createVipIconDrawable(Context context, boolean isvip, final int size) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        int color = getThemeAccentColor();
        int pixel = Util.dipToPixel2(1);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        drawable.setBounds(0, 0, size, size);
        drawable.setColor(color);
        drawable.setSize(size, size);
        drawable.setShape(GradientDrawable.OVAL);

        GradientDrawable gradientDrawable1 = new GradientDrawable();
        gradientDrawable1.setColor(0x59FFFFFF);
        gradientDrawable1.setShape(GradientDrawable.OVAL);
        gradientDrawable1.setBounds(pixel, pixel, size + pixel, size + pixel);
        gradientDrawable1.setSize(size, size);

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_read_thumb_vip);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
        // The VIP bitmap is tinted with the theme background so it stands out against the accent
        // circle beneath it.
        bitmapDrawable.setColorFilter(getBackgroundColor(), PorterDuff.Mode.SRC_IN);

        Drawable[] drawables;
        if (isvip) {
            drawables = new Drawable[]{drawable, gradientDrawable1, bitmapDrawable};
        } else {
            drawables = new Drawable[]{drawable, gradientDrawable1};
        }

        // Both LayerDrawables wrap the same layer array, so the icon looks the same checked and
        // unchecked.
        LayerDrawable select = new LayerDrawable(drawables);
        LayerDrawable unselect = new LayerDrawable(drawables);

        int[] spinnerReset = new int[]{};
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, select);
        stateListDrawable.addState(spinnerReset, unselect);

        return stateListDrawable;
    }

    public static Drawable createNonVipIcon(Context context) {
        return createVipIcon(context, false);
    }

    // ---- reader menus and windows ----


    // ---- colors ----

    public static int adjustAlpha(int color, float alpha) {
        return withAlpha(color, alpha);
    }

    public static int alphaColor(int color, float alpha) {
        return withAlpha(color, alpha);
    }

    public static int getAccentColor(float alpha) {
        return withAlpha(getThemeAccentColor(), alpha);
    }

    public static int getAlphaColor(float alpha) {
        return getTextColor(alpha);
    }

    public static int getColorWithAlpha(float alpha) {
        return getTextColor(alpha);
    }

    public static int getFontColor() {
        return getTextColor();
    }

    public static int getIconColor() {
        return getTextColor();
    }

    public static int getSubjectColor() {
        return getTextColor();
    }

    public static int getStrokeColor() {
        return getTextColor(0.35f);
    }

    public static int getTabDefaultColor() {
        return getTextColor(0.5f);
    }

    public static int getSeekBarBgColor() {
        return getTextColor(0.1f);
    }

    public static int getBgColor() {
        return getBackgroundColor();
    }

    public static int getStatusBarColor() {
        return getBackgroundColor();
    }

    /** The name of the reading theme in use, e.g. "theme_bg2". */
    public static String getSelectedColorName() {
        return ConfigMgr.getInstance().getReadConfig().mUseTheme;
    }

    // ---- text ----

    public static void tintText(TextView view) {
        applyTextColor(view);
    }

    public static void applyTextTheme(TextView view) {
        applyTextColor(view);
    }

    public static void styleText(TextView view) {
        applyTextColor(view);
    }

    public static void applyTextFont(TextView view) {
        applyTextColor(view);
    }

    public static void tintTextWithAlpha(TextView view, float alpha) {
        setTextColorWithAlpha(view, alpha);
    }

    public static void setTextAlpha(TextView view, float alpha) {
        setTextColorWithAlpha(view, alpha);
    }

    // ---- icons and drawables ----

    public static void tintIcon(ImageView view) {
        setImageTintAlpha(view, 1.0f);
    }

    public static void applyIconTheme(ImageView view) {
        setImageTintAlpha(view, 1.0f);
    }

    public static void applyIconTint(ImageView view) {
        setImageTintAlpha(view, 1.0f);
    }

    public static void styleIcon(ImageView view) {
        setImageTintAlpha(view, 1.0f);
    }

    /** The bordered card background of the reading menu's buttons (font size -/+, font choice). */
    public static void applyButtonTheme(View view) {
        setCardBackground(view);
    }

    public static void setIconAlpha(ImageView view, float alpha) {
        setImageTintAlpha(view, alpha);
    }

    public static Drawable tintDrawable(Drawable drawable, float alpha) {
        return tintDrawableWithTextColor(drawable, alpha);
    }

    public static Drawable applyTint(Drawable drawable) {
        return tintDrawable(drawable);
    }

    public static Drawable themeDrawable(Drawable drawable) {
        return tintDrawable(drawable);
    }

    // ---- backgrounds ----

    public static void applyBackground(View view) {
        if (view != null) {
            view.setBackgroundColor(getBackgroundColor());
        }
    }

    public static void applyTheme(View view) {
        applyBackground(view);
    }

    public static void applyThemeToView(View view) {
        applyBackground(view);
    }

    public static void applySkin(View view) {
        applyBackground(view);
    }

    public static void styleContainer(View view) {
        applyBackground(view);
    }

    public static void applyNightBg(View view) {
        applyBackground(view);
    }

    public static void setViewAlpha(View view, float alpha) {
        if (view != null) {
            view.setAlpha(alpha);
        }
    }

    // ---- switches and seek bars ----

    /** A round thumb of the given size in the text color; pressed draws it lighter. */
    public static Drawable getSeekThumb(Context context, boolean pressed, int size) {
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setSize(size, size);
        thumb.setColor(getTextColor(pressed ? 0.65f : 1.0f));
        return thumb;
    }

    public static Drawable createThumb(Context context, boolean pressed, int size) {
        return getSeekThumb(context, pressed, size);
    }

    public static Drawable createSeekThumb(Context context, boolean pressed, int size) {
        return getSeekThumb(context, pressed, size);
    }

    /** A switch thumb: white, ringed in the text color; in ad-free mode it takes the accent. */
    public static Drawable getThumbDrawable(Context context, boolean adFree) {
        int size = Util.dipToPixel(context, 20);
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setSize(size, size);
        thumb.setColor(adFree ? getThemeAccentColor() : Color.WHITE);
        thumb.setStroke(Util.dipToPixel(context, 1), getTextColor(0.15f));
        return thumb;
    }

    public static Drawable getSysThumbDrawable(Context context) {
        return getThumbDrawable(context, false);
    }

    /** A switch track: the text color when checked, a faint one otherwise. */
    public static Drawable getTrackDrawable(Context context) {
        int height = Util.dipToPixel(context, 20);
        StateListDrawable track = new StateListDrawable();
        track.addState(new int[]{android.R.attr.state_checked}, roundRect(getTextColor(), height));
        track.addState(new int[]{}, roundRect(getTextColor(0.15f), height));
        return track;
    }

    private static GradientDrawable roundRect(int color, int height) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(height / 2f);
        drawable.setSize(height * 2, height);
        return drawable;
    }
}
