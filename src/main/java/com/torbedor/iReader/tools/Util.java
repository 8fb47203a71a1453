package com.torbedor.iReader.tools;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.ui.view.CoverView;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.service.ScreenFilterService;

import app.bookshelf.links.BookShelfNavigator;
import app.localstore.TaskDbAdapter;
import app.util2.ImageUtils;
import app.util2.ReviewBlocker;
import zalverel.account.LoginHelper;
import app.chm.reader.BaseBookReader;
import zalverel.idea2.IdeaItem;
import zalverel.idea2.TopicIdea;
import zalverel.permission.PermissionUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * General helpers: pixel units, url parameters, dates, files, reflection, colors and the small
 * app-wide states (quick clicks, popups, server time).
 */
public class Util {

    public static final String TAG = "Util";

    /**
     * Taps closer together than this count as one.
     */
    public static final long QUICK_CLICK_MS = 500;

    public static final String SERVER_TIME_KEY = "server_time";
    public static final String SERVER_TIME_LOCAL_KEY = "server_time_local";

    /**
     * Screen position of the first bookshelf item, measured once by determinFirstPosition.
     */
    public static int[] position1 = new int[2];

    public static long sLastClickTime;
    public static int sPopupViewCount;
    public static Typeface sNumberTypeface;

    // ---------------------------------------------------------------- units

    public static int dipToPixel(Context context, int dip) {
        return dipToPixel(context.getResources(), dip);
    }

