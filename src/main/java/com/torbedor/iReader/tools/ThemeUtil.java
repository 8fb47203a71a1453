/*
 * Builds theme-dependent drawables and colors from ThemeManager. When the theme's gradient flag is
 * set, the window, title-bar and content backgrounds are a new three-color gradient drawable;
 * otherwise each comes from a themed drawable resource. It also reads a color attribute from a
 * context's theme and builds a two-state checkbox tint list.
 */
package com.torbedor.iReader.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.theme.loader.ThemeManager;

import zalverel.maintab.GradientBackgroundDrawable;

public class ThemeUtil {

    public static void setViewBackground(View view) {
        if (view == null) {
            return;
        }
        view.setBackgroundDrawable(getThemeBackground());
    }

    public static Drawable getThemeBackground() {
        if (ThemeManager.getInstance().getBoolean(R.bool.theme_window_background_gradient)) {
            // A new drawable is built on each call, so views never share one gradient instance.
            return new GradientBackgroundDrawable(
                    ThemeManager.getInstance().getColor(R.color.theme_window_gradient_start_color),
                    ThemeManager.getInstance().getColor(R.color.theme_window_gradient_center_color),
                    ThemeManager.getInstance().getColor(R.color.theme_window_gradient_end_color));
        }
        return ThemeManager.getInstance().getDrawable(R.drawable.theme_window_background);
    }

    /**
     * Chooses exactly as getThemeBackground does, including the theme_window_background fallback.
     * Only the content background falls back to a different drawable.
     */
    public static Drawable getTitleBarBackground() {
        if (ThemeManager.getInstance().getBoolean(R.bool.theme_window_background_gradient)) {
            return new GradientBackgroundDrawable(
                    ThemeManager.getInstance().getColor(R.color.theme_window_gradient_start_color),
                    ThemeManager.getInstance().getColor(R.color.theme_window_gradient_center_color),
                    ThemeManager.getInstance().getColor(R.color.theme_window_gradient_end_color));
        }
        return ThemeManager.getInstance().getDrawable(R.drawable.theme_window_background);
    }

    public static Drawable getContentBackground() {
        if (ThemeManager.getInstance().getBoolean(R.bool.theme_window_background_gradient)) {
            return new GradientBackgroundDrawable(
                    ThemeManager.getInstance().getColor(R.color.theme_window_gradient_start_color),
                    ThemeManager.getInstance().getColor(R.color.theme_window_gradient_center_color),
                    ThemeManager.getInstance().getColor(R.color.theme_window_gradient_end_color));
        }
        return ThemeManager.getInstance().getDrawable(R.drawable.theme_content_background);
    }

    public static Drawable getStatusBarBackground() {
        return ThemeManager.getInstance().getDrawable(R.drawable.theme_statusbar_background);
    }

    public static Drawable getThemeButtonBackground() {
        return ThemeManager.getInstance().getDrawable(R.drawable.button_click_bg_1);
    }

    @ColorInt
    public static int getThemeAttrColor(Context context, @AttrRes int attr) {
        // With a null attribute set, attr is read from the context's theme alone. Index 0 refers
        // to the one requested attribute, and 0 is returned when it holds no color.
        TypedArray typedArray = context.obtainStyledAttributes(null, new int[]{attr});
        try {
            return typedArray.getColor(0, 0);
        } finally {
            if (typedArray != null) {
                // Recycling in finally hands the array back for reuse even when getColor throws.
                typedArray.recycle();
            }
        }
    }

    public static boolean needAddStatusCover() {
        return ThemeManager.getInstance().getBoolean(R.bool.theme_need_add_statuscover);
    }

    public static ColorStateList createCheckboxColorStateList(Activity activity) {
        // A ColorStateList uses the first state set that matches, so the unchecked entry gets
        // colorControlNormal from the activity's theme and the checked entry gets the theme font
        // color. The order of states must match the order of colors.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked}
        };
        int[] colors = new int[]{
                getThemeAttrColor(activity, com.kwad.sdk.R.attr.colorControlNormal),
                ThemeManager.getInstance().getColor(R.color.theme_color_font)
        };
        return new ColorStateList(states, colors);
    }
}
