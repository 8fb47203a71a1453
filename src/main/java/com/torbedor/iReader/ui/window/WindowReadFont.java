/*
 * Shows a reader settings panel with two swipeable pages: font size, a font picker, a traditional
 * Chinese toggle, reading themes, spacing styles and a vertical layout switch. Callers pass in the
 * theme, style and layout maps, the user's current keys, the starting font size and the listeners
 * before build(type), because build reads them all when it creates the item views. Font, language
 * and layout changes go to ListenerFont, and theme and style picks go to StyleItemListener. Font
 * size changes are batched through a Handler so the listener gets only the last size after a short
 * pause.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.IreaderViewPager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.guide.GuideUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ImageStyleView;
import com.torbedor.iReader.ui.extension.view.TextViewAutoSize;

import analytics.EventTracker;
import zalverel.listener.StyleItemListener;
import app.core.FontManager;
import app.chm.reader.BaseBookReader;
import zalverel.serialbook.SerialBookRecommender;
import app.reader.DayThemeSettings;
import app.reader.SortableItem;
import app.util2.CartoonConfig;
import app.util2.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * The panel's selection state lives in these fields and is kept in step with the child views by
 * changeThemeSelected and changeStyleSelected. layoutMode 0 turns the vertical switch off. Mode 1
 * is horizontal and mode 2 is vertical, as the click handling sets them.
 */