    public static int dipToPixel(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dipToPixel(Resources resources, int dip) {
        return (int) (dip * resources.getDisplayMetrics().density + 0.5f);
    }

    public static int dipToPixel2(int dip) {
        return dipToPixel(APP.getAppContext(), dip);
    }

    public static int dipToPixel2(Context context, int dip) {
        return dipToPixel(context, dip);
    }

    /**
     * Float result, without rounding.
     */
    public static float dipToPixel3(Context context, float dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    public static float dipToPixel4(float dip) {
        return dipToPixel3(APP.getAppContext(), dip);
    }

    public static int pixelTodip(float px) {
        return (int) (px / APP.getAppContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Inches to pixels, from the screen's horizontal dpi.
     */
    public static int inToPixel(Context context, float inch) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, inch, context.getResources().getDisplayMetrics());
    }

    public static int sp2px(Context context, float sp) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public static int spToPixel(Context context, int sp) {
        return sp2px(context, sp);
    }

    public static int getStatusBarHeight() {
        Resources res = APP.getAppContext().getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static int getNavigationBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * Height of the bottom bar: the real screen height minus the usable height.
     */
    public static int getBottomStatusHeight(Activity activity) {
        WindowManager wm = activity.getWindowManager();
        DisplayMetrics real = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(real);
        DisplayMetrics usable = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(usable);
        return real.heightPixels - usable.heightPixels;
    }

    public static boolean isScreenPortrait() {
        return APP.getAppContext().getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Distance between two points, in whole pixels.
     */
    public static int calculateA2B(Point a, Point b) {
        return (int) Math.sqrt((double) (a.x - b.x) * (a.x - b.x) + (double) (a.y - b.y) * (a.y - b.y));
    }

    /**
     * |dy / dx| of the move from a to b; a vertical move gives Float.MAX_VALUE.
     */
    public static float calculateGradient(Point a, Point b) {
        if (a.x == b.x) {
            return Float.MAX_VALUE;
        }
        return Math.abs((float) (b.y - a.y) / (b.x - a.x));
    }

    /**
     * Eases a 0..1 distance ratio for snap durations, as the framework pagers do.
     */
    public static float distanceInfluenceForSnapDuration(float f) {
        f -= 0.5f;
        f *= 0.3f * Math.PI / 2.0f;
        return (float) Math.sin(f);
    }

    // ---------------------------------------------------------------- clicks and popups

    public static boolean inQuickClick() {
        return inQuickClick(QUICK_CLICK_MS);
    }

    /**
     * True when the previous accepted tap was less than interval ms ago; otherwise the tap is
     * accepted and its time kept.
     */
    public static synchronized boolean inQuickClick(long interval) {
        long now = System.currentTimeMillis();
        if (now - sLastClickTime < interval && now >= sLastClickTime) {
            return true;
        }
        sLastClickTime = now;
        return false;
    }

    public static synchronized void resetLastClickTime() {
        sLastClickTime = 0;
    }

    public static synchronized void showPopupView() {
        sPopupViewCount++;
    }

    public static synchronized void dismissPopupView() {
        if (sPopupViewCount > 0) {
            sPopupViewCount--;
        }
    }

    public static synchronized int getCurPopupViewCount() {
        return sPopupViewCount;
    }

    public static void setPopupWindowLayoutType(PopupWindow popupWindow, int layoutType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupWindow.setWindowLayoutType(layoutType);
        } else {
            try {
                Method method = PopupWindow.class.getMethod("setWindowLayoutType", int.class);
                method.invoke(popupWindow, layoutType);
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    public static void determinFirstPosition(View view) {
        if (view != null) {
            view.getLocationOnScreen(position1);
        }
    }

    /**
     * Runs the task at once when an account is logged in, otherwise after the login.
     */
    public static void checkLoginOrExecute(Activity activity, Runnable runnable) {
        if (Account.getInstance().isLoggedIn()) {
            runnable.run();
        } else {
            LoginHelper.requireLogin(activity, runnable);
        }
    }

    // ---------------------------------------------------------------- views

    public static void setContentDesc(View view, String desc) {
        if (view != null) {
            view.setContentDescription(desc);
        }
    }

    /**
     * A preference has no view of its own; its description is kept as its summary-less tag.
     */
    public static void setContentDesc(android.preference.Preference preference, String desc) {
        if (preference != null) {
            preference.getExtras().putString("contentDescription", desc);
        }
    }

    public static void removeView(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static void OpenHardwareAccelerated(View view) {
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public static void closeHardwareAccelerated(View view) {
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Turns the accessibility services off for this view tree by disabling the manager's state
     * listener; web views otherwise slow down with them on.
     */
    public static void disableAccessibility(Context context) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                if (am != null && am.isEnabled()) {
                    Method set = am.getClass().getDeclaredMethod("setState", int.class);
                    set.setAccessible(true);
                    set.invoke(am, 0);
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    /**
     * Dialog content gets a side margin of 20dp so it sits centered with a gap to the screen.
     */
    public static void applyAlertDialogCenterMargin(View view) {
        if (view == null) {
            return;
        }
        int margin = dipToPixel2(20);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).leftMargin = margin;
            ((ViewGroup.MarginLayoutParams) lp).rightMargin = margin;
            view.setLayoutParams(lp);
        } else {
            view.setPadding(margin, view.getPaddingTop(), margin, view.getPaddingBottom());
        }
    }

    public static void limitInputLength(TextView textView, int maxLength) {
        textView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    /**
     * Title bar buttons get a pressed state over a clear background.
     */
    public static void setActionBarBackground(View view, Context context) {
        if (view != null) {
            view.setBackground(getItemBackground());
        }
    }

    /**
     * A list item background: clear, and a light gray while pressed.
     */
    public static Drawable getItemBackground() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x0D000000));
        drawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return drawable;
    }

    public static GradientDrawable getShapeRoundBg(int strokeWidth, int strokeColor, int radius, int color) {
        return getShapeRoundBg(strokeWidth, strokeColor, (float) radius, color);
    }

    public static GradientDrawable getShapeRoundBg(int strokeWidth, int strokeColor, float radius, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    public static GradientDrawable getShapeRoundBg(int strokeWidth, int strokeColor, float[] radii, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(radii);
        drawable.setColor(color);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    /**
     * Colors for the normal, pressed and disabled states, in that order of the arguments.
     */
    public static ColorStateList createColorStateList(int normal, int pressed, int disabled) {
        int[][] states = new int[][]{
                {android.R.attr.state_pressed},
                {android.R.attr.state_selected},
                {-android.R.attr.state_enabled},
                {}
        };
        return new ColorStateList(states, new int[]{pressed, pressed, disabled, normal});
    }

    /**
     * Shrinks the hint label and lifts it above its field.
     */
    public static AnimatorSet getAnimator(TextView label) {
        label.setPivotX(0);
        label.setPivotY(0);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(label, "scaleX", 1f, 0.75f),
                ObjectAnimator.ofFloat(label, "scaleY", 1f, 0.75f),
                ObjectAnimator.ofFloat(label, "translationY", 0, -dipToPixel2(18)));
        set.setDuration(200);
        return set;
    }

    /**
     * The reverse of getAnimator: the label grows back into the field.
     */
    public static AnimatorSet getBigAnimator(TextView label) {
        label.setPivotX(0);
        label.setPivotY(0);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(label, "scaleX", 0.75f, 1f),
                ObjectAnimator.ofFloat(label, "scaleY", 0.75f, 1f),
                ObjectAnimator.ofFloat(label, "translationY", -dipToPixel2(18), 0));
        set.setDuration(200);
        return set;
    }

    public static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
        if (activity != null) {
            activity.overridePendingTransition(enterAnim, exitAnim);
        }
    }

    /**
     * Opening transition for a new page: slides in from the right.
     */
    public static void setStartActivitTransition(Activity activity) {
        overridePendingTransition(activity, android.R.anim.slide_in_left, android.R.anim.fade_out);
    }

    public static void convertActivityToTranslucent(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.setTranslucent(true);
            return;
        }
        try {
            Class<?> listener = null;
            for (Class<?> c : Activity.class.getDeclaredClasses()) {
                if (c.getSimpleName().contains("TranslucentConversionListener")) {
                    listener = c;
                }
            }
            Method method = Activity.class.getDeclaredMethod("convertToTranslucent", listener, android.app.ActivityOptions.class);
            method.setAccessible(true);
            method.invoke(activity, null, null);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    public static void convertActivityFromTranslucent(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.setTranslucent(false);
            return;
        }
        try {
            Method method = Activity.class.getDeclaredMethod("convertFromTranslucent");
            method.setAccessible(true);
            method.invoke(activity);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Draws the whole page of the web view, not only its visible part.
     */
    public static Bitmap getWebViewBitmap(Context context, WebView webView) {
        int width = webView.getWidth();
        int height = (int) (webView.getContentHeight() * webView.getScale());
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        webView.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void setCover(CoverView coverView, String url) {
        ImageUtils.loadCover(coverView, url, null);
    }

    public static Typeface getNumberTypeFace() {
        if (sNumberTypeface == null) {
            sNumberTypeface = Typeface.create("sans-serif-condensed", Typeface.BOLD);
        }
        return sNumberTypeface;
    }

    // ---------------------------------------------------------------- colors

    public static boolean isNightMode() {
        return ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
    }

    /**
     * In night mode the color is dimmed to 40% brightness; in day mode it is returned as it is.
     */
    public static int getNightColor(int color) {
        if (!isNightMode()) {
            return color;
        }
        return Color.argb(Color.alpha(color), Color.red(color) * 2 / 5, Color.green(color) * 2 / 5,
                Color.blue(color) * 2 / 5);
    }

    /**
     * A dark veil for images in night mode, none in day mode.
     */
    public static ColorFilter getNightModeColorFilter() {
        return isNightMode() ? new PorterDuffColorFilter(getNightShadowColor(), PorterDuff.Mode.SRC_ATOP) : null;
    }

    public static int getNightShadowColor() {
        return isNightMode() ? 0x66000000 : Color.TRANSPARENT;
    }

    /**
     * Color between from and to at the fraction (0..1), per channel.
     */
    public static int getColor(float fraction, int from, int to) {
        int a = (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * fraction);
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * fraction);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * fraction);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction);
        return Color.argb(a, r, g, b);
    }

    public static int getAlphaColor(float alpha, int color) {
        return (color & 0x00FFFFFF) | ((int) (alpha * 255) << 24);
    }

    /**
     * Replaces the alpha of a color written as hex text, "#RRGGBB" or "#AARRGGBB", with the two hex
     * digits given; returns the eight hex digits without "#".
     */
    public static String colorChangeAlpha(String color, String alpha) {
        String hex = color.startsWith("#") ? color.substring(1) : color;
        if (hex.length() == 8) {
            hex = hex.substring(2);
        }
        return alpha + hex;
    }

    public static int getAverageColor(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        long r = 0, g = 0, b = 0;
        int count = 0;
        int step = Math.max(1, Math.min(width, height) / 50);
        for (int x = 0; x < width; x += step) {
            for (int y = 0; y < height; y += step) {
                int c = bitmap.getPixel(x, y);
                r += Color.red(c);
                g += Color.green(c);
                b += Color.blue(c);
                count++;
            }
        }
        if (count == 0) {
            return Color.BLACK;
        }
        return Color.rgb((int) (r / count), (int) (g / count), (int) (b / count));
    }

    /**
     * Raises the lightness of a Lab color to at least 80, leaving a and b.
     */
    public static double[] upperLuminanceColor(double[] lab) {
        if (lab != null && lab.length > 0 && lab[0] < 80) {
            lab[0] = 80;
        }
        return lab;
    }

    // ---------------------------------------------------------------- strings and params

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * key=value pairs joined by "&", values url-encoded, in the map's order.
     */
    public static String getUrledParamStr(Map<String, String> params) {
        return getUrledParamStr(params, null);
    }

    /**
     * Like getUrledParamStr(params), leaving out the pair whose key is except.
     */
    public static String getUrledParamStr(Map<String, String> params, String except) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey() == null || entry.getKey().equals(except)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(urlEncode(entry.getValue()));
        }
        return sb.toString();
    }

    /**
     * key=value pairs sorted by key and joined by "&", values as they are (the text to sign).
     */
    public static String getSortedParamStr(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
        }
        return sb.toString();
    }

    public static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Appends param ("a=b" or "a=b&c=d") to the url with "?" or "&".
     */
    public static String pinUrlParam(String url, String param) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(param)) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + param;
    }

