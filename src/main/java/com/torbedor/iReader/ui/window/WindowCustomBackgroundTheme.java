/*
 * Builds a settings panel in which the reader picks a day-mode font color and a background, either
 * a plain color or a theme's background image, for the user theme. build inflates the layout and
 * reads the current theme into the selection fields. It then collects candidate colors and
 * backgrounds from the configured themes plus two resource color arrays, sizes the swatches from
 * the window dimensions, fills one or two rows of swatches per section and scrolls the selected
 * swatches into view. The selection fields are shared by the swatch listeners, the reset button
 * and the close handler. Each pick is written to the "theme_user" settings and reported to the
 * listener, and closing copies the selection to the user store when changed is set. build reads
 * the width, height and column flag stored by setWindowInfo, so that call comes first.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ImageStyleView;

import zalverel.permission.PermissionUtils;
import app.reader.DayThemeSettings;
import app.reader.SortableItem;
import app.reader.ThemeSettings;
import app.util2.CartoonConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener for the back, add and reset buttons only; every swatch gets its own
 * anonymous listener in the populate methods.
 */
public class WindowCustomBackgroundTheme extends WindowBase implements View.OnClickListener {
    public View backButton;
    public TextView addButton;
    public View resetButton;
    public ViewGroup fontColorLayout;
    public ViewGroup backColorLayout;
    public boolean isTablet;
    public boolean useTwoColumns;
    public OnViewClickListener viewClickListener;
    public List<Integer> fontColors;
    /**
     * Mixes Integer colors and DayThemeSettings objects, so every reader checks the element type
     * with instanceof before casting.
     */
    public List<Object> backgroundItems;
    /**
     * The theme entry whose path starts with "theme_user"; it is passed to every listener callback
     * and stays null if loadThemeLists finds no such entry.
     */
    public SortableItem customTheme;
    /**
     * Set by any selection change; onCloseAnimation writes the user store only when this is true.
     */
    public boolean changed = false;
    /**
     * Decides which selection rule applies: image swatches match on backgroundImagePath when true,
     * color swatches match on selectedColor when false.
     */
    public boolean useCustomImage = false;
    public HorizontalScrollView fontColorScrollView, backgroundScrollView;
    public View fontColorText, backgroundText;
    public int windowWidth, windowHeight;
    public int selectedFontColor, selectedColor;
    public String backgroundImagePath;

    /**
     * Pixel sizes filled in by computeLayoutSizes; columnCount is really the number of swatch rows
     * per section, 1 or 2.
     */
    public int itemSize, itemGap, bottomSpacing, columnCount = 2, leftSpacing;

    /**
     * Example: a 1080x1920 window at density 3 has a short side of 360dp, so spacing is 15dp and
     * the row count follows useTwoColumns; itemSize is (int)(1080*0.078)=84 unless the 42dp cap is
     * smaller, giving itemGap (int)(84*0.067/0.078)=72 and leftSpacing (int)(84*0.09/0.078)=96.
     */
    private void computeLayoutSizes() {
        int minDimension = Math.min(windowWidth, windowHeight);
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Windows whose shorter side exceeds 600dp always get a single row, ignoring
        // useTwoColumns.
        if (minDimension / metrics.density > 600) {
            columnCount = 1;
            bottomSpacing = Util.dipToPixel(getResources(), 18);
        } else {
            bottomSpacing = Util.dipToPixel(getResources(), 15);
            columnCount = useTwoColumns ? 2 : 1;
        }

        // 计算色块大小和间距
        itemSize = (int) (minDimension * 0.078f);
        itemSize = Math.min(itemSize, Util.dipToPixel(getResources(), 42));
        // Gap and left spacing are scaled from the capped itemSize, so they shrink together with
        // the cap and keep their 0.067 and 0.09 ratios to 0.078.
        itemGap = (int) ((float) itemSize * 0.067f / 0.078f);
        leftSpacing = (int) ((float) itemSize * 0.09f / 0.078f);
    }

