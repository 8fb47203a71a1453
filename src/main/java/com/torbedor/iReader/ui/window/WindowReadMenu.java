/*
 * Builds and drives the bottom pop-up menu of the book reader: a progress-jump bar with previous
 * and next chapter buttons, a brightness panel, a settings panel for font size, font, style and
 * theme, a row of menu icons, and a strip holding an ad banner and a TTS button. The host sets
 * data and listeners first (setMenus, initBright, setListenerFont, initWindowReadProgress, the
 * click listeners), and only then calls build, because build reads those fields when it creates
 * the views. User actions go to the reader `core` or to the host's callbacks (IWindowMenu,
 * ListenerFont, ListenerBright, StyleItemListener, ListenerChangeSeek). The host then pushes
 * reader state back through onChangeDivideStatus, refreshChapUI and refreshWhenNightChanged, and
 * setReadTheme repaints every child from ColorUtils2.
 */
package com.torbedor.iReader.ui.window;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.Line_SwitchCompat_Land;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.ImageStyleView;
import com.torbedor.iReader.ui.extension.view.ImageView_TH;

import analytics.AnalyticsTracker;
import analytics.EventTracker;
import app.core.FontManager;
import zalverel.listener.ListenerChangeSeek;
import zalverel.listener.StyleItemListener;
import app.ad.pendant.AdManager;
import app.ad.pendant.PendantData;
import app.freemode.TryUsePrivilegeManager;
import zalverel.c7JatnSX4O.AutoReadRecorder;
import zalverel.c7JatnSX4O.ColorUtils2;
import app.reader.DayThemeSettings;
import app.reader.SortableItem;
import app.util2.CartoonConfig;
import app.util2.StorageUtil;
import app.util2.StringUtils;
import zalverel.listener.OnCheckListener;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Menu window whose fields are public and also exposed through static helpers, so other classes
 * can read and drive its state directly.
 */
public class WindowReadMenu extends WindowBase {
    public static final int CHANGE_LAYOUT = 3;
    public static final String DEFAULT_FONT_NAME = "系统默认";
    public static final int CHANGE_STYLE = 2;
    public static final int CHANGE_THEME = 1;
    // 百分比进度放大一万倍
    public final int maxPercent = 10000;
    // -------------- 字体 ----------------
    public Map<String, SortableItem> layouts;
    public Map<String, SortableItem> styles;
    public Map<String, SortableItem> themes;
    // 是否分页模式
    public boolean isPageCount;
    public View readJumpView;
    public core reader;
    public ViewGroup themeContainer;
    public ViewGroup styleContainer;
    public View bottomLayout;
    public View mJumpLayout;
    public TextView gotoFontView;
    public Line_SeekBar readJumpSeekBar;
    public TextView nextChapView;
    public TextView preChapView;
    public SeekBar disableSeekBar;
    public TextView pagePercentView;
    public TextView chapNameView;
    public IWindowMenu windowMenu;
    public NightShadowLinearLayout nightBottomLayout;
    /**
     * 设置布局
     */
    public View settingLayout;
    /**
     * 亮度布局
     */
    public View brightLayout;
    public Line_SwitchCompat_Land autoScrollSwitch;
    public Line_SwitchCompat_Land sysLightSwitch;
    public Line_SwitchCompat_Land proEyeSwitch;
    public ImageView fontMinusView;
    public ImageView fontAddView;
    public ImageView resetImageView;
    public ImageView mIconView;
    public WindowReadType mWindowReadType;
    /**
     * Not read or written anywhere in this class.
     */
    public boolean mStateFlag;
    public ArrayList<MenuItem> menus;
    public int mBookId;
    /**
     * Step applied by the plus and minus buttons of both seek bars; build and initBrightView set
     * it as a negative value and a positive value.
     */
    public int mMuilt = 1;
    /**
     * Upper bound of the jump bar: page count minus one in page mode, maxPercent in percent mode;
     * initWindowReadProgress, setProgress and onChangeDivideStatus fill it.
     */
    public int mMaxValue;
    public int mMinValue;
    /**
     * -1 until a reading position is known; in page mode it keeps its last value when the reader
     * reports a negative page index.
     */
    public int mCurProgress = -1;
    public boolean mIsNotCover;
    public boolean mIsGiftSwitchOn;
    // 分页是否完成
    public boolean pageDivideFinished = true;
    public String chapterName;
    public Line_SeekBar brightSeekBar;
    /**
     * Handles taps on the icon row built in build; the clicked item's MenuItem comes from the view
     * tag set in createMenuItemView.
     */
    public View.OnClickListener menuItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MenuItem item = (MenuItem) view.getTag();

            switch (item.mId) {
                // Toggles night mode locally and relabels this item; it then falls through to
                // windowMenu, which applies the change.
                case 14:
                    isNightMode = !isNightMode;
                    // Assumes the menu_item_defaut layout puts the icon at child 0 and the label
                    // at child 1.
                    ViewGroup parent = (ViewGroup) view;
                    ((ImageView_TH) parent.getChildAt(0)).setImageResource(readModeIcon());
                    ((TextView) parent.getChildAt(1)).setText(isNightMode ? R.string.menu_setting_read_mode_day
                            : R.string.menu_setting_read_mode_night);
                    Util.setContentDesc(view, isNightMode ? "daylight_mode_button" : "night_mode_button");
                    break;
                case 3:
                    // Ignores repeated taps inside Util's quick-click window, so two toggles
                    // cannot start overlapping animations.
                    if (Util.inQuickClick()) {
                        return;
                    }
                    // Opens the brightness panel when it is closed; otherwise closes it and brings
                    // back the jump layout, animating between the three panels with showLayout.
                    boolean isBrightShowing = brightLayout.getVisibility() == View.VISIBLE;
                    if (isBrightShowing) {
                        brightLayout.setVisibility(View.GONE);
                        mJumpLayout.setVisibility(View.VISIBLE);
                        settingLayout.setVisibility(View.GONE);
                        showLayout(mJumpLayout, brightLayout, settingLayout);
                    } else {
                        brightLayout.setVisibility(View.VISIBLE);
                        mJumpLayout.setVisibility(View.GONE);
                        settingLayout.setVisibility(View.GONE);
                        showLayout(brightLayout, mJumpLayout, settingLayout);
                    }

                    // 打开亮度设置 图片置亮
                    ImageView_TH bgRight = getMenuItemImage((ViewGroup) view.getParent(), 1);
                    if (bgRight != null) {
                        bgRight.setImageResource(isBrightShowing ? R.drawable.ic_read_item_bright : R.drawable.ic_read_item_bright_s);
                        ColorUtils2.applyIconTheme(bgRight);
                    }
                    ImageView_TH setting = getMenuItemImage((ViewGroup) view.getParent(), 3);
                    if (setting != null) {
                        setting.setImageResource(R.drawable.ic_read_setting);
                        ColorUtils2.applyIconTheme(setting);
                    }
                    AutoReadRecorder.recordBrightClick(String.valueOf(mBookId), reader.getBookInfo().mTitle);
                    // Panel toggles return early, so windowMenu is not told about them and the
                    // window stays open.
                    return;
                case 1:
                    if (Util.inQuickClick()) {
                        return;
                    }
                    // Same toggle as the brightness case, but for the settings panel, with the two
                    // icon roles reversed.
                    boolean isSettingShow = settingLayout.getVisibility() == View.VISIBLE;
                    if (isSettingShow) {
                        settingLayout.setVisibility(View.GONE);
                        brightLayout.setVisibility(View.GONE);
                        mJumpLayout.setVisibility(View.VISIBLE);
                        showLayout(mJumpLayout, settingLayout, brightLayout);
                    } else {
                        settingLayout.setVisibility(View.VISIBLE);
                        brightLayout.setVisibility(View.GONE);
                        mJumpLayout.setVisibility(View.GONE);
                        showLayout(settingLayout, mJumpLayout, brightLayout);
                    }

                    // 打开设置设置 图片置亮
                    ImageView_TH settings = getMenuItemImage((ViewGroup) view.getParent(), 3);
                    if (settings != null) {
                        settings.setImageResource(isSettingShow ? R.drawable.ic_read_setting : R.drawable.ic_read_setting_s);
                        ColorUtils2.applyIconTheme(settings);
                    }
                    ImageView_TH bright = getMenuItemImage((ViewGroup) view.getParent(), 1);
                    if (bright != null) {
                        bright.setImageResource(R.drawable.ic_read_item_bright);
                        ColorUtils2.applyIconTheme(bright);
                    }
                    AutoReadRecorder.recordSettingClick(String.valueOf(mBookId), reader.getBookInfo().mTitle);
                    return;
                default:
                    // Any other item closes the window before the host handles it.
                    close();
                    break;
            }