    /**
     * The "more" text that goes with a book opened from a recommendation: its source page.
     */
    public static String getMoreJson(String source) {
        org.json.JSONObject json = new org.json.JSONObject();
        try {
            json.put("source", source);
        } catch (org.json.JSONException e) {
            LOG.e(e);
        }
        return json.toString();
    }

    /**
     * A book detail url whose bid names a book kept on the phone opens that book to read instead;
     * true when it did. more names the page the tap came from; a book opened here needs none.
     */
    public static boolean isGoToReadDetail(String url, Activity activity, String more) {
        if (TextUtils.isEmpty(url) || activity == null) {
            return false;
        }
        String bid;
        try {
            bid = Uri.parse(url).getQueryParameter("bid");
        } catch (Exception e) {
            return false;
        }
        if (TextUtils.isEmpty(bid) || !TextUtils.isDigitsOnly(bid)) {
            return false;
        }
        int bookId = Integer.parseInt(bid);
        if (DBAdapter.getInstance().queryBookID(bookId, 0) == null) {
            return false;
        }
        BookShelfNavigator.openBookByType(bookId, 0, url, false);
        return true;
    }

    public static String getBookChapDownloadURL(int bookId, int chapterId) {
        return URL.appendURLParam(URL.URL_CHAP_FEE + bookId + "&cp=" + chapterId + "&rt=3");
    }