    public WindowCustomBackgroundTheme(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLists();
    }

    public WindowCustomBackgroundTheme(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLists();
    }

    public WindowCustomBackgroundTheme(Context context) {
        super(context);
        initLists();
    }

    /**
     * Every constructor calls this so the lists exist before build; loadThemeLists clears them
     * again on each build.
     */
    private void initLists() {
        fontColors = new ArrayList<>();
        backgroundItems = new ArrayList<>();
    }

    @Override
    public void build(int animationType) {
        super.build(animationType);
        enableAnimation();

        ViewGroup contentView = (ViewGroup) mInflater.inflate(R.layout.window_theme_setting, null);

        addButton = (TextView) contentView.findViewById(R.id.window_theme_setting_add_btn);
        resetButton = contentView.findViewById(R.id.window_theme_setting_reset_btn);
        backButton = contentView.findViewById(R.id.window_theme_setting_back);
        fontColorLayout = (ViewGroup) contentView.findViewById(R.id.window_theme_font_color_layout);
        backColorLayout = (ViewGroup) contentView.findViewById(R.id.window_theme_back_color_layout);
        fontColorScrollView = (HorizontalScrollView) contentView.findViewById(R.id.window_theme_font_color_scrollview);
        backgroundScrollView = (HorizontalScrollView) contentView.findViewById(R.id.window_theme_background_scrollview);
        fontColorText = contentView.findViewById(R.id.window_theme_font_color_text);
        backgroundText = contentView.findViewById(R.id.window_theme_background_text);

        // 设置当前主题配置
        setCurrentTheme();

        // 加载主题列表，包括默认主题和用户主题
        loadThemeLists();

        // 计算布局尺寸
        computeLayoutSizes();

        // 填充字体颜色布局
        populateFontColors();

        // 填充背景颜色布局
        populateBackgrounds();

        // 更新布局参数
        updateLayoutParams();

        // 延迟滚动到当前选中项
        post(new Runnable() {
            @Override
            public void run() {
                // Posted so the scrolling runs on a later turn of the UI thread, after the swatch
                // rows were added to the scroll views.
                scrollItemIntoView(fontColorScrollView, fontColors, selectedFontIndex);
                scrollItemIntoView(backgroundScrollView, backgroundItems, selectedBackIndex);
            }
        });

        backButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        contentView.setPadding(CartoonConfig.getPaddingLeft(), 0, 0, 0);

        addButtom(contentView);
    }

    // 将目标索引的选项滚动到可见区域
    private void scrollItemIntoView(HorizontalScrollView scrollView, List list, int index) {
        int divisor;
        if (columnCount == 1) {
            divisor = list.size();
        } else {
            int half = list.size() / 2;
            int remainder = list.size() % 2;
            divisor = half + remainder;
        }

        int targetIndex =  index % divisor;

        if( targetIndex > 5 ) {
            int offset;

            if( columnCount == 1 ) {
                // One row, 12 items, itemSize 84, gap 72, index 11: the last swatch targets
                // 156*6-42=894 pixels. Subtracting the current scrollX turns that absolute target
                // into the relative distance smoothScrollBy expects.
                if( targetIndex == divisor - 1 )
                    offset = ( itemSize + itemGap ) * ( targetIndex - 5 ) - ( itemSize / 2 );
                else
                    offset = ( itemSize + itemGap ) * ( targetIndex - 5 );

                offset -= scrollView.getScrollX();
            }
            else{
                // In two-row mode the distance is a fixed six swatch widths from the current
                // position, not from the start.
                offset = ( itemSize + itemGap ) * 6;
            }

            scrollView.smoothScrollBy( offset, 0 );
        }
        else{
            scrollView.smoothScrollTo( 0, 0 );
        }
    }

    /**
     * Flat positions counted across rows in list order; they keep their previous value (initially
     * 0) when nothing matches.
     */
    public int selectedBackIndex, selectedFontIndex;

    public SortableItem getCustomSummary() {
        return customTheme;
    }