            if (windowMenu != null) {
                windowMenu.onClickItem(item, view);
            }
        }
    };
    /**
     * Listener for the progress-jump bar: onSeek commits a position and adjust runs on every move
     * to update the labels.
     */
    public ListenerSeek fontSeekListener = new ListenerSeek() {
        @Override
        public void onSeek(View v, int progress, int max) {
            // The stored value is what seekChangeListener receives; the host uses it to jump.
            mCurProgress = progress;
            if (seekChangeListener != null) {
                seekChangeListener.onSeekChanged(v, mCurProgress);
            }
            if (reader.getBookInfo() != null) {
                EventTracker.clickBlockEvent("reading", reader.getBookInfo().mTitle, "" + reader.getBookInfo().mBookID, "slide", "", "", "", null);
            }
        }

        @Override
        public void adjust(View v, int progress, int max) {
            // Guards the percent division in setPagePercent against a zero max and ignores
            // negative positions.
            if (progress < 0 || max <= 0) {
                return;
            }
            if (pageDivideFinished || isPageCount == false) {
                setPagePercent(progress, max);
            }

            // 拖动进度时显示跳转提示
            try {
                // The jump hint fades in only if the user is dragging (the seek bar tags itself
                // with a Boolean true), the jump layout is visible, the hint is hidden and
                // progress is not zero. Any exception from this UI step is swallowed so the labels
                // below still update.
                if (progress != 0 && readJumpView != null) {
                    if (mJumpLayout.getVisibility() == View.VISIBLE) {
                        if (readJumpView.getVisibility() == View.GONE) {

                            // 拖动中淡入跳转提示
                            Object tag = v.getTag(R.id.id_read_menu_seekbar_tracking);
                            if (tag != null && (tag instanceof Boolean) && (boolean) tag) {
                                readJumpView.setAlpha(0f);
                                readJumpView.setVisibility(View.VISIBLE);
                                ObjectAnimator.ofFloat(readJumpView, "alpha", 0f, 1f).setDuration(400).start();
                                // 同时淡出想法入口
                                if (mIdeaEntranceView != null && mIdeaEntranceView.getVisibility() == View.VISIBLE) {
                                    ObjectAnimator.ofFloat(mIdeaEntranceView, "alpha", 1f, 0f).setDuration(400).start();
                                }
                            }

                        } else {
                            // Already visible: restore full opacity in case an earlier fade left
                            // it partly transparent.
                            readJumpView.setAlpha(1f);
                        }
                    }
                }
            } catch (Throwable throwable) {
            }
            String title = null;
            // In percent mode progress is turned back into a fraction: 2500 / 10000 gives 0.25.
            if (isPageCount) {
                title = reader.getChapterNameByPageIndex(progress);
            } else {
                title = reader.getChapterNameByPercent(progress / (float) maxPercent);
            }
            // An unknown chapter clears the label instead of leaving the previous chapter's name.
            if (title != null) {
                chapterName = title;
                setChapName(title);
            } else {
                setChapName("");
            }
        }
    };
    /**
     * Toggled by menu item 14 and by setNightCheck; it decides the icon and text from
     * readModeIcon.
     */
    public boolean isNightMode;// 是否是夜间模式
    public ListenerSeekBtnClick seekBtnClickListener;
    public boolean isSysBright;//是否跟随系统
    public StyleItemListener styleItemListener;
    public ListenerChangeSeek seekChangeListener;
    /**
     * Shared check handler for the system-brightness and eye-protection switches.
     */
    public OnCheckListener checkListener = new OnCheckListener() {
        @Override
        public void onCheck(View v, boolean check) {
            if (v == sysLightSwitch) {
                // Passes the new follow-system state to brightListener; this requires
                // setListenerBright to have been called.
                isSysBright = check;
                brightListener.onSwitchSys(isSysBright);
            } else if (v == proEyeSwitch) {

                // 判断护眼模式是否开启成功
                boolean beforeState = ConfigMgr.getInstance().getReadConfig().mProtectEyes;

                Util.changeProtectEyesMIUILocal(check);

                boolean afterState = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
                if (!beforeState && !afterState) {
                    proEyeSwitch.setChecked(beforeState);
                }
                AutoReadRecorder.recordEyeProtectClick(String.valueOf(mBookId), reader.getBookInfo().mTitle);
            }
        }
    };
    public ListenerBright brightListener;
    public int mCurBrightProgress = -1;
    /**
     * Brightness slider listener; only continuous adjust events matter, and the slider's range is
     * set to 10..100 in initBrightView.
     */
    public ListenerSeek brightSeekListener = new ListenerSeek() {
        @Override
        public void onSeek(View v, int progress, int max) {
        }

        @Override
        public void adjust(View v, int progress, int max) {
            // Skips repeated callbacks that carry the same value, so brightListener hears only
            // real changes.
            if (mCurBrightProgress != progress) {
                mCurBrightProgress = progress;
                if (brightListener != null) {
                    brightListener.onChangeBright(mCurBrightProgress);
                }

                // Moving the slider by hand switches off "follow system brightness".
                if (sysLightSwitch.isChecked()) {
                    sysLightSwitch.setChecked(false);
                }
            }
        }
    };
    /**
     * Debounces font-size changes: scheduleFontChange queues message 3, and this handler passes
     * the fontSize current at delivery time to fontListener. The no-argument Handler binds to the
     * looper of the thread that builds this view.
     */
    public Handler fontHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3:
                    if (fontListener != null) {
                        fontListener.onChangeFontSize(fontSize);
                    }
                    break;
            }
        }
    };

    public ListenerFont fontListener;
    public int fontSize;
    public boolean mIsOnlineBook;
    public ImageView mIdeaEntranceView;
    public View.OnClickListener ideaClickListener;
    public int minFontSize;
    public int maxFontSize;
    public List<String> fontNames;
    public TextView fontSizeView;
    public TextView fontSizeLabelView;
    public TextView readStyleView;
    public TextView themeView;
    public TextView moreSettingView;
    public TextView flipModeView;
    /**
     * A long press on minus or plus starts a repeating adjustment that runs while the button stays
     * pressed; returning true consumes the event, so the plain click does not fire as well.
     */
    public View.OnLongClickListener fontLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (v == fontMinusView) {
                startRepeatAdjust(v, -1);
            } else if (v == fontAddView) {
                startRepeatAdjust(v, 1);
            }
            return true;
        }
    };
    public View.OnClickListener fontClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The font entry asks the host to open font selection; fontListener must already be
            // set.
            if (v.getId() == R.id.goto_font_textview) {
                BEvent.event("Typeface1");
                fontListener.tryLoadFont();
            } else if (v.getId() == R.id.font_size_minus) {
                // onAjust has already clamped and shown the new size. When it reports a limit, a
                // toast is shown and no change is sent; otherwise the change is debounced.
                if (onAjust(-1)) {
                    APP.showToast(R.string.toast_font_reach_min);
                } else {
                    scheduleFontChange();
                }

                AutoReadRecorder.recordFontSizeClick(String.valueOf(mBookId), reader.getBookInfo().mTitle);
                AnalyticsTracker.trackButtonClick("阅读器", "readMachineChooseFont", "");
            } else if (v.getId() == R.id.font_size_add) {
                if (onAjust(1)) {
                    APP.showToast(R.string.toast_font_reach_max);
                } else {
                    scheduleFontChange();
                }

                AutoReadRecorder.recordFontSizeClick(String.valueOf(mBookId), reader.getBookInfo().mTitle);
                AnalyticsTracker.trackButtonClick("阅读器", "readMachineChooseFont", "");
            }


        }
    };
    public TextView pageInfoView;
    public String useStyle;
    public String useLayout;
    public String useTheme;
    public int selectedThemeIndex;
    public View placeholderView;
    /**
     * Theme chips in themeContainer carry their SortableItem as tag.
     */
    public View.OnClickListener themeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SortableItem themeItem = (SortableItem) view.getTag();
            // Highlights the chip first, so the selection shows even if the listener is not set.
            changeThemeSelected(themeItem);

            // 保留切换主题前的自动亮度设置
            boolean beforAutoState = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;

            if (styleItemListener != null) {
                styleItemListener.onSelected(themeItem, CHANGE_THEME);

                String selectedColorName = ColorUtils2.getSelectedColorName();
                if (!TextUtils.isEmpty(selectedColorName)) {
                    AnalyticsTracker.setProfileValue("reading_color_selected", selectedColorName);
                }
            }

            ConfigMgr.getInstance().getReadConfig().enableAutoBrightness(beforAutoState);

            ((ActivityBase) getContext()).setBrightnessToConfig();


        }
    };
    public int maxCount;
    /**
     * Style chips built in fillStyleItems; the flow matches the theme handler but tags the
     * selection as CHANGE_STYLE.
     */
    public View.OnClickListener styleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SortableItem styleItem = (SortableItem) view.getTag();
            changeStyleSelected(styleItem);
            if (styleItemListener != null) {
                styleItemListener.onSelected(styleItem, CHANGE_STYLE);
            }
        }
    };
    /**
     * Set in fillStyleItems to the item whose display name equals the def string.
     */
    public SortableItem defaultStyle;
    public View.OnClickListener preNextClickListener;
    /**
     * Two-decimal formatter; initWindowReadProgress creates it, so it must run before
     * setPagePercent formats a percent.
     */
    public DecimalFormat percentFormat;
    public String fontDisplayName;

    public WindowReadMenu(Context context) {
        super(context);
    }

    public WindowReadMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadMenu(Context context, AttributeSet attrs,
                          int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Static helpers below take the menu instance as an argument and forward to its fields or
     * private methods; the setters return the value they stored.
     */
    public static IWindowMenu getWindowMenu(WindowReadMenu windowReadMenu) {
        return windowReadMenu.windowMenu;
    }

    public static boolean isSysBright(WindowReadMenu windowReadMenu) {
        return windowReadMenu.isSysBright;
    }

    public static void applyScale(WindowReadMenu windowReadMenu, View view, float percent, int maxHeight) {
        windowReadMenu.applyScale(view, percent, maxHeight);
    }

    public static View getReadJumpView(WindowReadMenu windowReadMenu) {
        return windowReadMenu.readJumpView;
    }

    public static boolean setSysBright(WindowReadMenu windowReadMenu, boolean sysBright) {
        windowReadMenu.isSysBright = sysBright;
        return sysBright;
    }

    public static ListenerBright getBrightListener(WindowReadMenu windowReadMenu) {
        return windowReadMenu.brightListener;
    }

    public static void scheduleFontChange(WindowReadMenu windowReadMenu) {
        windowReadMenu.scheduleFontChange();
    }

    public static boolean isNightMode(WindowReadMenu windowReadMenu) {
        return windowReadMenu.isNightMode;
    }

    public static Line_SwitchCompat_Land getSysLightSwitch(WindowReadMenu windowReadMenu) {
        return windowReadMenu.sysLightSwitch;
    }

    public static StyleItemListener getStyleItemListener(WindowReadMenu windowReadMenu) {
        return windowReadMenu.styleItemListener;
    }

    public static View getSettingLayout(WindowReadMenu windowReadMenu) {
        return windowReadMenu.settingLayout;
    }

    public static void setPagePercent(WindowReadMenu windowReadMenu, int progress, int count) {
        windowReadMenu.setPagePercent(progress, count);
    }

    public static Line_SwitchCompat_Land getAutoScrollSwitch(WindowReadMenu windowReadMenu) {
        return windowReadMenu.autoScrollSwitch;
    }

    public static ImageView getFontAddView(WindowReadMenu windowReadMenu) {
        return windowReadMenu.fontAddView;
    }

    public static View getBrightLayout(WindowReadMenu windowReadMenu) {
        return windowReadMenu.brightLayout;
    }

    public static void startRepeatAdjust(WindowReadMenu windowReadMenu, View v, int direction) {
        windowReadMenu.startRepeatAdjust(v, direction);
    }

    public static int getReadModeIcon(WindowReadMenu windowReadMenu) {
        return windowReadMenu.readModeIcon();
    }

    public static ImageView getFontMinusView(WindowReadMenu windowReadMenu) {
        return windowReadMenu.fontMinusView;
    }

    public static ImageView_TH getMenuItemImage(WindowReadMenu windowReadMenu, ViewGroup parent, int index) {
        return windowReadMenu.getMenuItemImage(parent, index);
    }

    public static ListenerChangeSeek getSeekChangeListener(WindowReadMenu windowReadMenu) {
        return windowReadMenu.seekChangeListener;
    }

    public static int getFontSize(WindowReadMenu windowReadMenu) {
        return windowReadMenu.fontSize;
    }

    public static ListenerFont getFontListener(WindowReadMenu windowReadMenu) {
        return windowReadMenu.fontListener;
    }

    public static Line_SwitchCompat_Land getProEyeSwitch(WindowReadMenu windowReadMenu) {
        return windowReadMenu.proEyeSwitch;
    }

    public static boolean setNightMode(WindowReadMenu windowReadMenu, boolean night) {
        windowReadMenu.isNightMode = night;
        return night;
    }

    public static String setChapterName(WindowReadMenu windowReadMenu, String name) {
        windowReadMenu.chapterName = name;
        return name;
    }

    public static void setChapName(WindowReadMenu windowReadMenu, String str) {
        windowReadMenu.setChapName(str);
    }

    public static boolean isPageDivideFinished(WindowReadMenu windowReadMenu) {
        return windowReadMenu.pageDivideFinished;
    }

    public static boolean isPageCountMode(WindowReadMenu windowReadMenu) {
        return windowReadMenu.isPageCount;
    }

    public static core getReader(WindowReadMenu windowReadMenu) {
        return windowReadMenu.reader;
    }

    public static boolean shouldShowBanner(WindowReadMenu windowReadMenu, PendantData pendant) {
        return windowReadMenu.shouldShowBanner(pendant);
    }

    public static void bindAdBanner(WindowReadMenu windowReadMenu, PendantData pendant) {
        windowReadMenu.bindAdBanner(pendant);
    }

    /**
     * Looks up child `index` of a row built by createMenuItemView and returns its icon. Returns
     * null when the parent is null or the index is out of range.
     */
    private ImageView_TH getMenuItemImage(ViewGroup parent, int index) {
        if (parent == null) return null;
        View child = parent.getChildAt(index);
        if (null == child) return null;
        return (ImageView_TH) child.findViewById(R.id.menu_item_image);
    }

    private TextView getMenuItemText(ViewGroup parent, int index) {
        if (parent == null) return null;
        View child = parent.getChildAt(index);
        if (null == child) return null;
        return (TextView) child.findViewById(R.id.menu_item_text);
    }

    /**
     * Gives every ImageStyleView chip display type 4 and redraws it. Chips outside the theme
     * container also take the current background color; theme chips keep the skin colors set in
     * fillThemeItems.
     */
    private void setBottomBarItems(ViewGroup container) {
        if (container == null) return;
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = container.getChildAt(i);
            if (child instanceof ImageStyleView) {
                ImageStyleView styleView = (ImageStyleView) child;
                if (container != themeContainer) {
                    styleView.setColor(ColorUtils2.getBgColor());
                }
                styleView.setType(4);
                styleView.invalidate();
            }
        }
    }

    /**
     * Converts a non-empty chapter name with convertStrFanJian(…, 1) when the read config's
     * mLanguage flag is set; empty names are shown unchanged.
     */
    private void setChapName(String str) {
        if (chapNameView != null) {
            if (!TextUtils.isEmpty(str)) {
                if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
                    str = core.convertStrFanJian(str, 1);
                }
            }
            chapNameView.setText(str);
        }
    }

    @SuppressLint("SetTextI18n")
    private void setPagePercent(int progress, int count) {
        if (pagePercentView != null) {
            if (isPageCount) {
                pagePercentView.setText((progress + 1) + "/" + (count + 1));
            } else {
                double percent = Math.floor(progress * 10000.0F / count) / 100.0;
                pagePercentView.setText(percentFormat.format(percent) + "%");
            }
        }
    }

    public int getSettingVisible() {
        // Reports GONE when the settings layout has not been built yet.
        return settingLayout != null ? settingLayout.getVisibility() : GONE;
    }

    @Override
    public void addBottomBackground() {

    }

    @VersionCode(750)
    public Drawable getIdeaEntranceDrawable() {
        // The night variant is used when the general config's mEnableNight is set.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            return this.getResources().getDrawable(R.drawable.icon_idea_enter_night);
        }
        return this.getResources().getDrawable(R.drawable.icon_idea_enter_selector);
    }

    public void onclickTTS() {

    }

    @SuppressLint("RtlHardcoded")
    @Override
    public void build(int type) {
        // Views are created in a fixed order: the brightness and font panels read
        // mCurBrightProgress, fontSize and fontDisplayName, and the jump bar reads mMaxValue,
        // mMinValue and mCurProgress. All of these must be set before build is called.
        super.build(type);
        enableAnimation();
        mIsScreenPortrait = isScreenPortrait();
        final NightShadowLinearLayout bottomLayout = (NightShadowLinearLayout) mInflater.inflate(R.layout.pop_adjust_bottom, null);
        setNightLayoutColor(bottomLayout);
        bottomLayout.setPadding(CartoonConfig.getLeftPadding(), 0, 0, 0);
        this.bottomLayout = bottomLayout;
        initBrightView(bottomLayout);
        initFontView(bottomLayout);
        // 进度跳转布局，亮度和设置都未展开时可见
        mJumpLayout = bottomLayout.findViewById(R.id.pop_adjust_jump3);
        brightLayout = bottomLayout.findViewById(R.id.ll_bright);
        settingLayout = bottomLayout.findViewById(R.id.ll_setting);

        readJumpSeekBar = (Line_SeekBar) bottomLayout.findViewById(R.id.read_jump_group_id);
        readJumpSeekBar.setIsJustDownThumb(true);
        Drawable seekBg = getResources().getDrawable(R.drawable.tws_seekbar_bg);
        readJumpSeekBar.setmBackgroundDrawable(seekBg);
        Drawable progressDrawable = getResources().getDrawable(R.drawable.read_seek_bar_progress_drawable);
        readJumpSeekBar.setProgressDrawable(progressDrawable);
        readJumpSeekBar.setSplitTrack(false);
        readJumpSeekBar.setNeedDrawBG(true);

        // The two Aliquot objects give the seek bar its step buttons: the minus button moves by
        // -mMuilt and the plus button by +mMuilt.
        Aliquot minusAliquot = new Aliquot(0, 0, 1);
        Aliquot plusAliquot = new Aliquot(0, 0, 0);
        minusAliquot.mAliquotValue = -mMuilt;
        plusAliquot.mAliquotValue = mMuilt;
        disableSeekBar = (SeekBar) bottomLayout.findViewById(R.id.disable_skbProgress);
        readJumpSeekBar.setSeekParam(mMaxValue, mMinValue, mCurProgress, minusAliquot, plusAliquot, false);
        // 按页计数且没有页数时不能拖动
        if (isPageCount && mMaxValue <= 0) {
            readJumpSeekBar.setEnabled(false);
        }
        if (disableSeekBar != null) {
            // disableSeekBar has no visible thumb and takes no input; onChangeDivideStatus hides
            // it once pagination has finished.
            disableSeekBar.setThumb(new ColorDrawable(Color.TRANSPARENT));
            disableSeekBar.setEnabled(false);
        }
        readJumpSeekBar.setListenerSeek(fontSeekListener);
        readJumpSeekBar.setListenerBtnSeek(seekBtnClickListener);
        nextChapView = (TextView) bottomLayout.findViewById(R.id.read_next_Chap);
        preChapView = (TextView) bottomLayout.findViewById(R.id.read_pre_Chap);
        // Both chapter buttons share one listener, so the tags "Pre" and "Next" (and "Reset" in
        // setReadJumpRemind) are how it tells them apart. preNextClickListener must be set before
        // build.
        nextChapView.setOnClickListener(preNextClickListener);
        preChapView.setOnClickListener(preNextClickListener);
        preChapView.setTag("Pre");
        nextChapView.setTag("Next");
        addButtom(bottomLayout, 0);
        // The menus list must be set before build. Each item's view gets its list position as id,
        // and other code finds icons by that position.
        int size = menus.size();
        nightBottomLayout = new NightShadowLinearLayout(getContext());
        setNightLayoutColor(nightBottomLayout);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Util.dipToPixel2(53)
        );
        nightBottomLayout.setLayoutParams(params);
        int weight = 1;
        // Width 0 with weight 1 splits the row's width equally among the menu items.
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, weight);
        for (int i = 0; i < size; i++) {
            MenuItem it = menus.get(i);
            View v = createMenuItemView(it);
            v.setId(i);
            v.setOnClickListener(menuItemClickListener);
            nightBottomLayout.addView(v, i, mParams);
        }

        addButtom(nightBottomLayout, 1);
        Util.setContentDesc(mButtomLayout, "window_bottom_bar");
        Util.setContentDesc(preChapView, "pre_chapter_button");
        Util.setContentDesc(nextChapView, "next_chapter_button");

        mTTSView = new ImageView(getContext());
        mTTSView.setImageDrawable(getTTSDrawable());
        mTTSView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onclickTTS();
            }
        });
        // The TTS button stays in the layout but becomes invisible, so the strip keeps its size.
        if (AdUtil.needHideVipEntrance()) {
            mTTSView.setVisibility(INVISIBLE);
        }

        // A 70dp strip with the ad banner at the left and the TTS button centered on the right
        // with a 16dp margin.
        RelativeLayout parentIdeaLayer = new RelativeLayout(getContext());
        parentIdeaLayer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Util.dipToPixel2(70)));

        addAdBanner(parentIdeaLayer);

        RelativeLayout.LayoutParams ideaRlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ideaRlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ideaRlp.addRule(RelativeLayout.CENTER_VERTICAL);
        ideaRlp.rightMargin = Util.dipToPixel2(16);
        parentIdeaLayer.addView(mTTSView, ideaRlp);

        addButtom(parentIdeaLayer, 0);

        setReadTheme();

    }

    /**
     * Cross-fades panels over 300 ms. `view` grows from 0 to its measured height and full alpha,
     * while view2 and view3 shrink and fade. Any argument may be null. At the end `view` is
     * restored to WRAP_CONTENT and VISIBLE, and the other two are set GONE.
     */
    public void showLayout(final View view, final View view2, final View view3) {
        int height = measureHeight(view);
        int height2 = measureHeight(view2);
        int height3 = measureHeight(view3);

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Float valueOf = Float.valueOf(((Float) valueAnimator.getAnimatedValue()).floatValue());
                // applyScale only touches views that are still VISIBLE, so callers that have
                // already set a view GONE skip its shrink and only get the final GONE.
                applyScale(WindowReadMenu.this, view, valueOf, height);
                applyScale(WindowReadMenu.this, view2, 1 - valueOf, height2);
                applyScale(WindowReadMenu.this, view3, 1 - valueOf, height3);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (view != null) {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    view.setLayoutParams(params);
                    view.setVisibility(VISIBLE);
                }
                if (view2 != null) view2.setVisibility(GONE);
                if (view3 != null) view3.setVisibility(GONE);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });
        valueAnimator.setDuration(300);
        valueAnimator.start();
    }

    /**
     * Measures with UNSPECIFIED specs to get the natural height to animate toward, even if the
     * view is currently collapsed.
     */
    private int measureHeight(View view) {
        if (view == null) return 0;
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    /**
     * Height and alpha follow the same fraction: a 200 px panel at 0.25 becomes 50 px tall at 25%
     * opacity.
     */
    private void applyScale(View v, float video, int maxHeight) {
        if (v == null || v.getVisibility() != VISIBLE) return;
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.height = (int) (maxHeight * video);
        v.setLayoutParams(params);
        v.setAlpha(video);
    }

    public boolean isShowAdFreeMode() {
        // True unless TryUsePrivilegeManager reports the "type_all" privilege; this picks the
        // auto-scroll thumb drawable.
        return !TryUsePrivilegeManager.getInstance().hasPrivilege("type_all");
    }

    /**
     * Builds the style chips. Each is 64dp wide (60dp on density 1.5 or lower) in portrait, or
     * 54dp or 50dp in landscape, minus a 3dp gap, and 25dp tall.
     */
    private void fillStyleItems(Context context) {
        int dividerWidth = Util.dipToPixel2(3);
        int itemWidth;
        if (mIsScreenPortrait) {
            itemWidth = APP.getResources().getDisplayMetrics().density > 1.5 ? Util
                    .dipToPixel2(getContext(), 64) : Util.dipToPixel2(getContext(),
                    60);
        } else {
            itemWidth = APP.getResources().getDisplayMetrics().density > 1.5 ? Util
                    .dipToPixel2(getContext(), 54) : Util.dipToPixel2(getContext(),
                    50);
        }
        int width = itemWidth - dividerWidth;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, Util
                .dipToPixel2(25));
        params.gravity = Gravity.CENTER;
        if (styles != null) {
            int index = 0;
            for (Map.Entry<?, SortableItem> entry : styles.entrySet()) {
                SortableItem item = entry.getValue();
                boolean st = !item.path.equals(useStyle);
                String displayName = APP.getString(item.name, APP.getString(R.string.def));
                // User themes are never shown as styles.
                if (item.path.startsWith("theme_user")) {
                    continue;
                }

                ImageStyleView v = new ImageStyleView(getContext());

                int resId = 0;

                // Only display names that match one of the four known strings get an icon, and
                // only those items are added; any other style is left out.
                if (displayName.equals(APP.getString(R.string.publish))) {
                    resId = R.drawable.ic_read_style_2;
                } else if (displayName.equals(APP.getString(R.string.web))) {
                    resId = R.drawable.ic_read_style_3;
                } else if (displayName.equals(APP.getString(R.string.fresh))) {
                    resId = R.drawable.ic_read_style_4;
                } else if (displayName.equals(APP.getString(R.string.def))) {
                    resId = R.drawable.ic_read_style_1;
                    defaultStyle = item;
                }

                if (resId != 0) {
                    v.setImageResource(resId);
                    v.setType(4);

                    v.setIsSelect(!st);
                    v.setColor(ColorUtils2.getBgColor());
                    v.setTag(item);
                    v.setOnClickListener(styleClickListener);

                    styleContainer.addView(v, index, params);
                    index++;
                    // index has already been incremented, so descriptions are 1-based: the first
                    // chip reads "horizontal_spacing_1/on" when it is the style in use.
                    Util.setContentDesc(v, "horizontal_spacing_" + index + (st ? "/off" : "/on"));
                }
            }
        }
    }

    public Drawable getTTSDrawable() {
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            return getResources().getDrawable(R.drawable.ic_read_tts_night);
        }
        return getResources().getDrawable(R.drawable.ic_read_tts);
    }

    /**
     * 去掉夜间阴影颜色
     *
     * @param lightLayout
     */
    public void setNightLayoutColor(NightShadowLinearLayout lightLayout) {
        if (lightLayout != null) {
            lightLayout.setPaintColor(Color.TRANSPARENT);
        }
    }

    /**
     * An entry with no file path is named by its show name, and any other by the name FontManager
     * decodes from the path. This lets the default entry, whose path is empty, match the
     * DEFAULT_FONT_NAME fallback of getCurrentFontFamily.
     */
    private String getFontDisplayName(FileDownloadInfor infor) {
        if (TextUtils.isEmpty(infor.mDownload_INFO.filePathName)) {
            return infor.mShowName;
        }
        return FontManager.getInstance().decodeName(infor.mDownload_INFO.filePathName);
    }


    /**
     * Inverts FontManager's copied-font map so the map's values become keys. If two entries share
     * a value, the later one replaces the earlier.
     */
    private ArrayMap<String, String> getFontNameMap(int type) {
        ArrayMap<String, String> linkedMap = FontManager.getInstance()
                .copyFonts(type);
        ArrayMap<String, String> copyFontNameMap = new ArrayMap<>();
        if (linkedMap != null && !linkedMap.isEmpty()) {
            for (Map.Entry<String, String> entry : linkedMap.entrySet()) {
                copyFontNameMap.put(entry.getValue(), entry.getKey());
            }
        }

        return copyFontNameMap;
    }

    /**
     * Works out the display name of the current font. It merges downloaded font records with
     * copied fonts, puts the default entry first, and returns the show name of the first entry
     * whose decoded name equals the configured font family. If nothing matches, it returns
     * fontPath unchanged.
     */
    private String resolveFontName(String fontPath) {
        ArrayList<FileDownloadInfor> fontList = FileDownloadManager.getInstance().getFilePropertys(1);
        ArrayMap<String, String> fontNameMap = getFontNameMap(0);
        ArrayList<FileDownloadInfor> displayList = new ArrayList<>();
        ArrayList<FileDownloadInfor> fontFilteredList = new ArrayList<>();
        Map<String, FileDownloadInfor> fontFilterMap = new LinkedHashMap<>();
        int size = 0;
        if (fontList != null) {
            size = fontList.size();
        }
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                FileDownloadInfor item = fontList.get(i);
                // A downloaded record that also appears among copied fonts is marked with status 4
                // and removed from the copied map, so it is not added twice.
                if (fontNameMap != null && !fontNameMap.isEmpty() && fontNameMap.containsKey(item.mDownload_INFO.filePathName)) {
                    item.mDownload_INFO.downloadStatus = 4;
                    fontNameMap.remove(item.mDownload_INFO.filePathName);
                }

                boolean existFile = true;
                if (item.mDownload_INFO != null && item.mDownload_INFO.filePathName != null) {
                    File file = new File(item.mDownload_INFO.filePathName);
                    boolean isFromMarket = file.getAbsolutePath().startsWith(PATH.getMarketDir());
                    // Fonts under the market directory, and files that exist but cannot be read,
                    // have their download task removed and are dropped from the list.
                    if (isFromMarket || (file.exists() && !file.canRead())) {
                        FileDownloadManager.getInstance().removeTask(item.mDownload_INFO.filePathName);
                        existFile = false;
                    }
                }
                if (!existFile) continue;

                // Records are deduplicated by mFileName in first-seen order. A later duplicate
                // replaces the kept one only if the kept one has no download info or the new path
                // lies in the font directory.
                if (fontFilterMap.containsKey(item.mFileName)) {
                    FileDownloadInfor current = fontFilterMap.get(item.mFileName);
                    if (current == null || current.mDownload_INFO == null) {
                        fontFilterMap.put(item.mFileName, item);
                    } else {
                        String newFilePath = item.mDownload_INFO.filePathName;
                        if (newFilePath.startsWith(StorageUtil.getFontDir())) {
                            fontFilterMap.put(item.mFileName, item);
                        }
                    }
                } else {
                    fontFilterMap.put(item.mFileName, item);
                }
            }
            for (String key : fontFilterMap.keySet()) {
                fontFilteredList.add(fontFilterMap.get(key));
            }
        }

        if (!fontFilteredList.isEmpty()) {
            displayList.addAll(fontFilteredList);
        }
        if (fontNameMap != null && !fontNameMap.isEmpty()) {
            Set<Map.Entry<String, String>> copySets = fontNameMap.entrySet();
            for (Map.Entry<String, String> copyFontName : copySets) {
                String showName = copyFontName.getValue();
                String fileName = copyFontName.getKey();
                // The default font is added once as the first entry, so it is skipped here.
                if (DEFAULT_FONT_NAME.equals(showName)) continue;
                FileDownloadInfor infor = new FileDownloadInfor(4096, fileName, "", "", "", "",
                        0, showName, false);
                infor.mDownload_INFO.downloadStatus = 4;
                displayList.add(infor);
            }
        }
        FileDownloadInfor downInfo = new FileDownloadInfor(4096, "", "", "", "", "",
                0, DEFAULT_FONT_NAME, false);
        downInfo.mDownload_INFO.downloadStatus = 4;
        displayList.add(0, downInfo);

        for (FileDownloadInfor item : displayList) {
            // Compared with the configured family, not with the fontPath argument. An empty config
            // value becomes DEFAULT_FONT_NAME, which matches the default entry.
            String defaultFontPath = getCurrentFontFamily();
            String fontFilePath = getFontDisplayName(item);

            boolean equals = (!TextUtils.isEmpty(fontFilePath) && !TextUtils.isEmpty(defaultFontPath)) ? fontFilePath.equals(defaultFontPath) : false;
            if (equals) {
                return item.mShowName;
            }
        }

        return fontPath;
    }

    private String getCurrentFontFamily() {
        String defaultFontPath = ConfigMgr.getInstance().getReadConfig().mFontFamily;
        if (TextUtils.isEmpty(defaultFontPath)) {
            defaultFontPath = DEFAULT_FONT_NAME;
        }
        return defaultFontPath;
    }

    private void scheduleFontChange() {
        // Removing the pending message first means a burst of taps sends one change, 100 ms after
        // the last tap.
        fontHandler.removeMessages(3);
        fontHandler.sendEmptyMessageDelayed(3, 100);
    }

    /**
     * Applies one step now and, while the button stays pressed, schedules itself again after 100
     * ms. The limit returned by onAjust is ignored, so holding past a limit keeps the size
     * clamped. After release a single debounced change is sent.
     */
    private void startRepeatAdjust(final View v, final int direction) {
        onAjust(direction);

        if (v.isPressed()) {
            v.postDelayed(new Runnable() {

                @Override
                public void run() {
                    startRepeatAdjust(v, direction);
                }
            }, 100);
        } else {
            scheduleFontChange();
        }
    }

    private int readModeIcon() {
        return isNightMode ? R.drawable.menu_day_icon_p : R.drawable.menu_night_icon_p;
    }

    private boolean shouldShowBanner(PendantData pendant) {
        // A banner is shown only when the first popMenu entry has type "none_vip" or
        // "before_expire_vip". A null pendant or an empty list gives false.
        if (pendant != null && pendant.popMenu != null && pendant.popMenu.size() > 0) {
            if ("none_vip".equals(pendant.popMenu.get(0).type)) {
                return true;
            }
            if ("before_expire_vip".equals(pendant.popMenu.get(0).type)) {
                return true;
            }
        }
        return false;
    }

    private boolean isScreenPortrait() {
        // Falls back to portrait when the current activity is not an ActivityBase.
        if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
            return ((ActivityBase) APP.getCurrActivity()).isScreenPortrait();
        }
        return true;
    }

    private void addAdBanner(RelativeLayout parentIdeaLayer) {
        // The 200x56dp banner starts hidden and is shown only after its image loads successfully.
        mAdBannerView = new ImageView(getContext());
        RelativeLayout.LayoutParams ideaRlp = new RelativeLayout.LayoutParams(Util.dipToPixel2(200),
                Util.dipToPixel2(56));
        mAdBannerView.setVisibility(GONE);
        bindAdBanner(AdManager.getInstance().getPendantData());
        ideaRlp.leftMargin = Util.dipToPixel2(10);
        ideaRlp.addRule(RelativeLayout.CENTER_VERTICAL);
        parentIdeaLayer.addView(mAdBannerView, ideaRlp);
    }

    private void bindAdBanner(final PendantData pendant) {
        if (mAdBannerView == null) {
            return;
        }
        // The image loads asynchronously: an error hides the banner, and a usable bitmap shows it.
        // Nothing loads when the URL is empty.
        if (shouldShowBanner(pendant)) {
            String pic = pendant.popMenu.get(0).picUrl;

            if (!StringUtils.isNullString(pic)) {
                ZyImageLoader.getInstance().get(pic, new ZyImageLoaderListener() {
                    @Override
                    public void onError(Exception error, String url, Drawable defaultDrawable) {
                        mAdBannerView.setVisibility(GONE);
                    }

                    @Override
                    public void onResponse(Bitmap bitmap, String url, boolean isImmediate) {
                        if (bitmap != null && !bitmap.isRecycled()) {
                            mAdBannerView.setImageBitmap(bitmap);
                            mAdBannerView.setVisibility(VISIBLE);
                        }
                    }
                }, 0, 0, Bitmap.Config.ARGB_8888);
            }
        }
        // The click handler is reset on each bind and checks the same pendant again, so a banner
        // bound to data that does not qualify does nothing when tapped.
        mAdBannerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                if (shouldShowBanner(pendant)) {
                    FreeControl.getInstance().jump2Order();
                    close();
                    AnalyticsTracker.trackButtonClick(null, "readMachineClickBanner", "");
                }

            }
        });
    }

    /**
     * Builds the theme chips in the map's iteration order. Empty paths and user themes are
     * skipped, each chip is colored from its DayThemeSettings, and the chip for the theme in use
     * is highlighted.
     */
    private void fillThemeItems(Context context) {
        if (themes != null) {
            int index = 0;
            for (Map.Entry<?, SortableItem> entry : themes.entrySet()) {
                SortableItem item = entry.getValue();
                LOG.I("LOG", "summary:" + item.name + " " + item.path);
                boolean st = item.path.equals(useTheme);
                if (TextUtils.isEmpty(item.path) || item.path.startsWith("theme_user")) {
                    continue;
                }

                ImageStyleView v = new ImageStyleView(context);

                DayThemeSettings skin = DayThemeSettings.load(item.path);

                // The skin's background image is drawn on the chip only when the description gives
                // no bitmap and the skin uses a background image.
                Bitmap bitmap = StringUtils.isNullString(item.description) ? null
                        : VolleyLoader.getInstance().get(APP.getAppContext(), item.description);

                if (bitmap == null && skin.dayUseBgImg) {
                    bitmap = VolleyLoader.getInstance().get(APP.getAppContext(),
                            skin.dayBgImgPath);
                    if (bitmap != null) {
                        v.setBitmap(bitmap, true);
                    }
                }

                v.setType(4);
                v.setColor(skin.dayBgColor);
                v.setIsSelect(st);
                if (item.path.startsWith("theme_bg_yejian")) {
                    v.setImageResource(R.drawable.ic_read_night);
                }

                // Records the 0-based position among the chips actually added, before index is
                // incremented.
                if (st) {
                    selectedThemeIndex = index;
                }

                int itemSize;
                // Portrait chips are 44dp (38dp at density 1.5 or lower). Landscape chips are
                // 36dp, or the menu_setting_item_height dimension at density 1.5 or lower. Each is
                // 3dp narrower than that and 25dp tall.
                if (mIsScreenPortrait) {
                    itemSize = APP.getResources().getDisplayMetrics().density > 1.5 ? Util
                            .dipToPixel2(getContext(), 44) : Util.dipToPixel2(getContext(),
                            38);
                } else {
                    itemSize = APP.getResources().getDisplayMetrics().density > 1.5
                            ? Util.dipToPixel2(getContext(), 36)
                            : APP.getResources().getDimensionPixelSize(R.dimen.menu_setting_item_height);
                }
                int width = itemSize - Util.dipToPixel2(3);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, Util
                        .dipToPixel2(25));
                v.setTag(item);
                v.setOnClickListener(themeClickListener);
                themeContainer.addView(v, index, params);

                index++;
                Util.setContentDesc(v, "bgcolor_" + index);
            }
        }
    }

    private void setFontSizeText(int fontSize) {
        fontSizeView.setText(String.valueOf(fontSize));
    }

    @Override
    public boolean contains(float x, float y) {
        boolean result = super.contains(x, y);

        if (mIsOnlineBook && result && mIdeaEntranceView != null) {
            if (y > mButtomLayout.getTop()
                    && y < (mButtomLayout.getTop() + mIdeaEntranceView.getBottom() + Util
                    .dipToPixel(getContext(), 10))) {// 下方多出10dp点击区域
                if (mIdeaEntranceView.getVisibility() != View.VISIBLE) return false;
                int left = mIdeaEntranceView.getLeft();
                if (x < left) return false;
            }
        }

        if (result && mTTSView != null) {
            if (y > mButtomLayout.getTop()
                    && y < (mButtomLayout.getTop() + mTTSView.getBottom() + Util
                    .dipToPixel(getContext(), 10))) {// 下方多出10dp点击区域
                if (mTTSView.getVisibility() != View.VISIBLE) return false;
                int left = mTTSView.getLeft();
                if (x < left) return false;
            }
        }

        return result;
    }

    public ImageView mTTSView;

    /**
     * Highlights the chip whose path equals the item's path and clears the rest. Every child must
     * be an ImageStyleView tagged with a SortableItem.
     */
    public void changeStyleSelected(SortableItem styleItem) {
        if (styleItem == null) return;
        int count = styleContainer == null ? 0 : styleContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = styleContainer.getChildAt(i);
            SortableItem item = (SortableItem) view.getTag();
            boolean ts = styleItem.path.equals(item.path);
            ImageStyleView styleView = (ImageStyleView) view;
            styleView.setIsSelect(ts);
        }
    }

    /**
     * Same as changeStyleSelected for themes; it also updates selectedThemeIndex and posts a
     * redraw so it can be called off the UI thread. If no path matches, nothing is highlighted and
     * the index keeps its old value.
     */
    public void changeThemeSelected(SortableItem themeItem) {
        if (themeItem == null) return;
        int count = themeContainer == null ? 0 : themeContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = themeContainer.getChildAt(i);
            SortableItem item = (SortableItem) view.getTag();
            ImageStyleView styleView = (ImageStyleView) view;
            boolean ts = themeItem.path.equals(item.path);
            styleView.setIsSelect(ts);
            if (ts) {
                selectedThemeIndex = i;
            }
            styleView.postInvalidate();
        }
    }

    public void getPendantData(final String pluginId) {
        AdManager.getInstance().requestPendant(pluginId, new AdManager.PendantCallback() {
            @Override
            public void onResult(final PendantData pendant) {
                // The callback is posted to this view's handler, so the banner is bound on the UI
                // thread.
                WindowReadMenu.this.post(new Runnable() {
                    @Override
                    public void run() {
                        bindAdBanner(pendant);
                    }
                });
            }
        });
    }

    public ArrayList<MenuItem> getMenus() {
        return menus;
    }

    public void setMenus(ArrayList<MenuItem> menus) {
        this.menus = menus;
    }

    /**
     * Stores the jump bar's range and position for the next build; it does not update a bar that
     * has already been built.
     */
    public void setProgress(int max, int min, int cur) {
        mMaxValue = max;
        mMinValue = min;
        mCurProgress = cur;
    }

    public ImageView mAdBannerView;

    /**
     * Must be called before build, because initBrightView reads both values when it creates the
     * slider and switch.
     */
    public void initBright(int brightNess, boolean sysBright) {

        mCurBrightProgress = brightNess;
        isSysBright = sysBright;
    }

    /**
     * Reads the style, theme and layout catalogs and the names in use from ConfigMgr;
     * fillStyleItems and fillThemeItems compare against these names.
     */
    public void initFontData() {
        styles = ConfigMgr.getInstance().getStyles();
        themes = ConfigMgr.getInstance().getThemes();
        layouts = ConfigMgr.getInstance().getLayouts();
        useStyle = ConfigMgr.getInstance().getReadConfig().mUseStyle;
        useLayout = ConfigMgr.getInstance().getReadConfig().mUseLayout;
        useTheme = ConfigMgr.getInstance().getReadConfig().mUseTheme;
    }

    public void initBrightView(ViewGroup contentView) {
        brightSeekBar = (Line_SeekBar) contentView.findViewById(R.id.read_bright_adjust_group_id);
        sysLightSwitch = (Line_SwitchCompat_Land) contentView.findViewById(R.id.read_bright_syslight);
        proEyeSwitch = (Line_SwitchCompat_Land) contentView.findViewById(R.id.read_bright_proeye);

        Aliquot minusAliquot = new Aliquot(0, 0, 1);
        Aliquot plusAliquot = new Aliquot(0, 0, 0);
        minusAliquot.mAliquotValue = -mMuilt;
        plusAliquot.mAliquotValue = mMuilt;

        // The brightness slider runs from 10 to 100 and starts at mCurBrightProgress, which keeps
        // -1 if initBright was not called.
        brightSeekBar.setSeekParam(100, 10, mCurBrightProgress, minusAliquot, plusAliquot, false);
        brightSeekBar.setListenerSeek(brightSeekListener);
        brightSeekBar.setSplitTrack(false);
        brightSeekBar.setNeedDrawBG(true);
        Drawable brightMax = getResources().getDrawable(R.drawable.ic_read_item_bright_hight);
        brightSeekBar.setRightDrawable(ColorUtils2.applyTint(brightMax));
        Drawable brightMin = getResources().getDrawable(R.drawable.ic_read_item_bright_low);
        brightSeekBar.setLeftDrawable(ColorUtils2.applyTint(brightMin));

        sysLightSwitch.setTitleText(APP.getString(R.string.setting_read_bright));
        proEyeSwitch.setTitleText(APP.getString(R.string.setting_protect_eyes_model_text));
        sysLightSwitch.setChecked(isSysBright);
        proEyeSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mProtectEyes);

        // Listeners are attached after the initial setChecked calls, so setting up the switches
        // does not count as a user change.
        sysLightSwitch.setListenerCheck(checkListener);
        proEyeSwitch.setListenerCheck(checkListener);
    }

    public void initFontView(ViewGroup contentView) {
        initFontData();

        // Every branch of the switch replaces these values with lengths of 0.08 in and 0.42 in
        // (0.6 in on a pad), converted to pixels by Util.inToPixel.
        minFontSize = 20;
        maxFontSize = 60;

        switch (DeviceInfor.mScreenType) {
            case PHONE:
                minFontSize = Util.inToPixel(APP.getAppContext(), 0.08f);
                maxFontSize = Util.inToPixel(APP.getAppContext(), 0.42f);
                break;
            case PAD:
                minFontSize = Util.inToPixel(APP.getAppContext(), 0.08f);
                maxFontSize = Util.inToPixel(APP.getAppContext(), 0.6f);
                break;
            default:
                minFontSize = Util.inToPixel(APP.getAppContext(), 0.08f);
                maxFontSize = Util.inToPixel(APP.getAppContext(), 0.42f);
                break;
        }
        fontNames = FontManager.getInstance().getAllFontNames();
        // Lowers the minimum by 5 px when the result stays positive, and otherwise uses 5: a
        // minimum of 25 becomes 20, and a minimum of 4 becomes 5.
        minFontSize = minFontSize - 5 > 0 ? minFontSize - 5 : 5;
        fontSizeView = (TextView) contentView.findViewById(R.id.font_size_current);
        fontMinusView = (ImageView) contentView.findViewById(R.id.font_size_minus);
        fontAddView = (ImageView) contentView.findViewById(R.id.font_size_add);

        fontMinusView.setOnClickListener(fontClickListener);
        fontAddView.setOnClickListener(fontClickListener);

        fontMinusView.setOnLongClickListener(fontLongClickListener);
        fontAddView.setOnLongClickListener(fontLongClickListener);

        setFontSizeText(fontSize);
        gotoFontView = (TextView) contentView.findViewById(R.id.goto_font_textview);
        gotoFontView.setOnClickListener(fontClickListener);
        gotoFontView.setText(TextUtils.isEmpty(fontDisplayName) ? DEFAULT_FONT_NAME : fontDisplayName);
        Util.setContentDesc(gotoFontView, "font_button");

        themeContainer = (ViewGroup) contentView.findViewById(R.id.read_Theme);
        styleContainer = (ViewGroup) contentView.findViewById(R.id.read_Style);

        autoScrollSwitch = (Line_SwitchCompat_Land) contentView.findViewById(R.id.read_auto_scroll);
        autoScrollSwitch.setTitleText(APP.getString(R.string.menu_setting_auto_turn));
        autoScrollSwitch.setTextSize(12);
        autoScrollSwitch.setListenerCheck(new OnCheckListener() {
            @Override
            public void onCheck(View v, boolean check) {
                // The switch is turned off again at once; the host acts on item id 4 instead of
                // the switch keeping a state.
                autoScrollSwitch.setChecked(false);
                if (windowMenu != null) {
                    windowMenu.onClickItem(new MenuItem("", 0, 4), v);
                }
            }
        });
        // 需要隐藏会员入口时隐藏自动翻页
        if (AdUtil.needHideVipEntrance()) {
            autoScrollSwitch.setVisibility(GONE);
        }

        fontSizeLabelView = (TextView) contentView.findViewById(R.id.tv_font_size);
        readStyleView = (TextView) contentView.findViewById(R.id.tv_read_style);
        themeView = (TextView) contentView.findViewById(R.id.tv_read_theme);

        flipModeView = (TextView) contentView.findViewById(R.id.read_flip_mode);
        moreSettingView = (TextView) contentView.findViewById(R.id.read_more_setting);
        moreSettingView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (windowMenu != null) {
                    MenuItem item = new MenuItem("", 0, 7);
                    windowMenu.onClickItem(item, view);
                }
                WindowReadMenu.this.close();
            }
        });
        flipModeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (windowMenu != null) {
                    MenuItem item = new MenuItem("", 0, 38);
                    windowMenu.onClickItem(item, view);
                }
            }
        });
        Context context = getContext();

        flipModeView.setText(IMenu.getEffectModeName());

        // Chips can only be filled after the containers above are found, and they use data from
        // initFontData.
        fillThemeItems(context);
        fillStyleItems(context);
    }

    /**
     * Must run before build and before any progress label is drawn: it sets the reader, creates
     * percentFormat and computes the initial range. Page mode takes max = page count - 1 and the
     * current page index. Percent mode truncates: 0.45678 becomes 4567.
     */
    public void initWindowReadProgress(core reader, boolean pageCountMode,
                                       int minValue, int muilt) {
        percentFormat = new DecimalFormat("0.00");
        this.reader = reader;
        isPageCount = pageCountMode;
        if (isPageCount) {
            if (reader.getBookPageCount() > 0)
                mMaxValue = reader.getBookPageCount() - 1;
            if (reader.getPageIndexCur() >= 0)
                mCurProgress = reader.getPageIndexCur();
        } else {
            mMaxValue = maxPercent;
            float positionPercent = reader.getPositionPercent();
            mCurProgress = (int) (positionPercent * maxPercent);
        }
        pageDivideFinished = reader.isDividePageFinished();
        mMuilt = muilt;
        mMinValue = minValue;
    }

    /**
     * 调整字号，返回是否达到上下限
     */
    public boolean onAjust(int direction) {
        // 是否达到极大值或极小值。
        boolean ajustLimit = false;
        int ft = direction + fontSize;
        if (ft > maxFontSize) {
            ft = maxFontSize;
            ajustLimit = true;
        } else if (ft < minFontSize) {
            ft = minFontSize;
            ajustLimit = true;
        }

        fontSize = ft;
        setFontSizeText(ft);
        return ajustLimit;
    }

    /**
     * Called when the reader's pagination or position changes. It recomputes the range the same
     * way as initWindowReadProgress, except that percent mode rounds up: 0.12341 gives 1234.1,
     * which becomes 1235.
     */
    public void onChangeDivideStatus(int position) {
        if (isPageCount) {
            if (reader.getBookPageCount() > 0)
                mMaxValue = reader.getBookPageCount() - 1;
            if (reader.getPageIndexCur() >= 0)
                mCurProgress = reader.getPageIndexCur();
        } else {
            mMaxValue = maxPercent;
            mCurProgress = (int) Math.ceil(reader.getPositionPercent()
                    * maxPercent);
        }

        pageDivideFinished = reader.isDividePageFinished();
        // Chapter buttons stay clickable but are dimmed to 25% when there is no previous or next
        // chapter.
        preChapView.setAlpha(reader.hasPrevChap() ? 1.0f : 0.25f);
        nextChapView.setAlpha(reader.hasNextChap() ? 1.0f : 0.25f);

        // While pages are still being divided in page mode, the label shows the "being paged"
        // string and the bar keeps its old range.
        if (pageDivideFinished == false && isPageCount) {
            pagePercentView.setVisibility(VISIBLE);
            pagePercentView.setText(APP.getString(R.string.being_paged));
        } else {
            readJumpSeekBar.setEnabled(true);
            disableSeekBar.setVisibility(GONE);

            // A temporary chapter has no meaningful position, so the percent label is hidden and a
            // fixed chapter name is shown.
            if (reader.isTempChapterCur()) {
                pagePercentView.setVisibility(GONE);
                setChapName("附章");
            } else {
                setPagePercent(mCurProgress, mMaxValue);
                readJumpSeekBar.setSeekParam(mMaxValue, mMinValue, mCurProgress);
                String title = reader.getChapterNameCur();
                if (title == null) {
                    title = "附章";
                }
                chapterName = title;
                setChapName(chapterName);
                readJumpSeekBar.setVisibility(VISIBLE);
                if (chapNameView != null) {
                    chapNameView.setVisibility(VISIBLE);
                }
                // With a negative max the label becomes INVISIBLE rather than GONE, so the row
                // keeps its layout.
                if (mMaxValue >= 0) {
                    pagePercentView.setVisibility(View.VISIBLE);
                } else {
                    pagePercentView.setVisibility(INVISIBLE);
                }
            }
        }

    }

    /**
     * Refreshes the font label from the configured family through resolveFontName.
     */
    public void onFontFamilyChanged() {
        String currentFontName = ConfigMgr.getInstance().getReadConfig().mFontFamily;
        String mapFontName = resolveFontName(currentFontName);
        gotoFontView.setText(mapFontName);
    }

    public void onResume() {
        if (autoScrollSwitch != null) {
            autoScrollSwitch.setSubjectColor(ColorUtils2.getSubjectColor());
            autoScrollSwitch.setThumbDrawable(ColorUtils2.getThumbDrawable(
                    sysLightSwitch.getContext(), isShowAdFreeMode()));
            autoScrollSwitch.setTrackDrawable(ColorUtils2.getTrackDrawable(sysLightSwitch.getContext()));
        }
    }

    /**
     * Does nothing before initWindowReadProgress has set the reader; otherwise it updates the name
     * and then the whole jump bar.
     */
    public void refreshChapUI() {
        if (reader == null) return;
        String name = reader.getChapterNameCur();
        if (name != null) {
            chapterName = name;
            setChapName(chapterName);
        } else {
            setChapName("");
        }
        onChangeDivideStatus(0);
    }

    public void refreshWhenNightChanged() {
        // The night-mode item is expected at position 2 of the icon row.
        ImageView_TH moon = getMenuItemImage(nightBottomLayout, 2);
        if (moon != null) {
            moon.setImageResource(readModeIcon());
        }

        TextView nightText = getMenuItemText(nightBottomLayout, 2);
        nightText.setText(isNightMode ? R.string.menu_setting_read_mode_day : R.string.menu_setting_read_mode_night);

        // A throwaway item carries only the path to select: the night style file in night mode, or
        // the current day style otherwise.
        SortableItem item = new SortableItem();
        if (isNightMode) {
            item.path = ConfigMgr.getInstance().getReadConfig().mReadNightStyleFile;
        } else {
            item.path = ConfigMgr.getInstance().getGeneralConfig().mReadCurrStyle;
        }
        changeThemeSelected(item);
    }


    /**
     * 翻页方式变化后刷新显示名称
     */
    public void setFlipChanged() {
        flipModeView.setText(IMenu.getEffectModeName());
    }

    public void setIWindowMenu(IWindowMenu windowMenu) {
        this.windowMenu = windowMenu;
    }

    public void setIdeaEntranceVisibility(int visible) {
        if (mIdeaEntranceView != null) {
            mIdeaEntranceView.setVisibility(visible);
        }
    }

    public void setIdeaOnClickListener(View.OnClickListener ideaClickListener) {
        this.ideaClickListener = ideaClickListener;
    }

    public void setListenerBright(ListenerBright listener) {
        this.brightListener = listener;
    }

    public void setListenerChangeSeek(ListenerChangeSeek changeSeek) {
        this.seekChangeListener = changeSeek;
    }

    /**
     * Call this before build: the font size and display name are read when the font panel is
     * created. The display name comes from resolveFontName, which matches against the configured
     * family.
     */
    public void setListenerFont(int fontSize, ListenerFont fontListener, String fontPath) {
        this.fontSize = fontSize;
        this.fontListener = fontListener;
        this.fontDisplayName = resolveFontName(fontPath);
    }

    public void setListenerSeekBtnClick(ListenerSeekBtnClick listener) {
        seekBtnClickListener = listener;
    }

    public void setListenerStyleItem(StyleItemListener listener) {
        this.styleItemListener = listener;
    }

    public void setNightCheck(boolean isNight) {
        this.isNightMode = isNight;
    }

    public void setPreNextClickListener(View.OnClickListener preNextClickListener) {
        this.preNextClickListener = preNextClickListener;
    }

    /**
     * Attaches host-owned views for the jump hint and labels, tags the reset controls "Reset" for
     * the shared preNextClickListener, and redraws the progress. Because it calls
     * onChangeDivideStatus, it needs build and initWindowReadProgress to have run first.
     */
    public void setReadJumpRemind(View remindView, ImageView resetImageView, TextView chapNameView, TextView pagePercentView, View resetButton) {
        this.readJumpView = remindView;
        this.resetImageView = resetImageView;
        this.chapNameView = chapNameView;
        this.pagePercentView = pagePercentView;
        resetImageView.setTag("Reset");
        resetButton.setTag("Reset");
        resetButton.setOnClickListener(preNextClickListener);
        onChangeDivideStatus(0);
    }

    /**
     * Repaints the whole menu from ColorUtils2's current palette; build calls it at the end, and
     * it can be called again after a theme or night-mode change.
     */
    public void setReadTheme() {
        ColorUtils2.applyNightBg(bottomLayout);
        ColorUtils2.applyNightBg(nightBottomLayout);
        ColorUtils2.applyTextTheme(preChapView);
        ColorUtils2.applyTextTheme(nextChapView);
        ColorUtils2.applyTextTheme(flipModeView);
        ColorUtils2.applyTextTheme(moreSettingView);
        ColorUtils2.setTextAlpha(fontSizeLabelView, 0.35f);
        ColorUtils2.setTextAlpha(readStyleView, 0.35f);
        ColorUtils2.setTextAlpha(themeView, 0.35f);

        // 选项右侧箭头
        Drawable flipDrawable = getContext().getResources().getDrawable(R.drawable.ic_read_menu_arrow);
        // setCompoundDrawables requires explicit bounds, so each arrow is sized to its intrinsic
        // minimum.
        flipDrawable.setBounds(0, 0, flipDrawable.getMinimumWidth(), flipDrawable.getMinimumHeight());
        flipModeView.setCompoundDrawables(null, null, ColorUtils2.applyTint(flipDrawable), null);
        flipModeView.setCompoundDrawablePadding(Util.dipToPixel2(2));

        Drawable moreDrawable = getContext().getResources().getDrawable(R.drawable.ic_read_menu_arrow);
        moreDrawable.setBounds(0, 0, moreDrawable.getMinimumWidth(), moreDrawable.getMinimumHeight());
        moreSettingView.setCompoundDrawables(null, null, ColorUtils2.applyTint(moreDrawable), null);
        moreSettingView.setCompoundDrawablePadding(Util.dipToPixel2(2));

        if (readJumpSeekBar != null) {
            readJumpSeekBar.setMaxHeight(Util.dipToPixel2(20));
            Drawable seekBg = getResources().getDrawable(R.drawable.read_seek_bar_progress_drawable);
            readJumpSeekBar.setProgressDrawable(seekBg);
            readJumpSeekBar.setThumb(ColorUtils2.getSeekThumb(readJumpSeekBar.getContext(), false, Util.dipToPixel2(20)));
            readJumpSeekBar.setBGColor(ColorUtils2.getBgColor());
        }

        if (autoScrollSwitch != null) {
            autoScrollSwitch.setSubjectColor(ColorUtils2.getSubjectColor());
            autoScrollSwitch.setThumbDrawable(ColorUtils2.getThumbDrawable(sysLightSwitch.getContext(), isShowAdFreeMode()));
            autoScrollSwitch.setTrackDrawable(ColorUtils2.getTrackDrawable(sysLightSwitch.getContext()));
        }

        if (nightBottomLayout != null) {
            for (int i = 0; i < nightBottomLayout.getChildCount(); i++) {
                ImageView_TH iconView = getMenuItemImage(nightBottomLayout, i);
                TextView textView = getMenuItemText(nightBottomLayout, i);
                ColorUtils2.applyIconTheme(iconView);
                ColorUtils2.applyTextTheme(textView);
            }
        }

        if (sysLightSwitch != null) {
            sysLightSwitch.setSubjectColor(ColorUtils2.getSubjectColor());
            sysLightSwitch.setTrackDrawable(ColorUtils2.getTrackDrawable(sysLightSwitch.getContext()));
            sysLightSwitch.setThumbDrawable(ColorUtils2.getSysThumbDrawable(sysLightSwitch.getContext()));
            boolean flag = isSysBright;
            // The listener is detached while the switch flips to the opposite state and back. The
            // repaint then goes through a real state change without firing brightListener or the
            // eye-protection config call.
            sysLightSwitch.setListenerCheck(null);
            sysLightSwitch.setChecked(!flag);
            sysLightSwitch.setChecked(flag);
            sysLightSwitch.setListenerCheck(checkListener);
        }

        if (proEyeSwitch != null) {
            proEyeSwitch.setSubjectColor(ColorUtils2.getSubjectColor());
            proEyeSwitch.setTrackDrawable(ColorUtils2.getTrackDrawable(sysLightSwitch.getContext()));
            proEyeSwitch.setThumbDrawable(ColorUtils2.getSysThumbDrawable(sysLightSwitch.getContext()));
            boolean flag = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
            proEyeSwitch.setListenerCheck(null);
            proEyeSwitch.setChecked(!flag);
            proEyeSwitch.setChecked(flag);
            proEyeSwitch.setListenerCheck(checkListener);
        }

        if (brightSeekBar != null) {
            brightSeekBar.setMaxHeight(Util.dipToPixel2(24));
            Drawable seekBg = getResources().getDrawable(R.drawable.read_seek_bar_progress_drawable);
            brightSeekBar.setProgressDrawable(seekBg);
            brightSeekBar.setThumb(ColorUtils2.getSeekThumb(brightSeekBar.getContext(), false, Util.dipToPixel2(24)));
            brightSeekBar.setBGColor(ColorUtils2.getBgColor());
        }
        ColorUtils2.applyTextTheme(fontSizeView);
        ColorUtils2.setIconAlpha(fontMinusView, 1.0f);
        ColorUtils2.setIconAlpha(fontAddView, 1.0f);
        setBottomBarItems(themeContainer);
        setBottomBarItems(styleContainer);
        ColorUtils2.applyButtonTheme(fontMinusView);
        ColorUtils2.applyButtonTheme(fontAddView);
        ColorUtils2.applyButtonTheme(gotoFontView);
        ColorUtils2.setTextAlpha(gotoFontView, 1.0f);
        // 阅读器 字体选择右箭头图标
        Drawable fontSelect = getContext().getResources().getDrawable(R.drawable.ic_read_menu_next);
        fontSelect.setBounds(0, 0, fontSelect.getMinimumWidth(), fontSelect.getMinimumHeight());
        gotoFontView.setCompoundDrawables(null, null, ColorUtils2.applyTint(fontSelect), null);

    }

    public void showBottomLayout(int visibility) {
        // Sets visibility before animating. When hiding, the view is no longer VISIBLE, so
        // applyScale skips it and the end callback only sets it GONE.
        bottomLayout.setVisibility(visibility);
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            showLayout(bottomLayout, null, null);
        } else {
            showLayout(null, bottomLayout, null);
        }
    }

    /**
     * Inflates one icon-and-label cell for the bottom row and tags it with its MenuItem, which
     * menuItemClickListener reads back. A null item yields null.
     */
    private View createMenuItemView(MenuItem item) {
        LinearLayout contentView;
        if (item == null) return null;

        contentView = (LinearLayout) mInflater.inflate(R.layout.menu_item_defaut, null);
        contentView.setBackgroundDrawable(null);
        final TextView textView = (TextView) contentView.findViewById(R.id.menu_item_text);
        ImageView_TH imageView = (ImageView_TH) contentView.findViewById(R.id.menu_item_image);

        switch (item.mId) {
            case 14:
                // For item 14, the MenuItem's own name and icon are replaced to match the current
                // night state, so the item reads correctly when first shown.
                if (!isNightMode) {
                    item.mName = APP.getString(R.string.menu_setting_read_mode_night);
                    item.mImageId = readModeIcon();
                    Util.setContentDesc(contentView, "night_mode_button");
                } else {
                    item.mName = APP.getString(R.string.menu_setting_read_mode_day);
                    item.mImageId = readModeIcon();
                    Util.setContentDesc(contentView, "daylight_mode_button");
                }
                break;
            case 1:
                Util.setContentDesc(contentView, "settings_button");
                break;
            case 5:
                Util.setContentDesc(contentView, "catalogue_button");
                break;
        }

        textView.setText(item.mName);
        imageView.setImageResource(item.mImageId);
        contentView.setTag(item);
        contentView.setVisibility(item.mVISIBLE);

        ColorUtils2.applyTextTheme(textView);
        ColorUtils2.applyIconTheme(imageView);

        return contentView;
    }
}