    /**
     * The keyword inside the text is shown in the app's highlight color.
     */
    public static Spanned searchKeyWords2Html(String text, String keyword) {
        String html = TextUtils.htmlEncode(text == null ? "" : text);
        if (!TextUtils.isEmpty(keyword)) {
            String key = TextUtils.htmlEncode(keyword);
            html = html.replace(key, "<font color=\"#e8554d\">" + key + "</font>");
        }
        return Html.fromHtml(html);
    }

    /**
     * The text, cut to maxLen characters.
     */
    public static String getMaxLenStr(String text, int maxLen) {
        if (text == null || text.length() <= maxLen) {
            return text;
        }
        return text.substring(0, maxLen);
    }

    /**
     * The book name without its brackets 《》 and around spaces.
     */
    public static String getClearBookName(String name) {
        if (name == null) {
            return "";
        }
        return name.replace("《", "").replace("》", "").trim();
    }

    /**
     * A file name with the characters that file systems refuse replaced by "_".
     */
    public static String getLegalFileName(String name) {
        if (name == null) {
            return "";
        }
        return name.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_");
    }

    public static boolean isPhoneNumber(String text) {
        return Pattern.matches("^1\\d{10}$", text);
    }

    /**
     * Text that holds an http(s) address.
     */
    public static boolean isHtmlSource(String text) {
        if (text == null) {
            return false;
        }
        String lower = text.trim().toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public static int getIntValue(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Counts of 10,000 and more as "1.2万".
     */
    public static String getFormatNum(int num) {
        if (num < 10000) {
            return String.valueOf(num);
        }
        return String.format(Locale.US, "%.1f万", num / 10000f);
    }

    /**
     * Seconds as mm:ss, or hh:mm:ss from an hour on.
     */
    public static String getFormatDuration(long seconds) {
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    public static String fastFileSizeToM(long size) {
        return String.format(Locale.US, "%.1fM", size / 1048576f);
    }

    public static String fileSizeToM(long size) {
        return String.format(Locale.US, "%.2fM", size / 1048576f);
    }

    /**
     * Sizes in B, K, M or G.
     */
    public static String getFileSizeFormatStr(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1048576) {
            return String.format(Locale.US, "%.1fK", size / 1024f);
        } else if (size < 1073741824) {
            return String.format(Locale.US, "%.1fM", size / 1048576f);
        }
        return String.format(Locale.US, "%.1fG", size / 1073741824f);
    }

    public static boolean copyText(CharSequence text) {
        try {
            ClipboardManager cm = (ClipboardManager) APP.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("text", text));
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }

    public static InetAddress intToInet(int ip) {
        byte[] bytes = new byte[]{(byte) (ip & 0xff), (byte) (ip >> 8 & 0xff), (byte) (ip >> 16 & 0xff),
                (byte) (ip >> 24 & 0xff)};
        try {
            return InetAddress.getByAddress(bytes);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Both arrays, one after the other.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] concat(T[] first, T[] second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        T[] result = (T[]) Array.newInstance(first.getClass().getComponentType(), first.length + second.length);
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * The items of others that are not in list.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ArrayList getDifferent(ArrayList<? extends IdeaItem> list, ArrayList others) {
        ArrayList result = new ArrayList();
        if (others == null) {
            return result;
        }
        for (Object item : others) {
            if (list == null || !list.contains(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Ideas in reading order: by their position (group id), then by time.
     */
    public static void sortServerIdeaBeanList(ArrayList<TopicIdea> list) {
        if (list == null) {
            return;
        }
        Collections.sort(list, new Comparator<TopicIdea>() {
            @Override
            public int compare(TopicIdea a, TopicIdea b) {
                int c = Double.compare(a.getGroupId(), b.getGroupId());
                return c != 0 ? c : Long.compare(a.getIdeaTime(), b.getIdeaTime());
            }
        });
    }

    // ---------------------------------------------------------------- dates and server time

    public static String getTimeFormatStr(Date date, String format) {
        if (TextUtils.isEmpty(format)) {
            format = "yyyy-MM-dd HH:mm:ss";
        }
        return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    public static String getTimeFormatStr(long time, String format) {
        return getTimeFormatStr(new Date(time), format);
    }

    public static String getyyyy_MM_dd(long time) {
        return getTimeFormatStr(time, "yyyy-MM-dd");
    }

    public static String getDateStr(Date date) {
        return getTimeFormatStr(date, "yyyy.MM.dd");
    }

    /**
     * Today as the number yyyyMMdd.
     */
    public static int getCurrDate() {
        return Integer.parseInt(getTimeFormatStr(new Date(), "yyyyMMdd"));
    }

    /**
     * date is a yyyyMMdd number, as from getCurrDate.
     */
    public static boolean isToday(int date) {
        return date == getCurrDate();
    }

    /**
     * Start of today, in milliseconds.
     */
    public static long getCurrentDayTimestamp() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Whole days between the two times (from minus to).
     */
    public static long dateDiff(long from, long to) {
        return (from - to) / (24L * 60 * 60 * 1000);
    }

    /**
     * True when the two times fall on the same day.
     */
    public static boolean compareToday(long time1, long time2) {
        return getyyyy_MM_dd(time1).equals(getyyyy_MM_dd(time2));
    }

    public static Date transferLongToDate(String format, long time) {
        return stringToDate(getTimeFormatStr(time, format), format);
    }

    public static Date stringToDate(String text, String format) {
        try {
            return new SimpleDateFormat(format, Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Milliseconds since the time.
     */
    public static long getTimePassed(long time) {
        return System.currentTimeMillis() - time;
    }

    /**
     * "刚刚", minutes, hours or days ago for the last week, the date after that.
     */
    public static String getTimeString(long passed, long time) {
        long minutes = passed / 60000;
        if (minutes < 1) {
            return "刚刚";
        } else if (minutes < 60) {
            return minutes + "分钟前";
        } else if (minutes < 24 * 60) {
            return minutes / 60 + "小时前";
        } else if (minutes < 7 * 24 * 60) {
            return minutes / (24 * 60) + "天前";
        }
        return getyyyy_MM_dd(time);
    }

    /**
     * Keeps the server time together with the phone time it was taken at.
     */
    public static void setServerTime(long serverTime) {
        SPHelperTemp.getInstance().setLong(SERVER_TIME_KEY, serverTime);
        SPHelperTemp.getInstance().setLong(SERVER_TIME_LOCAL_KEY, System.currentTimeMillis());
    }

    /**
     * The kept server time moved on by the phone time passed since; the phone time when none is
     * kept.
     */
    public static long getServerTime() {
        long serverTime = SPHelperTemp.getInstance().getLong(SERVER_TIME_KEY, 0);
        if (serverTime == 0) {
            return System.currentTimeMillis();
        }
        long local = SPHelperTemp.getInstance().getLong(SERVER_TIME_LOCAL_KEY, 0);
        return serverTime + (System.currentTimeMillis() - local);
    }

    public static long getServerTimeOrPhoneTime() {
        return DRMHelper.getServerTime();
    }

    /**
     * headers is the response header map (lower-case keys); its "date" syncs the server time.
     */
    @SuppressWarnings("unchecked")
    public static void setServerTimeFromHeader(Object headers) {
        if (!(headers instanceof Map)) {
            return;
        }
        Object date = ((Map<String, String>) headers).get("date");
        if (date == null) {
            return;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            DRMHelper.syncServerTime(format.parse(date.toString()).getTime());
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    // ---------------------------------------------------------------- reading time

    public static int getTodayReadingTime() {
        return TaskDbAdapter.getInstance().getTodayDuration(Account.getInstance().getUserName());
    }

    /**
     * Seconds read that are kept on the phone and not yet sent.
     */
    public static long getLocalAllReadingTime() {
        return TaskDbAdapter.getInstance().getTodayDuration(Account.getInstance().getUserName());
    }

    /**
     * Seconds listened that are kept on the phone and not yet sent.
     */
    public static long getLocalAllListenTime() {
        return TaskDbAdapter.getInstance().getClubListenDuration(Account.getInstance().getUserName());
    }

    /**
     * A book with a reading task: an online book (it has a book id).
     */
    public static boolean hasTask(BaseBookReader book) {
        return book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0;
    }

    // ---------------------------------------------------------------- settings and events

    public static void setSetting(SharedPreferences prefs, String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static void setSetting(SharedPreferences prefs, String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public static void setSetting(SharedPreferences prefs, String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    public static void setSetting(SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void setSetting(SharedPreferences prefs, String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /**
     * Name of upload topic n; test builds send to the "test." topics.
     */
    public static String getTopic(int n, boolean test) {
        String name;
        switch (n) {
            case 1:
                name = "client.user.click";
                break;
            case 2:
                name = "client.user.event";
                break;
            case 3:
                name = "client.user.show.rt";
                break;
            case 4:
                name = "client.user.show";
                break;
            default:
                name = "client.user.topic" + n;
                break;
        }
        return test ? "test." + name : name;
    }

    public static void clickEvent(Map<String, String> data) {
        BEvent.clickEvent(data, true, null);
    }

    public static void clickEvent(EventMapData data) {
        clickEvent(data, true);
    }

    public static void clickEvent(EventMapData data, boolean realTime) {
        BEvent.clickEvent(toEventMap(data), realTime, null);
    }

    public static void showEvent(Map<String, String> data) {
        BEvent.showEvent(data, false, null);
    }

    public static void showEvent(EventMapData data) {
        showEvent(data, false);
    }

    public static void showEvent(EventMapData data, boolean realTime) {
        BEvent.showEvent(toEventMap(data), realTime, null);
    }

    /**
     * The event's public fields that are set, as text; objects and lists as JSON.
     */
    public static Map<String, String> toEventMap(EventMapData data) {
        Map<String, String> map = new android.support.v4.util.ArrayMap<String, String>();
        if (data == null) {
            return map;
        }
        for (Field field : data.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                Object value = field.get(data);
                if (value == null) {
                    continue;
                }
                if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                    map.put(field.getName(), value.toString());
                } else {
                    map.put(field.getName(), com.alibaba.fastjson.JSON.toJSONString(value));
                }
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }
        return map;
    }

    /**
     * A book shown in a list, for the sensors data: page, book, position, author and source.
     */
    public static void bookShow2SensorData(String pageType, String bookId, String bookName, String position,
                                           String blockType, String blockName, String blockId, String author,
                                           String source, String ext1, String ext2) {
        BEvent.showEvent(bookSensorMap(pageType, bookId, bookName, position, blockType, blockName, blockId, author,
                source), false, null);
    }

    public static void bookClick2SensorData(String pageType, String bookId, String bookName, String position,
                                            String blockType, String blockName, String blockId, String author,
                                            String source) {
        BEvent.clickEvent(bookSensorMap(pageType, bookId, bookName, position, blockType, blockName, blockId, author,
                source), true, null);
    }

    public static Map<String, String> bookSensorMap(String pageType, String bookId, String bookName, String position,
                                                    String blockType, String blockName, String blockId,
                                                    String author, String source) {
        Map<String, String> map = new android.support.v4.util.ArrayMap<String, String>();
        putIfSet(map, "page_type", pageType);
        putIfSet(map, "cli_res_type", "book");
        putIfSet(map, "cli_res_id", bookId);
        putIfSet(map, "cli_res_name", bookName);
        putIfSet(map, "cli_res_pos", position);
        putIfSet(map, "block_type", blockType);
        putIfSet(map, "block_name", blockName);
        putIfSet(map, "block_id", blockId);
        putIfSet(map, "author", author);
        putIfSet(map, "source", source);
        return map;
    }

    private static void putIfSet(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    // ---------------------------------------------------------------- app and device

    public static int getNotificationIconId() {
        return APP.getAppContext().getApplicationInfo().icon;
    }

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean isAppOnForeground() {
        ActivityManager am = (ActivityManager) APP.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
        if (list == null) {
            return false;
        }
        String packageName = APP.getAppContext().getPackageName();
        for (ActivityManager.RunningAppProcessInfo info : list) {
            if (info.processName.equals(packageName)
                    && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAboveAndroidQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isGreaterAndroidP() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
    }

    public static boolean isMIUI() {
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    public static boolean isFlyme() {
        return Build.DISPLAY != null && Build.DISPLAY.toLowerCase(Locale.US).contains("flyme");
    }

    public static boolean isVivoPhone() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String getSystemProperty(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            return (String) c.getMethod("get", String.class).invoke(null, key);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The builds of the app under the MiDu name use their own keys and pages.
     */
    public static boolean isMiDu() {
        return "com.vellelor.cata.dryd".equals(APP.getPackageName());
    }

    public static boolean isMiDuFree() {
        return isMiDu();
    }

    public static boolean isLianYue() {
        return "com.vellelor.xincao.lianyue".equals(APP.getPackageName());
    }

    /**
     * The channels of the first group hide some entries while the review block is on.
     */
    public static boolean needFirstEditionPingBi() {
        return ReviewBlocker.getInstance().isFirstGroupBlocked();
    }

    /**
     * Shows a toast and returns true when the storage card can't be written.
     */
    public static boolean toastSdcard() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            APP.showToast("SD卡不可用");
            return true;
        }
        return false;
    }

    /**
     * Eye protection on or off; turning it on needs the overlay permission.
     */
    public static void changeProtectEyesMIUILocal(boolean enable) {
        changeProtectEyesMIUILocal(null, enable, null, null);
    }

    /**
     * Turning it on without the overlay permission asks for it and runs onDenied; a failure to
     * start the filter runs onFail. True when the new state was applied.
     */
    public static boolean changeProtectEyesMIUILocal(Object source, boolean enable, Runnable onDenied, Runnable onFail) {
        Context context = APP.getAppContext();
        if (!enable) {
            ConfigMgr.getInstance().getReadConfig().changeProtectEyes(false);
            ScreenFilterService.stopFilterService(context);
            return true;
        }
        if (!PermissionUtils.canDrawOverlays()) {
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                LOG.e(e);
            }
            if (onDenied != null) {
                onDenied.run();
            }
            return false;
        }
        try {
            ConfigMgr.getInstance().getReadConfig().changeProtectEyes(true);
            ScreenFilterService.startFilterService(context);
            ScreenFilterService.updateFilter(context, true);
            return true;
        } catch (Exception e) {
            LOG.e(e);
            if (onFail != null) {
                onFail.run();
            }
            return false;
        }
    }

    public static PackageInfo getPackageInfoByPackageName(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * MD5 of the package's first signature, or null.
     */
    public static String getPackageSignatureByPackageName(Context context, String packageName) {
        PackageInfo info = getPackageInfoByPackageName(context, packageName);
        if (info == null || info.signatures == null || info.signatures.length == 0) {
            return null;
        }
        return MD5.getMD5(info.signatures[0].toByteArray());
    }

    public static String getPackageNameByPid(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo info : list) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /**
     * The first package that runs under the uid.
     */
    public static String getPackageNameByUidForZyGame(Context context, int uid) {
        String[] names = context.getPackageManager().getPackagesForUid(uid);
        return names == null || names.length == 0 ? null : names[0];
    }

    public static int getResArrayIndex(Context context, int arrayId, String value) {
        String[] values = context.getResources().getStringArray(arrayId);
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(value)) {
                return i;
            }
        }
        return -1;
    }

    public static String getResArrayValue(Context context, int arrayId, int index) {
        String[] values = context.getResources().getStringArray(arrayId);
        return index >= 0 && index < values.length ? values[index] : "";
    }

    public static int getJNIKeyEventCode(KeyEvent event) {
        return event.getKeyCode();
    }

    public static int getJNIKeyEventAction(KeyEvent event) {
        return event.getAction();
    }

    public static int getJNIMotionEventAction(MotionEvent event) {
        return event.getAction() & MotionEvent.ACTION_MASK;
    }

    // ---------------------------------------------------------------- reflection

    /**
     * The field's value, looked up in the class and its super classes.
     */
    public static Object getField(Object obj, String name) {
        try {
            Field field = getFieldInClass(obj.getClass(), name);
            return field == null ? null : field.get(obj);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    public static Field getFieldInClass(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // on to the super class
            }
        }
        return null;
    }

    /**
     * Sets the field declared in the object's own class.
     */
    public static void setField(Object obj, String name, Object value) {
        try {
            Field field = obj.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(obj, value);
        } catch (Exception e) {
            setFieldAllClass(obj, name, value);
        }
    }

    /**
     * Sets the field wherever the class or its super classes declare it.
     */
    public static void setFieldAllClass(Object obj, String name, Object value) {
        Field field = getFieldInClass(obj.getClass(), name);
        if (field == null) {
            return;
        }
        try {
            field.set(obj, value);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public static Method getMethod(Class<?> cls, String name, Class<?>... types) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // on to the super class
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- files and streams

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    public static void close(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public static String readString(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            int n;
            while ((n = reader.read(buf)) != -1) {
                sb.append(buf, 0, n);
            }
            return sb.toString();
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            close(reader);
        }
    }

    public static String readString(String path) {
        if (!FILE.isExist(path)) {
            return null;
        }
        try {
            return readString(new FileInputStream(path));
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    public static String readJson(String path) {
        return readString(path);
    }

    public static boolean writeString(String path, String text) {
        FILE.createDirWithFile(path);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            out.write(text.getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            close(out);
        }
    }

    public static boolean saveGzipData(String path, String text) {
        FILE.createDirWithFile(path);
        GZIPOutputStream out = null;
        try {
            out = new GZIPOutputStream(new FileOutputStream(path));
            out.write(text.getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            close(out);
        }
    }

    public static String readGzipData(String path) {
        if (!FILE.isExist(path)) {
            return null;
        }
        try {
            return readString(new GZIPInputStream(new FileInputStream(path)));
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /**
     * Copies the asset (or, when that fails, the file at assetName) to toDir + fileName.
     */
    public static boolean copy(Context context, String assetName, String toDir, String fileName) {
        InputStream in = null;
        OutputStream out = null;
        try {
            try {
                in = context.getAssets().open(assetName);
            } catch (Exception e) {
                in = new FileInputStream(assetName);
            }
            String name = new File(fileName).getName();
            FILE.createDir(toDir);
            out = new FileOutputStream(new File(toDir, name));
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * Describes whether the cache dir can be written: the text goes into error reports.
     */
    public static String testWriteFile() {
        String path = PATH.getCacheDir() + "test_write.tmp";
        boolean ok = FILE.writeFile("test".getBytes(), path);
        FILE.delete(path);
        return "testWrite:" + ok + ",dir:" + PATH.getCacheDir();
    }

    public static Uri getFileUrl(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    public static String getCapturedHtmlImagePath(String url) {
        return PATH.getCacheDir() + "html_" + MD5.getMD5(url) + ".jpg";
    }

    public static String getGalleryImagePath(String imagePath) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return dir.getAbsolutePath() + File.separator + new File(imagePath).getName();
    }

    /**
     * Writes the bitmap as JPEG to path; the path, or "" when it failed.
     */
    public static String saveImageToTmp(Context context, String path, Bitmap bitmap) {
        FILE.createDirWithFile(path);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return path;
        } catch (Exception e) {
            LOG.e(e);
            return "";
        } finally {
            close(out);
        }
    }

    /**
     * Copies the image into the pictures folder and tells the media store.
     */
    public static boolean copyImageToGallery(Context context, String imagePath) {
        String target = getGalleryImagePath(imagePath);
        if (FILE.copy(imagePath, target) == -1) {
            return false;
        }
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(target))));
        return true;
    }

    /**
     * The path of a file:// uri, or of a content uri whose path already names a file.
     */
    public static String parseInternalPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = uri.getPath();
        if (path != null && new File(path).exists()) {
            return path;
        }
        return null;
    }

    /**
     * The file path a content uri stands for, from the media store's data column.
     */
    public static String parseUriFile(Activity activity, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            close(cursor);
        }
        return null;
    }

    /**
     * File provider uris carry the root name first: "/root/path..." stands for the external
     * storage path.
     */
    public static String parseUriByFileProviderRoot(Uri uri) {
        String path = uri == null ? null : uri.getPath();
        if (path == null) {
            return null;
        }
        int slash = path.indexOf('/', 1);
        if (slash < 0) {
            return null;
        }
        String file = Environment.getExternalStorageDirectory().getAbsolutePath() + path.substring(slash);
        return new File(file).exists() ? file : null;
    }

    /**
     * Copies the uri's content into dir under its display name; the new path, or null.
     */
    public static String parseAndCopyUriFile(Activity activity, Uri uri, String dir) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            close(cursor);
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String path = dir + getLegalFileName(name);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = activity.getContentResolver().openInputStream(uri);
            FILE.createDir(dir);
            out = new FileOutputStream(path);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return path;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            close(in);
            close(out);
        }
    }

    // ---------------------------------------------------------------- ciphers

    /**
     * Local files are kept with each character xor-ed by a fixed key; the same call turns them
     * back.
     */
    public static String encrypt(String text) {
        if (text == null) {
            return null;
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ 0x1F);
        }
        return new String(chars);
    }

    public static byte[] desDecrypt(byte[] data, String key) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key.getBytes())));
            return cipher.doFinal(data);
        } catch (Exception e) {
            LOG.e(e);
            return new byte[0];
        }
    }
}