    /**
     * Needs customTheme to be non-null, which holds only after loadThemeLists found a "theme_user"
     * entry.
     */
    public boolean isCustomStyle() {
        return ConfigMgr.getInstance().getReadConfig().mUseStyle.equals(customTheme.path);
    }

    public void setWindowInfo(boolean useTwoColumns, boolean isTablet, int width, int height) {
        this.useTwoColumns = useTwoColumns;
        this.isTablet = isTablet;
        this.windowWidth = width;
        this.windowHeight = height;
    }

    /**
     * Walks rows in the order they were added, so the running index equals the list index. With
     * duplicate colors, every matching view is marked and the last match sets selectedFontIndex.
     */
    private void updateFontSelect() {
        int index = -1;
        for (int i = 0; i < fontColorLayout.getChildCount(); i++) {
            ViewGroup group = (ViewGroup) fontColorLayout.getChildAt(i);
            for (int j = 0; j < group.getChildCount(); j++) {
                ImageStyleView view = (ImageStyleView) group.getChildAt(j);
                int temp = (Integer) view.getTag();
                index++;
                boolean isSelected = temp == selectedFontColor;
                view.setIsSelect(isSelected);
                if (isSelected) {
                    selectedFontIndex = index;
                }
            }
        }
    }

    /**
     * Copies the current selection into the settings loaded for "theme_user"; the image path is
     * nulled when a color is chosen so no earlier image path remains there.
     */
    private void saveUserTheme() {
        DayThemeSettings dayTheme = DayThemeSettings.load("theme_user");
        dayTheme.setDayUseBgImg(useCustomImage);
        dayTheme.setDayFontColor(selectedFontColor);
        dayTheme.setDayBgColor(selectedColor);
        if (useCustomImage) {
            dayTheme.setDayBgImgPath(backgroundImagePath);
        } else {
            dayTheme.setDayBgImgPath(null);  // 清空背景图路径
        }
    }

    // 判断是否为空或路径包含"/assets/"
    private boolean isAssetOrEmpty(String str) {
        return TextUtils.isEmpty(str) || str.indexOf("/assets/") != -1;
    }

