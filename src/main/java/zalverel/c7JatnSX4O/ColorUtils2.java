package zalverel.c7JatnSX4O;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

/**
 * Colors the reader's menus and windows after the reading theme: text and icons take the theme's
 * text color (with an alpha where asked), backgrounds its background color. The theme colors come
 * from {@link AbstractReportTask}.
 */
public class ColorUtils2 extends AbstractReportTask {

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

    public static void applyButtonTheme(ImageView view) {
        setImageTintAlpha(view, 1.0f);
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