public class WindowReadFont extends WindowBase {
    /**
     * Handler message code for a pending font size change. It is removed and sent again on each
     * change so that only the last one is delivered.
     */
    public static final int MSG_CHANGE_SIZE = 3;
    /**
     * Passed to StyleItemListener.onItemSelected to tell a theme pick from a style pick.
     */
    public static final int CHANGE_THEME = 1;
    public static final int CHANGE_STYLE = 2;
    /**
     * Static, so it is shared by every instance: the last selected pager page is kept across
     * panels, and build reopens on that page.
     */
    public static int gLastItemIndex;
    private FrameLayout fontSizeLayout;
    private FrameLayout fontSizeContainer;
    private TextViewAutoSize autoSizeText;
    private TextView fontSizeText;
    private ImageView fontSizeMinusView;
    private ImageView fontSizeAddView;
    private View fontButton;
    private List<String> fontList;
    /**
     * Bounds for onAjust, set in build from physical sizes in inches. The lower bound is then cut
     * by 5 pixels.
     */
    private int maxFontSize;
    private int minFontSize;
    private boolean traditionalChinese = false;
    private ImageView hvLayoutView;
    private TextView languageView;
    private View themeMoreView;
    private View styleMoreView;
    private ViewGroup themeContainer;
    private ViewGroup styleContainer;
    private ViewGroup tabContainer;
    private IreaderViewPager fontPager;
    private int selectedThemePosition;
    private int selectedStylePosition;
    private Map<String, SortableItem> themeSummaryMap;
    private Map<String, SortableItem> styleSummaryMap;
    private Map<String, SortableItem> layoutStyleMap;
    private SortableItem defaultStyle;
    private String userSetStyleKey;
    private String userSetKey;
    private String userSetThemeKey;
    private ListenerFont listener;
    private BaseBookReader bookController;
    /**
     * Current size in pixels, seeded by setListener and changed only through onAjust.
     */
    private int fontSize;
    private int language;
    private int layoutMode = 1;
    private boolean isFreeMode;
    private StyleItemListener styleItemListener;
    /**
     * Returning true consumes the long press, so the click handler does not also fire when the
     * finger lifts.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (v == fontSizeMinusView) {
                repeatAdjust(v, -1);
            } else if (v == fontSizeAddView) {
                repeatAdjust(v, 1);
            }
            return true;
        }
    };
    /**
     * Changes the size at once, then repeats every 100 ms while the view stays pressed. After
     * release, the next tick runs one more onAjust and then schedules the listener update instead
     * of posting again.
     */
    private void repeatAdjust(final View view, final int delta) {
        onAjust(delta);
        if (view.isPressed()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    repeatAdjust(view, delta);
                }
            }, 100);
        } else {
            scheduleFontSizeUpdate();
        }
    }
    /**
     * Batches rapid changes. For example, taps at 0 ms and 50 ms remove the first pending message,
     * so the listener gets one call at about 150 ms with the final size.
     */
    private void scheduleFontSizeUpdate() {
        handler.removeMessages(MSG_CHANGE_SIZE);
        handler.sendEmptyMessageDelayed(MSG_CHANGE_SIZE, 100);
    }
    /**
     * Created when the field initializes, so it uses the looper of the thread that builds the
     * view, normally the UI thread. Only MSG_CHANGE_SIZE is handled.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_CHANGE_SIZE:
                if (listener != null) {
                    listener.onChangeFontSize(fontSize);
                }
                break;
            default:
                break;
            }
        }
    };
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.read_style_language) {
                if (listener != null) {
                    // The flag is flipped before the call and passed to the listener. The text
                    // color, selected state and content description change only when the listener
                    // reports success.
                    if (traditionalChinese) {
                        traditionalChinese = false;
                        boolean success = listener.changeLanguage(traditionalChinese);
                        if (success) {
                            languageView.setTextColor(Color.parseColor("#999999"));
                            languageView.setSelected(false);
                            Util.setContentDesc(languageView, "traditional_chinese/off");
                        }
                    } else {
                        traditionalChinese = true;
                        boolean success = listener.changeLanguage(traditionalChinese);
                        if (success) {
                            languageView.setTextColor(Color.parseColor("#e8554d"));
                            languageView.setSelected(true);
                            Util.setContentDesc(languageView, "traditional_chinese/on");
                        }
                    }
                }
            } else if (v.getId() == R.id.goto_font_textview) {
                BEvent.event("Typeface1");
                listener.tryLoadFont();
            } else if (v.getId() == R.id.read_style_h_v_layout) {
                // layoutMode 0 makes this button do nothing. From mode 1 it switches to vertical,
                // and from mode 2 it only puts the default style back.
                if (listener != null && layoutMode != 0) {
                    if (layoutMode == 1) {
                        // Free mode with a real book id (mBookID > 0) blocks vertical layout and
                        // shows a toast. A temporary serial chapter blocks it with no message.
                        if (isFreeMode && bookController != null && bookController.getBookItem() != null && bookController.getBookItem().mBookID > 0) {
                            APP.showToast(getResources().getString(R.string.free_mode_not_support, "竖排版"));
                            return;
                        }
                        if (serialBookManager != null && serialBookManager.isTempChapterInserted()) {
                            return;
                        }
                        // The mode is set to 2 before the listener is asked, so it stays 2 even if
                        // changeHVLayout returns false.
                        layoutMode = 2;
                        boolean success = listener.changeHVLayout(true);
                        if (success) {
                            hvLayoutView.setSelected(true);
                            Util.setContentDesc(hvLayoutView, "vertical_layout/on");
                            // Clears the selection on the horizontal style views. The last two
                            // children of the container are left out of the loop.
                            for (int i = 0; i < styleContainer.getChildCount() - 2; i++) {
                                styleContainer.getChildAt(i).setSelected(false);
                            }
                            styleMoreView.setSelected(false);
                            // The vertical layout is applied with the default spacing style, so
                            // the style listener gets defaultStyle.
                            if (styleItemListener != null) {
                                styleItemListener.onItemSelected(defaultStyle, CHANGE_STYLE);
                            }
                        }
                    } else {
                        // Already vertical: the default style is applied again only when the
                        // current config style path differs from it.
                        if (defaultStyle != null && !ConfigMgr.getInstance().getReadConfig().mUseStyle.equals(defaultStyle.path)) {
                            if (styleItemListener != null) {
                                styleItemListener.onItemSelected(defaultStyle, CHANGE_STYLE);
                            }
                            hvLayoutView.setSelected(true);
                            Util.setContentDesc(hvLayoutView, "vertical_layout/false");
                            styleMoreView.setSelected(false);
                        }
                    }
                }
            } else if (v.getId() == R.id.font_size_minus) {
                // onAjust returns true when the size was clamped at a bound, so the toast shows
                // and no update is scheduled.
                if (onAjust(-1)) {
                    APP.showToast(R.string.toast_font_reach_min);
                } else {
                    scheduleFontSizeUpdate();
                }
            } else if (v.getId() == R.id.font_size_add) {
                if (onAjust(1)) {
                    APP.showToast(R.string.toast_font_reach_max);
                } else {
                    scheduleFontSizeUpdate();
                }
            }
        }
    };

    private AlphaAnimation enterAnimation;

    /**
     * Only this constructor creates windowReadType, which build and getWindowReadType depend on.
     * Panels made with the AttributeSet constructors leave it null.
     */
    public WindowReadFont(Context context, BaseBookReader bc, int language, int layoutMode, boolean isFreeMode) {
        super(context);
        this.bookController = bc;
        this.language = language;
        this.layoutMode = layoutMode;
        this.isFreeMode = isFreeMode;
        this.windowReadType = new WindowReadType(context, bc, isFreeMode);
    }

    public WindowReadFont(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void build(int type) {
        super.build(type);
        enableAnimation();
        ViewGroup winContent = (ViewGroup) mInflater.inflate(R.layout.pop_font_style_setting, null);

        // Pixel fallbacks, which each branch of the switch below overwrites with inch-based
        // values.
        minFontSize = 20;
        maxFontSize = 60;

        switch (DeviceInfor.mScreenType) {
        case PHONE:
            // Phones and unknown screen types allow 0.08 in to 0.42 in. Pads allow up to 0.6 in.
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

        tabContainer = (ViewGroup) winContent.findViewById(R.id.pop_font_style_setting_tab);
        fontPager = (IreaderViewPager) winContent.findViewById(R.id.setting_scroll_h);
        // Opens on the page last shown by any instance, without animating.
        fontPager.setCurrentItem(gLastItemIndex, false);
        // Adds a 10 dp left inset only in cartoon mode.
        fontPager.setPadding((CartoonConfig.isCartoonMode() ? Util.dipToPixel2(10) : 0), 0, 0, 0);
        //滑动到第二页时，通知引导
        fontPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // A positive offset means the user is dragging toward the second page. If the
                // named guide is still pending, a fixed message code is broadcast through APP.
                if (positionOffset > 0) {
                    //处于第二页则同步引导
                    if (GuideUtil.needShowGuide("guideOld19")) {
                        Message msg = Message.obtain();
                        msg.what = 910034;
                        APP.sendMessage(msg);
                    }

                }
            }

            @Override
            public void onPageSelected(int position) {
                // Saved statically so the next panel can open on this page.
                gLastItemIndex = position;
                // The first two tab children are the page indicators. The current page shows its
                // number on the current-page background. The other shows only a plain drawable
                // sized to its own intrinsic width and height. Positions other than 0 and 1 leave
                // them unchanged.
                TextView txv1 = (TextView) tabContainer.getChildAt(0);
                TextView txv2 = (TextView) tabContainer.getChildAt(1);
                Drawable drawable = APP.getResources().getDrawable(R.drawable.menu_page_other_icon);
                if (position == 0) {
                    txv1.setText("1");
                    txv1.setBackgroundResource(R.drawable.menu_page_curr_icon);
                    txv2.setText(null);
                    txv2.setBackgroundDrawable(drawable);
                    txv2.setWidth(drawable.getIntrinsicWidth());
                    txv2.setHeight(drawable.getIntrinsicHeight());
                } else if (position == 1) {
                    txv1.setText(null);
                    txv1.setBackgroundDrawable(drawable);
                    txv1.setWidth(drawable.getIntrinsicWidth());
                    txv1.setHeight(drawable.getIntrinsicHeight());
                    txv2.setText("2");
                    txv2.setBackgroundResource(R.drawable.menu_page_curr_icon);
                }
                if (bookController != null && bookController.getBookItem() != null) {
                    // Records the page as shown, numbered from 1, with the book name and id, but
                    // only when a book item is loaded.
                    EventTracker.trackWindowExpose(bookController.getBookItem().mName, "" + bookController.getBookItem().mBookID, "" + (position + 1));
                }
            }
        });

        windowReadType.buildView((LinearLayout) winContent.findViewById(R.id.menu_read_type_ll));

        fontList = FontManager.getInstance().getAllFontNames();

        // Lowers the minimum by 5 pixels, with a floor of 5. For example, 40 becomes 35, 8 becomes
        // 3, and 4 would give -1, so it becomes 5.
        minFontSize = minFontSize - 5 > 0 ? minFontSize - 5 : 5;

        fontSizeText = (TextView) winContent.findViewById(R.id.font_size_current);

        fontSizeMinusView = (ImageView) winContent.findViewById(R.id.font_size_minus);
        fontSizeAddView = (ImageView) winContent.findViewById(R.id.font_size_add);


        fontSizeMinusView.setOnClickListener(clickListener);
        fontSizeAddView.setOnClickListener(clickListener);
        fontSizeMinusView.setOnLongClickListener(longClickListener);
        fontSizeAddView.setOnLongClickListener(longClickListener);
        // fontSize must already be set through setListener, or this shows 0.
        showFontSize(fontSize);

        fontButton = winContent.findViewById(R.id.goto_font_textview);
        fontButton.setOnClickListener(clickListener);
        Util.setContentDesc(fontButton, "font_button");

        // language 1 starts in traditional Chinese, and any other value starts off. The colors and
        // descriptions match the click handler's on and off states.
        traditionalChinese = (language == 1);
        languageView = (TextView) winContent.findViewById(R.id.read_style_language);
        languageView.setOnClickListener(clickListener);
        if (traditionalChinese) {
            languageView.setSelected(true);
            languageView.setTextColor(Color.parseColor("#e8554d"));
            Util.setContentDesc(languageView, "traditional_chinese/on");
        } else {
            languageView.setSelected(false);
            languageView.setTextColor(Color.parseColor("#999999"));
            Util.setContentDesc(languageView, "traditional_chinese/off");
        }

        themeContainer = (ViewGroup) winContent.findViewById(R.id.read_Theme);
        styleContainer = (ViewGroup) winContent.findViewById(R.id.read_Style);
        themeMoreView = winContent.findViewById(R.id.read_Theme_more_cb);
        styleMoreView = winContent.findViewById(R.id.read_style_more_cb);
        Util.setContentDesc(styleMoreView, "more_spacing_settings");
        Util.setContentDesc(themeMoreView,"more_color_settings");

        // Themes and styles are built from the maps passed to setSummaryMap, in the maps' own
        // iteration order.
        Context context = getContext();
        buildThemeItems(context);
        buildStyleItems(context);
        addButtom(winContent);
    }

    /**
     * Each theme becomes an ImageStyleView inserted at the next index, so any existing children of
     * the container stay after the items. The theme_user entry is bound to the separate "more"
     * view instead. Does nothing when no theme map was set.
     */
    private void buildThemeItems(Context context) {
        if (themeSummaryMap != null) {
            int position = 0;
            for (Map.Entry<String, SortableItem> entry : themeSummaryMap.entrySet()) {
                SortableItem item = entry.getValue();
                LOG.I("LOG", "summary:" + item.name + " " + item.path);
                // Checked before the empty-path skip. An entry with an empty path creates no view
                // and does not advance position.
                boolean isSelected = item.path.equals(userSetThemeKey);
                if (TextUtils.isEmpty(item.path)) {
                    continue;
                }
                FrameLayout.LayoutParams params = null;
                if (!item.path.startsWith("theme_user")) {
                    ImageStyleView itemView = new ImageStyleView(context);
                    DayThemeSettings theme = DayThemeSettings.load(item.path);
                    Bitmap drawable = null;
                    if (StringUtils.isNullString(item.description)) {
                        drawable = null;
                    } else {
                        // The description is treated as an image key for VolleyLoader. Only if
                        // nothing comes back and the day theme uses a background image is the
                        // wallpaper loaded and drawn as the preview.
                        drawable = VolleyLoader.getInstance().get(APP.getAppContext(), item.description);
                    }
                    if (drawable == null && theme.dayUseBgImg) {
                        Bitmap wallpaper = VolleyLoader.getInstance().get(APP.getAppContext(), theme.dayBgImgPath);
                        if (wallpaper != null) {
                            itemView.setBitmap(wallpaper, true);
                        }
                    }
                    itemView.setType(3);
                    itemView.setColor(theme.dayBgColor);
                    itemView.setIsSelect(isSelected);

                    if (isSelected) {
                        // Index among the created item views, which is what scrollTheme uses.
                        selectedThemePosition = position;
                    }

                    int wd = 48;
                    // Screens at density 1.5 or below get 40 dp items. Denser screens get 48 dp.
                    if (APP.getResources().getDisplayMetrics().density <= 1.5) {
                        wd = 40;
                    } else {
                        wd = 48;
                    }

                    int width = Util.dipToPixel2(getContext(), wd);
                    int height = APP.getResources().getDimensionPixelSize(R.dimen.menu_setting_item_height);
                    params = new FrameLayout.LayoutParams(width, height);


                    itemView.setTag(item);
                    itemView.setOnClickListener(themeClickListener);
                    themeContainer.addView(itemView, position, params);
                    position++;
                    // position has already been increased, so the descriptions are numbered from
                    // 1: bgcolor_1 for the first item.
                    Util.setContentDesc(itemView, "bgcolor_" + position);
                } else {
                    themeMoreView.setTag(item);
                    themeMoreView.setSelected(isSelected);
                    themeMoreView.setOnClickListener(themeClickListener);
                }
            }
        }
    }

    /**
     * Creates a view only for styles whose display name matches one of four known string
     * resources: publish, web, fresh and the default. The theme_user entry binds to the "more"
     * view, and other styles get no view. The vertical layout button is always added after the
     * style views.
     */
    private void buildStyleItems(Context context) {
        int width = 48;
        if (APP.getResources().getDisplayMetrics().density <= 1.5) {
            width = 40;
        } else {
            width = 48;
        }
        width = Util.dipToPixel2(getContext(), width);

        int height = APP.getResources().getDimensionPixelSize(R.dimen.menu_setting_item_height);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER;
        int position = 0;
        if (styleSummaryMap != null) {
            for (Map.Entry<String, SortableItem> entry : styleSummaryMap.entrySet()) {
                SortableItem item = entry.getValue();
                ImageView view = null;
                boolean isSelected = item.path.equals(userSetStyleKey);
                // Looks up a display name from item.name, using the "def" string as the fallback.
                String name = APP.getString(item.name, APP.getString(R.string.def));
                if (item.path.startsWith("theme_user")) {
                    styleMoreView.setTag(item);
                    styleMoreView.setSelected(isSelected);
                    styleMoreView.setOnClickListener(styleClickListener);
                } else if (name.equals(APP.getString(R.string.publish))) {
                    view = new ImageView(getContext());
                    view.setImageResource(R.drawable.read_style_jingpin);
                    view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    view.setBackgroundResource(R.drawable.shape_read_font_bg);
                } else if (name.equals(APP.getString(R.string.web))) {
                    view = new ImageView(getContext());
                    view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    view.setImageResource(R.drawable.read_style_wangwen);
                    view.setBackgroundResource(R.drawable.shape_read_font_bg);
                } else if (name.equals(APP.getString(R.string.fresh))) {
                    view = new ImageView(getContext());
                    view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    view.setImageResource(R.drawable.read_style_qingshuang);
                    view.setBackgroundResource(R.drawable.shape_read_font_bg);
                } else if (name.equals(APP.getString(R.string.def))) {
                    // Remembered so the vertical layout click and its undo can go back to this
                    // style.
                    defaultStyle = item;
                    view = new ImageView(getContext());
                    view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    view.setImageResource(R.drawable.read_style_default);
                    view.setBackgroundResource(R.drawable.shape_read_font_bg);
                }
                if (view != null) {
                    // In a paginated book shown vertically, no horizontal style is marked
                    // selected.
                    if (bookController.isPaginatedType() && layoutMode == 2) {
                        isSelected = false;
                    }

                    view.setSelected(isSelected);
                    if (isSelected) {
                        selectedStylePosition = position;
                    }
                    view.setTag(item);
                    view.setOnClickListener(styleClickListener);
                    styleContainer.addView(view, position, params);
                    position++;
                    // Numbered from 1 with an on or off suffix, for example
                    // horizontal_spacing_1/on.
                    Util.setContentDesc(view, "horizontal_spacing_" + position + (isSelected ? "/on" : "/off"));
                }
            }
        }


        /* 竖排布局 */
        hvLayoutView = new ImageView(getContext());
        hvLayoutView.setId(R.id.read_style_h_v_layout);
        // The same two conditions that block the vertical switch on click. Here they only swap to
        // a disabled icon. bookController must be non-null at this point.
        boolean isDisableByFreeMode = isFreeMode && bookController.getBookItem() != null && bookController.getBookItem().mBookID > 0;
        boolean isDisableBySerialMode = serialBookManager != null && serialBookManager.isTempChapterInserted();

        if (isDisableByFreeMode || isDisableBySerialMode) {
            hvLayoutView.setImageResource(R.drawable.read_style_vertical_disable);
        } else {
            hvLayoutView.setImageResource(R.drawable.read_style_vertical);
        }
        hvLayoutView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        hvLayoutView.setBackgroundResource(R.drawable.shape_read_font_bg);
        hvLayoutView.setOnClickListener(clickListener);
        boolean selectStatus;
        // The switch is shown as selected only in mode 2 and only when the user style, the "more"
        // view, is not selected.
        if (layoutMode == 0) {
            selectStatus = false;
        } else if (layoutMode == 1 || styleMoreView.isSelected()) {
            selectStatus = false;
            Util.setContentDesc(hvLayoutView, "vertical_layout/off");
        } else {
            selectStatus = true;
            Util.setContentDesc(hvLayoutView, "vertical_layout/on");
        }

        hvLayoutView.setSelected(selectStatus);

        styleContainer.addView(hvLayoutView, position, params);
        // In a book that is not paginated, the switch loses its click handler and is dimmed and
        // disabled. ImageView.setAlpha(int) takes a value from 0 to 255, so 51 is about one fifth
        // opacity.
        if (!bookController.isPaginatedType()) {
            hvLayoutView.setOnClickListener(null);
            hvLayoutView.setAlpha(51);//透明度
            hvLayoutView.setEnabled(false);
            Util.setContentDesc(hvLayoutView, "vertical_layout/off");
        }
    }

    /**
     * Marks the theme view whose tag path matches the item and records its index. Every counted
     * child must be an ImageStyleView with a SortableItem tag. The last child is not counted, and
     * count is 0 before build.
     */
    public void changeThemeSelected(SortableItem item) {
        if (item == null) {
            return;
        }
        int count = (themeContainer == null) ? 0 : themeContainer.getChildCount() - 1;
        for (int i = 0; i < count; i++) {
            View child = themeContainer.getChildAt(i);
            SortableItem tag = (SortableItem) child.getTag();
            boolean isSelect = item.path.equals(tag.path);
            ImageStyleView view = (ImageStyleView) child;
            view.setIsSelect(isSelect);
            if (isSelect) {
                selectedThemePosition = i;
            }
            view.postInvalidate();
        }

        // The "more" view is selected exactly when the picked theme is a user theme.
        themeMoreView.setSelected(item.path.startsWith("theme_user"));
    }

    public void changeStyleSelected(SortableItem item) {
        if (item == null) {
            return;
        }

        // Leaves out the last two children. The vertical switch is the last one added by
        // buildStyleItems.
        int count = (styleContainer == null) ? 0 : styleContainer.getChildCount() - 2;
        for (int i = 0; i < count; i++) {
            View child = styleContainer.getChildAt(i);
            SortableItem tag = (SortableItem) child.getTag();
            boolean isSelect = item.path.equals(tag.path);
            child.setSelected(isSelect);
        }
        // Picking a style while vertical: a built-in style asks the listener to return to
        // horizontal, and the mode is set to 1 before that call. A user style only clears the
        // switch's selection and keeps mode 2.
        if (layoutMode == 2) {
            if (!item.path.startsWith("theme_user")) {
                layoutMode = 1;
                boolean success = listener.changeHVLayout(false);
                if (success) {
                    hvLayoutView.setSelected(false);
                    Util.setContentDesc(hvLayoutView, "false");
                }
            } else {
                hvLayoutView.setSelected(false);
                Util.setContentDesc(hvLayoutView, "false");
            }
        }
        styleMoreView.setSelected(item.path.startsWith("theme_user"));
    }

    /**
     * Linear search of layoutStyleMap values by path. Returns null when no value matches, and
     * needs setSummaryMap to have been called first.
     */
    public SortableItem getStyle2Layout(String layStylePath) {
        for (Map.Entry<String, SortableItem> entry : layoutStyleMap.entrySet()) {
            SortableItem item = entry.getValue();
            if (layStylePath.equals(item.path)) {
                return item;
            }
        }
        return null;
    }

    private void showFontSize(int size) {
        fontSizeText.setText(String.valueOf(size));
    }

    /**
     * Returns true when the requested size fell outside [minFontSize, maxFontSize] and was
     * clamped. For example, with a maximum of 60, size 60 plus 1 stays 60 and returns true, while
     * 40 plus 1 becomes 41 and returns false. The label is updated either way.
     */
    public boolean onAjust(int delta) {
        int maxSize = fontSize + delta;

        boolean success = false;
        if (maxSize > maxFontSize) {
            maxSize = maxFontSize;
            success = true;
        } else if (maxSize < minFontSize) {
            maxSize = minFontSize;
            success = true;
        }

        fontSize = maxSize;
        showFontSize(fontSize);
        return success;
    }

    /**
     * Asks the enclosing HorizontalScrollView to bring the recorded item into view. The
     * container's parent must be a HorizontalScrollView.
     */
    public void scrollTheme() {
        LinearLayout view = (LinearLayout) themeContainer.getChildAt(selectedThemePosition);
        HorizontalScrollView layout = (HorizontalScrollView) themeContainer.getParent();
        layout.requestChildFocus(themeContainer, view);
    }

    public void scrollStyle() {
        View view = styleContainer.getChildAt(selectedStylePosition);
        HorizontalScrollView layout = (HorizontalScrollView) styleContainer.getParent();
        layout.requestChildFocus(styleContainer, view);
    }

    private SerialBookRecommender serialBookManager;
    public void setSerialBookManager(SerialBookRecommender bookController) {
        this.serialBookManager = bookController;
    }

    /**
     * Must be called before build, which reads these maps to create the items.
     */
    public void setSummaryMap(Map<String, SortableItem> themeSummaryMap, Map<String, SortableItem> styleSummaryMap, Map<String, SortableItem> layoutStyleMap) {
        this.styleSummaryMap = styleSummaryMap;
        this.themeSummaryMap = themeSummaryMap;
        this.layoutStyleMap = layoutStyleMap;
    }

    /**
     * The keys are compared with item paths in build to choose the first selection.
     */
    public void setUserSet(String themeSet, String layoutSet, String styleSet) {
        this.userSetStyleKey = styleSet;
        this.userSetKey = layoutSet;
        this.userSetThemeKey = themeSet;
    }

    @Override
    public void onEnterAnimation() {
        super.onEnterAnimation();
        // Builds a 200 ms fade-in that keeps its final state.
        enterAnimation = new AlphaAnimation(0.0f, 1.0f);
        enterAnimation.setFillAfter(true);
        enterAnimation.setDuration(200L);
    }

    @Override
    public void onCloseAnimation() {
        super.onCloseAnimation();
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setFillAfter(true);
        animation.setDuration(200L);
    }

    /**
     * Sets the starting font size together with the listener. Call it before build so the label
     * and the bounds checks start from this value.
     */
    public void setListener(int fontSize, ListenerFont listenerText) {
        this.fontSize = fontSize;
        listener = listenerText;
    }

    public void setListenerStyleItem(StyleItemListener listenerStyleItem) {
        styleItemListener = listenerStyleItem;
    }

    /**
     * The "more" view does not change selection here. The listener still gets the item with
     * CHANGE_THEME.
     */
    View.OnClickListener themeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SortableItem item = (SortableItem) v.getTag();
            if (v != themeMoreView) {
                changeThemeSelected(item);
            }
            // The auto brightness setting is saved before the listener applies the theme and
            // restored after. Then the host activity, which must be an ActivityBase, applies
            // brightness from the config again.
            boolean isBeforeAuto = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;

            if (styleItemListener != null) {
                styleItemListener.onItemSelected(item, CHANGE_THEME);
            }

            ConfigMgr.getInstance().getReadConfig().enableAutoBrightness(isBeforeAuto);
            ((ActivityBase) getContext()).setBrightnessToConfig();
        }
    };

    /**
     * Built-in styles update the selection and may leave vertical mode first. Then the listener
     * gets the item with CHANGE_STYLE.
     */
    View.OnClickListener styleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SortableItem item = (SortableItem) v.getTag();
            if (v != styleMoreView) {
                changeStyleSelected(item);
            }

            if (styleItemListener != null) {
                styleItemListener.onItemSelected(item, CHANGE_STYLE);
            }
        }
    };

    public WindowReadType getWindowReadType() {
        return windowReadType;
    }
    private WindowReadType windowReadType;
}