    // 更新添加背景图按钮的选中状态
    public void updateAddImageBtnSelect() {
        // Lit only in image mode with a path that is non-empty and has no "/assets/" segment.
        if (useCustomImage && !isAssetOrEmpty(backgroundImagePath)) {
            addButton.setSelected(true);
        } else {
            addButton.setSelected(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            close();
        } else if(v == addButton) {
            // The add listener is told only when requestStoragePermission returns true; otherwise
            // the click has no further effect here.
            if (PermissionUtils.requestStoragePermission(APP.getCurrActivity())) {
                if (viewClickListener != null) {
                    viewClickListener.onViewClick(v, OnViewClickListener.TYPE_ADD_BACKGROUND, customTheme);
                }
            }
        } else if (v == resetButton) {
            ThemeSettings themeSettings = ConfigMgr.getInstance().getConfig_UserStore();
            // Without a stored day theme there is nothing to restore, and the button is also
            // disabled in updateLayoutParams.
            if (!themeSettings.hasDayTheme()) return;

            boolean useBgImg = themeSettings.dayUseBgImg;
            String bgImgPath = themeSettings.dayBgImgPath;
            int dayFontColor = themeSettings.fontColor;
            int dayBgColor = themeSettings.dayBgColor;

            // Restores the values saveThemeConfig last wrote, pushes them into the swatches, then
            // mirrors them into the "theme_user" settings; changed is not set here.
            resetTheme(useBgImg, bgImgPath, dayFontColor, dayBgColor);
            saveUserTheme();

            if (viewClickListener != null) {
                viewClickListener.onViewClick(v, OnViewClickListener.TYPE_RESET, customTheme);
            }
        }
    }

    public void resetCurrentTheme() {
        // Reloads the selection from the active read theme and marks it changed, so closing writes
        // it to the user store.
        setCurrentTheme();
        updateBackgroundSelect();
        updateAddImageBtnSelect();
        changed = true;
    }

    // 设置当前主题配置
    public void setCurrentTheme() {
        DayThemeSettings dayTheme = DayThemeSettings.load(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        this.useCustomImage = dayTheme.dayUseBgImg;
        this.selectedFontColor = dayTheme.dayFontColor;
        this.selectedColor = dayTheme.dayBgColor;
        this.backgroundImagePath = dayTheme.dayBgImgPath;
    }

    // 重置主题，处理相关参数和界面更新
    public void resetTheme(boolean b, String imgPath, int fontColor, int bgColor) {
        useCustomImage = b;
        backgroundImagePath = imgPath;
        selectedColor = bgColor;
        selectedFontColor = fontColor;

        updateFontSelect();
        updateBackgroundSelect();
        updateAddImageBtnSelect();

        scrollItemIntoView(fontColorScrollView, fontColors, selectedFontIndex);
        scrollItemIntoView(backgroundScrollView, backgroundItems, selectedBackIndex);
    }

    // 根据用户主题状态更新按钮和标题布局
    private void updateLayoutParams() {
        if (ConfigMgr.getInstance().getConfig_UserStore().hasDayTheme()) {
            resetButton.setEnabled(true);
        } else {
            resetButton.setEnabled(false);
            // With no stored day theme while the custom style is active, changed is forced so
            // closing creates the stored values that reset needs.
            if (isCustomStyle()) changed = true;  // 自定义风格时，标志更改
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) addButton.getLayoutParams();
        params.leftMargin = leftSpacing;
        addButton.setLayoutParams(params);

        // 更新字体颜色和背景标题的布局
        LinearLayout.LayoutParams fontParams = (LinearLayout.LayoutParams) fontColorText.getLayoutParams();
        fontParams.topMargin = bottomSpacing;
        fontParams.bottomMargin = bottomSpacing;
        fontColorText.setLayoutParams(fontParams);

        LinearLayout.LayoutParams bgParams = (LinearLayout.LayoutParams) backgroundText.getLayoutParams();
        bgParams.topMargin = bottomSpacing;
        bgParams.bottomMargin = bottomSpacing;
        backgroundText.setLayoutParams(bgParams);

        // 更新背景图选择状态
        updateAddImageBtnSelect();
    }

    // 填充字体颜色布局，设置监听器并更新选择状态
    private void populateFontColors() {
        // Items per row. In two-row mode the odd item goes to the first row: 7 colors give
        // 7/2+7%2=4, so indexes 0-3 fill row one and 4-6 fill row two.
        int group = columnCount == 1 ? fontColors.size() : fontColors.size() / 2 + fontColors.size() % 2;
        LinearLayout fontColorRow = null;

        for (int i = 0; i < fontColors.size(); i++) {
            int fontColor = fontColors.get(i);
            if (i == 0 || i % group == 0) {
                fontColorRow = new LinearLayout(getContext());
                fontColorLayout.addView(fontColorRow);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = bottomSpacing;
                params.leftMargin = leftSpacing;
                params.rightMargin = itemGap;
                fontColorRow.setLayoutParams(params);
            }

            ImageStyleView view = new ImageStyleView(getContext());
            view.setColor(fontColor);
            view.setTag(fontColor);
            view.setType(1);

            // 从当前阅读主题获取字体颜色
            selectedFontColor = ConfigMgr.getInstance().getReadConfig().mRead_Theme.dayFontColor;
            boolean isSelected = fontColor == selectedFontColor;
            view.setIsSelect(isSelected);

            if (isSelected) {
                selectedFontIndex = i;
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemSize, itemSize);
            params.rightMargin = itemGap;
            view.setLayoutParams(params);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener a click changes nothing, not even the highlight.
                    if (viewClickListener != null) {
                        // 遍历字体颜色布局，更新选中状态
                        for (int i = 0; i < fontColorLayout.getChildCount(); i++) {
                            ViewGroup group = (ViewGroup) fontColorLayout.getChildAt(i);
                            for (int j = 0; j < group.getChildCount(); j++) {
                                ImageStyleView item = (ImageStyleView) group.getChildAt(j);
                                item.setIsSelect(v == item);
                            }
                        }
                        changed = true;
                        // The tag is the Integer color stored when the swatch was created.
                        selectedFontColor = (int) v.getTag();
                        saveUserTheme();
                        viewClickListener.onItemClick(v, OnViewClickListener.TYPE_FONT_COLOR, customTheme);
                    }
                }
            });

            fontColorRow.addView(view);
        }
    }

    // 加载主题列表，包括默认主题和用户主题
    private void loadThemeLists() {
        // Themes are read in the map's iteration order. Empty paths are skipped. Any "theme_user"
        // entry becomes customTheme instead of a swatch, with the last one winning if several
        // match. Each other theme adds its font color and its whole DayThemeSettings, and the two
        // resource arrays are appended after them.
        fontColors.clear();
        backgroundItems.clear();

        Map<String, SortableItem> themes = ConfigMgr.getInstance().getThemes();
        if (themes != null) {
            for (Map.Entry<String, SortableItem> entry : themes.entrySet()) {
                SortableItem theme = entry.getValue();
                if (TextUtils.isEmpty(theme.path)) {
                    continue;
                }
                if (theme.path.startsWith("theme_user")) {
                    customTheme = theme;
                } else {
                    DayThemeSettings dayTheme = DayThemeSettings.load(theme.path);
                    fontColors.add(dayTheme.dayFontColor);
                    backgroundItems.add(dayTheme);
                }
            }
        }

        int[] fontColorArray = APP.getResources().getIntArray(R.array.custom_color_font_array);
        int[] bgColorArray = APP.getResources().getIntArray(R.array.custom_color_bg_array);

        for (int color : fontColorArray) {
            fontColors.add(color);
        }
        for (int color : bgColorArray) {
            backgroundItems.add(color);
        }
    }

    // 填充背景选项布局，设置监听器并更新选择状态
    private void populateBackgrounds() {
        // 计算每行按钮数量
        int group = columnCount == 1 ? backgroundItems.size() : backgroundItems.size() / 2 + backgroundItems.size() % 2;
        LinearLayout backColorRow = null;

        for (int i = 0; i < backgroundItems.size(); i++) {
            if (i == 0 || i % group == 0) {
                backColorRow = new LinearLayout(getContext());
                backColorLayout.addView(backColorRow);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = bottomSpacing;
                params.leftMargin = leftSpacing;
                params.rightMargin = itemGap;
                backColorRow.setLayoutParams(params);
            }

            ImageStyleView item = new ImageStyleView(getContext());
            item.setType(2);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemSize, itemSize);
            params.rightMargin = itemGap;
            item.setLayoutParams(params);

            // A theme whose bitmap cannot be obtained is shown and tagged as its plain background
            // color, so selection and clicks then treat it exactly like an Integer swatch.
            Object obj = backgroundItems.get(i);
            boolean isSelected = false;
            if (obj instanceof Integer) {
                int colorTag = (Integer) obj;
                item.setColor(colorTag);
                item.setTag(colorTag);
                isSelected = !useCustomImage && colorTag == selectedColor;
            } else {
                DayThemeSettings dayTheme = (DayThemeSettings) obj;
                int fontColor = dayTheme.dayBgColor;
                Bitmap themeBitmap = loadThemeBitmap(dayTheme);
                if (themeBitmap == null) {
                    item.setColor(fontColor);
                    item.setTag(fontColor);
                    isSelected = !useCustomImage && fontColor == selectedColor;
                } else {
                    item.setBitmap(themeBitmap, true);
                    item.setTag(dayTheme);
                    isSelected = useCustomImage && dayTheme.dayBgImgPath.equals(backgroundImagePath);
                }
            }

            item.setIsSelect(isSelected);
            if (isSelected) {
                selectedBackIndex = i;
            }

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any background pick replaces a custom image, so the add button loses its
                    // selected look.
                    addButton.setSelected(false);
                    if (viewClickListener != null) {
                        for (int i = 0; i < backColorLayout.getChildCount(); i++) {
                            ViewGroup group = (ViewGroup) backColorLayout.getChildAt(i);
                            for (int j = 0; j < group.getChildCount(); j++) {
                                ImageStyleView item = (ImageStyleView) group.getChildAt(j);
                                item.setIsSelect(v == item);
                            }
                        }

                        if (v.getTag() instanceof Integer) {
                            int color = (Integer) v.getTag();
                            useCustomImage = false;
                            selectedColor = color;
                        } else {
                            DayThemeSettings dayTheme = (DayThemeSettings) v.getTag();
                            useCustomImage = true;
                            backgroundImagePath = dayTheme.dayBgImgPath;
                        }

                        changed = true;
                        saveUserTheme();
                        viewClickListener.onItemClick(v, OnViewClickListener.TYPE_BACK_COLOR, customTheme);
                    }
                }
            });

            backColorRow.addView(item);
        }
    }

    // 加载主题背景图位图
    private Bitmap loadThemeBitmap(DayThemeSettings dayTheme) {
        // Any null result makes populateBackgrounds fall back to the theme's background color.
        if (dayTheme.dayUseBgImg) {
            return VolleyLoader.getInstance().get(APP.getAppContext(), dayTheme.dayBgImgPath);
        } else {
            return null;
        }
    }

    // 更新背景选择状态
    public void updateBackgroundSelect() {
        // Applies the same matching rules as populateBackgrounds, but reads the tags set there
        // instead of the list, so fallback themes are compared as colors.
        int index = -1;
        for (int i = 0; i < backColorLayout.getChildCount(); i++) {
            ViewGroup group = (ViewGroup) backColorLayout.getChildAt(i);
            for (int j = 0; j < group.getChildCount(); j++) {
                ImageStyleView item = (ImageStyleView) group.getChildAt(j);
                Object tag = item.getTag();
                index++;
                boolean isSelected = false;

                if (tag instanceof Integer) {
                    int colorTag = (Integer) tag;
                    if (!useCustomImage && colorTag == selectedColor) {
                        isSelected = true;
                    }
                } else {
                    DayThemeSettings dayTheme = (DayThemeSettings) tag;
                    if (useCustomImage && dayTheme.dayBgImgPath.equals(backgroundImagePath)) {
                        isSelected = true;
                    }
                }

                if (isSelected) {
                    selectedBackIndex = index;
                }

                item.setIsSelect(isSelected);
            }
        }
    }

    public void setOnViewClickListener(OnViewClickListener listener) {
        viewClickListener = listener;
    }

    @Override
    public void onCloseAnimation() {
        // Unchanged selections are not written, so simply opening and closing leaves the user
        // store as it was.
        if (changed) {
            saveThemeConfig();
        }
        super.onCloseAnimation();
    }

    /**
     * These four values are exactly what the reset button reads back.
     */
    private void saveThemeConfig() {
        ThemeSettings themeSettings = ConfigMgr.getInstance().getConfig_UserStore();
        themeSettings.setFontColor(selectedFontColor);
        themeSettings.setDayUseBgImg(useCustomImage);
        themeSettings.setDayBgImgPath(backgroundImagePath);
        themeSettings.setDayBgColor(selectedColor);
    }

    /**
     * onItemClick reports swatch picks with TYPE_FONT_COLOR or TYPE_BACK_COLOR; onViewClick
     * reports the add and reset buttons with TYPE_ADD_BACKGROUND or TYPE_RESET. customTheme may be
     * null in both.
     */
    public interface OnViewClickListener {
        public static final int TYPE_FONT_COLOR = 1;
        public static final int TYPE_BACK_COLOR = 2;
        public static final int TYPE_ADD_BACKGROUND = 3;
        public static final int TYPE_RESET = 4;

        void onItemClick(View view, int itemtypel, SortableItem customTheme);

        void onViewClick(View view, int viewType, SortableItem customTheme);
    }
}
