/*
 * A reading-screen popup that lists fonts on two pager pages, Chinese at tab index 0 and English
 * at tab index 1, with each page a GridView backed by its own FontAdapter. build calls init, which
 * fills both lists through loadFontList; that method merges download-manager records with
 * installed fonts from FontManager, drops duplicates and puts a default entry first. Each grid
 * cell's Holder shows the font's download state; a tap either applies the font through
 * applyFontFamily, which reports to OnFontFamilyChangedListener, or toggles its download in
 * FileDownloadManager. Each time the pager instantiates a page, startFontDownload fetches that
 * tab's list, and the loader callback reloads the adapter when it reports code 5. isFontSelected
 * records the selected Chinese font's icon and path, and the "跟随中文" item reads them back.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.UI.UIFontDownloadRoundTextView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;

import zalverel.font.FontNameCodec;
import app.download2.ThemeListLoader;
import app.core.FontManager;
import zalverel.c7JatnSX4O.ColorUtils2;
import app.util2.BitmapUtils;
import app.util2.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 阅读界面下载字体列表弹出窗口
 */
public class WindowReadFontList extends WindowBase {

    public WindowReadFontList(Context context) {
        super(context);
    }

    public WindowReadFontList(Context context, AttributeSet paramAttributeSet) {
        super(context, paramAttributeSet);
    }

    public WindowReadFontList(Context context, AttributeSet paramAttributeSet, int paramInt) {
        super(context, paramAttributeSet, paramInt);
    }

    public interface OnFontFamilyChangedListener {
        void onFontFamilyChanged(String fontFamily, int fontType);
    }
    /**
     * Receives a family name with its type (0 Chinese, 1 English); it may stay null, because
     * notifyFontFamilyChanged checks it before each call.
     */
    public OnFontFamilyChangedListener fontFamilyListener;
    public ImageView mIvBack;
    public ZYViewPager viewPager;
    public SlidingTabStrip tabStrip;
    public TabAdapter tabAdapter;
    public ArrayList<ViewGroup> pageViews;
    public GridView chineseGridView;
    public GridView englishGridView;
    public ArrayList<FileDownloadInfor> chineseFontList;
    public ArrayList<FileDownloadInfor> englishFontList;
    public FontAdapter chineseFontAdapter;
    public FontAdapter englishFontAdapter;
    /**
     * Used as the top and bottom padding of both grids.
     */
    public int gridPadding = Util.dipToPixel2(8);
    public int currentTabIndex;
    /**
     * Set by the delegate page listener in build to the position of the page last selected.
     */
    public int selectedPage;
    /**
     * Filled by isFontSelected when a Chinese item matches the current Chinese family;
     * bindProgress reads these two fields for the "跟随中文" item, so they only hold values once the
     * Chinese grid has bound its selected item.
     */
    public String currentFontPath;
    public String currentFontIconUrl;
    /**
     * Holds the loader from the latest startFontDownload call; each call replaces it, and
     * cancelling the progress dialog cancels whichever loader it holds at that moment.
     */
    public ThemeListLoader mDownloadSF;
    /**
     * These two labels double as family names: getFontFamilyName returns them when the config is
     * empty, and loadFontList uses them as the show names of the default entries.
     */
    public static final String FOLLOW_CHINESE_FONT = "跟随中文";
    public static final String SYSTEM_DEFAULT_FONT = "系统默认";
    public ViewStub viewStub;
    /**
     * Loader callbacks post through this handler so that adapter and dialog work runs on the main
     * looper, whatever thread the callback arrives on.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void build(int who) {
        super.build(who);

        enableAnimation();
        // init must run before the grids are built, because the adapters are fed chineseFontList
        // and englishFontList and the column count reads mIsScreenPortrait.
        init();

        ViewGroup view = (ViewGroup) mInflater.inflate(R.layout.pop_read_font_list, null);

        tabStrip = (SlidingTabStrip) view.findViewById(R.id.sliding_tab);
        tabStrip.setDefaultColor(ColorUtils2.getTabDefaultColor());

        viewPager = (ZYViewPager) view.findViewById(R.id.view_pager);

        mIvBack = (ImageView) view.findViewById(R.id.iv_close);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        tabAdapter = new TabAdapter();
        pageViews = new ArrayList<ViewGroup>();
        //中文字体
        chineseGridView = new GridView(PluginRely.getAppContext());
        // The Chinese and English grids get the same setup; only the adapter's font type differs.
        chineseGridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        chineseGridView.setCacheColorHint(0);
        chineseGridView.setSelector(new ColorDrawable(0));
        chineseGridView.setVerticalScrollBarEnabled(false);
        // Two columns in portrait and three in landscape.
        chineseGridView.setNumColumns(mIsScreenPortrait ? 2 : 3);

        chineseGridView.setVerticalScrollBarEnabled(false);
        chineseGridView.setHorizontalScrollBarEnabled(false);
        chineseGridView.setScrollingCacheEnabled(false);
        chineseGridView.setFadingEdgeLength(0);
        chineseGridView.setScrollbarFadingEnabled(false);
        chineseGridView.setOverScrollMode(GridView.OVER_SCROLL_NEVER);
        // With clipping turned off, the 8dp padding scrolls together with the cells instead of
        // staying as a fixed blank band.
        chineseGridView.setClipToPadding(false);
        chineseGridView.setPadding(0, gridPadding, 0, gridPadding);

        // The constructor argument is the font type (0 Chinese); every Holder the adapter creates
        // copies it into Holder.position.
        chineseFontAdapter = new FontAdapter(0);
        chineseFontAdapter.updateItems(chineseFontList);
        chineseGridView.setAdapter(chineseFontAdapter);

        // The order pages are added in fixes the tab index: Chinese is 0 and English is 1, which
        // getPageTitle, instantiateItem and startFontDownload all rely on.
        pageViews.add(chineseGridView);

        //英文字体
        englishGridView = new GridView(APP.getAppContext());
        englishGridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        englishGridView.setCacheColorHint(0);
        englishGridView.setSelector(new ColorDrawable(0));
        englishGridView.setVerticalScrollBarEnabled(false);
        englishGridView.setNumColumns(mIsScreenPortrait ? 2 : 3);

        englishGridView.setVerticalScrollBarEnabled(false);
        englishGridView.setHorizontalScrollBarEnabled(false);
        englishGridView.setScrollingCacheEnabled(false);
        englishGridView.setFadingEdgeLength(0);
        englishGridView.setScrollbarFadingEnabled(false);
        englishGridView.setOverScrollMode(GridView.OVER_SCROLL_NEVER);
        englishGridView.setClipToPadding(false);
        englishGridView.setPadding(0, gridPadding, 0, gridPadding);

        // Font type 1 marks the English adapter.
        englishFontAdapter = new FontAdapter(1);
        englishFontAdapter.updateItems(englishFontList);
        englishGridView.setAdapter(englishFontAdapter);

        pageViews.add(englishGridView);

        // The page list is given to the adapter before the adapter is attached to the pager and
        // the tab strip.
        tabAdapter.changeDataAndNotifyChanged(pageViews);
        viewPager.setAdapter(tabAdapter);
        tabStrip.setViewPager(viewPager);
        // Tapping a tab moves the pager to the matching page.
        tabStrip.setDelegateTabClickListener(new SlidingTabStrip.OnTabClickListener() {
            @Override
            public void onTabClick(int paramInt) {
                viewPager.setCurrentItem(paramInt);
            }
        });
        tabStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selectedPage = position;
            }
        });
        addButtom(view);
        viewPager.setCurrentItem(0);
        ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
        // The pager height is written into its existing layout params: 260dp in portrait and 130dp
        // in landscape.
        lp.height = Util.dipToPixel2(mIsScreenPortrait ? 260 : 130);
        // Theme colors go on last, once the whole view tree exists.
        ColorUtils2.applyThemeToView(view);
        ColorUtils2.tintIcon(mIvBack);
        ColorUtils2.applyTextTheme((TextView) view.findViewById(R.id.iv_title));
    }

    /**
     * Builds both font lists and records the screen orientation; build calls it before creating
     * any grid.
     */
    public void init() {
        chineseFontList = loadFontList(0);
        englishFontList = loadFontList(1);
        mIsScreenPortrait = isScreenPortrait();
    }

    /**
     * Refreshing both adapters re-runs getView, and getView calls initViewsOf, which reapplies the
     * theme colors to every visible cell.
     */
    public void changeMode() {
        englishFontAdapter.notifyDataSetChanged();
        chineseFontAdapter.notifyDataSetChanged();
    }

    /**
     * The name argument is not read; the call just redraws both grids.
     */
    public void changeVoiceSuccess(String name) {
        this.englishFontAdapter.notifyDataSetChanged();
        this.chineseFontAdapter.notifyDataSetChanged();
    }

    /**
     * Only download events for font file types 1 and 7 go on. A null event passes this filter but
     * can never match a cell below, so it changes nothing.
     */
    public void onDownloadStatus(FileDownloadInfor data) {
        if (null != data) {
            int fileType = data.mType;
            if (1 != fileType && 7 != fileType) {
                return;
            }
        }
        // Scans only the cells the grids currently hold as children. Cells that are off screen
        // pick up their new state from setFontInfo the next time they are bound.
        for (int i = 0; i < tabAdapter.getCount(); i++) {
            ViewGroup listView = tabAdapter.getSubListView(i);
            if (null == listView) {
                continue;
            }
            int childCount = listView.getChildCount();
            for (int j = 0; j < childCount; j++) {
                Object tag = listView.getChildAt(j).getTag();
                if (null != tag && tag instanceof Holder) {
                    Holder h = (Holder) tag;
                    // Cells are matched by download file path, and the scan stops at the first
                    // match, so at most one cell is refreshed per event.
                    if (null != data && null != h.fontInfo && h.fontInfo.mDownload_INFO.filePathName.equals(data.mDownload_INFO.filePathName)) {
                        h.updateStatus();
                        return;
                    }
                }
            }
        }
    }

    public void setOnFontFamilyChangedListener(OnFontFamilyChangedListener listener) {
        this.fontFamilyListener = listener;
    }

    /**
     * Loader callback that remembers which tab asked for a list, so the right adapter can be
     * reloaded.
     */
    public class FileDownloadListener implements ThemeListLoader.LoadCallback {
        public int tabIndex;

        private FileDownloadListener(int tabIndex) {
            this.tabIndex = tabIndex;
        }

        @Override
        public void onLoadFinish(int errorCode, ArrayList<FileDownloadInfor> downFileList) {
            // Code 0 only hides the dialog, and code 5 reloads the tab from local state;
            // downFileList itself is not read. Any other code posts nothing.
            if (errorCode == 0) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        APP.hideProgressDialog();
                    }
                });
            } else if (errorCode == 5) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (tabIndex == 0) {
                            // updateItems only swaps the list reference, so notifyDataSetChanged
                            // must follow for the grid to show it.
                            chineseFontAdapter.updateItems(loadFontList(tabIndex));
                            chineseFontAdapter.notifyDataSetChanged();
                        } else if (tabIndex == 1) {
                            englishFontAdapter.updateItems(loadFontList(tabIndex));
                            englishFontAdapter.notifyDataSetChanged();
                        }
                        // After a reload, the "KEY_FONT_LIST" flag is stored as true.
                        SPHelperTemp.getInstance().setBoolean("KEY_FONT_LIST", true);
                        APP.hideProgressDialog();
                    }
                });
            }

        }

    }

    /**
     * Builds one tab's list in this order: the default entry, then download records with
     * duplicates removed, then installed fonts that have no record. For example, records A and B
     * plus an installed font C with no record give [系统默认, A, B, C] for the Chinese tab.
     */
    private ArrayList<FileDownloadInfor> loadFontList(int fontType) {
        // 字体文件类型: 中文 1, 英文 7
        int fileType = fontType == 0 ? 1 : 7;
        // When the font directory is missing, it is created and both families are reported back to
        // their defaults; the report only reaches a listener that is already set.
        if (!FILE.isDirExist(PATH.getFontDir())) {
            FILE.createDir(PATH.getFontDir());
            notifyFontFamilyChanged("系统默认", 0);
            notifyFontFamilyChanged("跟随中文", 1);
        }
        ArrayList<FileDownloadInfor> fontList = FileDownloadManager.getInstance().getFilePropertys(fileType);
        // The map goes from file path to font name, so each record can be looked up by its
        // download path.
        ArrayMap<String, String> fontMap = this.buildReverseFontMap(fontType);
        ArrayList<FileDownloadInfor> list = new ArrayList<FileDownloadInfor>();
        ArrayList<FileDownloadInfor> tempList = new ArrayList<FileDownloadInfor>();
        Map<String, Object> tempMap = new LinkedHashMap<String, Object>();
        int size = fontList == null ? 0 : fontList.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                boolean isValid = true;
                FileDownloadInfor tmpFont = fontList.get(i);
                // A record whose path is an installed font is marked status 4 and taken out of
                // fontMap, so it is not added a second time as a local entry at the end.
                if (fontMap != null && !fontMap.isEmpty() && fontMap.containsKey(tmpFont.mDownload_INFO.filePathName)) {
                    tmpFont.mDownload_INFO.downloadStatus = 4;
                    fontMap.remove(tmpFont.mDownload_INFO.filePathName);
                }
                if (tmpFont.mDownload_INFO != null && tmpFont.mDownload_INFO.filePathName != null) {
                    File tmpFile = new File(tmpFont.mDownload_INFO.filePathName);
                    // Records under the market directory, or pointing at a file that exists but
                    // cannot be read, are removed from the download manager and left out of the
                    // list.
                    if (tmpFile.getAbsolutePath().startsWith(PATH.getMarketDir()) || (tmpFile.exists() && !tmpFile.canRead())) {
                        FileDownloadManager.getInstance().removeTask(tmpFont.mDownload_INFO.filePathName);
                        isValid = false;
                    }
                }
                // Duplicates are removed by mFileName. A later record replaces an earlier one only
                // when the earlier has no download info or the later path is under the user font
                // directory. The LinkedHashMap keeps the position of the first one seen: if
                // records A(x), B, A(user dir) arrive in that order, the result is A(user dir), B.
                if (isValid) {
                    if (tempMap.containsKey(tmpFont.mFileName)) {
                        FileDownloadInfor infor = (FileDownloadInfor) tempMap.get(tmpFont.mFileName);
                        if (infor == null || infor.mDownload_INFO == null) {
                            tempMap.put(tmpFont.mFileName, tmpFont);
                        } else {
                            if (tmpFont.mDownload_INFO.filePathName.startsWith(StorageUtil.getUserFontDir())) {
                                tempMap.put(tmpFont.mFileName, tmpFont);
                            }
                        }
                    } else {
                        tempMap.put(tmpFont.mFileName, tmpFont);
                    }
                }
            }

            for (String key : tempMap.keySet()) {
                tempList.add((FileDownloadInfor) tempMap.get(key));
            }
        }
        if (!tempList.isEmpty()) {
            list.addAll(tempList);
        }

        // Installed fonts left in the map have no download record; each becomes a type-4096 entry
        // with status 4. The system-default name is skipped because the head entry already covers
        // it.
        if (fontMap != null && !fontMap.isEmpty()) {
            for (Map.Entry<String, String> en : fontMap.entrySet()) {
                String fileName = en.getValue();
                String filePath = en.getKey();
                if (SYSTEM_DEFAULT_FONT.equals(fileName)) {
                    continue;
                }
                FileDownloadInfor fdi = new FileDownloadInfor(4096, filePath, "", "", "", "", 0, fileName, false);
                fdi.mDownload_INFO.downloadStatus = 4;
                list.add(fdi);
            }
        }

        // The head entry is "系统默认" on the Chinese tab and "跟随中文" on the English tab. It is type
        // 4096 with an empty path, so a tap applies it by name and resolveFontName falls back to
        // its show name.
        String name = "跟随中文";
        if (fontType == 0) {
            name = SYSTEM_DEFAULT_FONT;
        }
        FileDownloadInfor fdi = new FileDownloadInfor(4096, "", "", "", "", "", 0, name, false);
        fdi.mDownload_INFO.downloadStatus = 4;
        list.add(0, fdi);
        return list;
    }

    /**
     * Turns FontManager's copy, which maps name to path, into a path-to-name map. When two names
     * share a path, the later entry wins. The result is empty, never null, when there are no
     * fonts.
     */
    private ArrayMap<String, String> buildReverseFontMap(int fontType) {
        ArrayMap<String, String> sourceMap = FontManager.getInstance().copyFonts(fontType);
        ArrayMap<String, String> reverseMap = new ArrayMap<String, String>();
        if (sourceMap == null || sourceMap.isEmpty()) {
            return reverseMap;
        }

        for (Map.Entry<String, String> entry : sourceMap.entrySet()) {
            reverseMap.put(entry.getValue(), entry.getKey());
        }
        return reverseMap;
    }

    private void notifyFontFamilyChanged(String fontFamily, int fontType) {
        if (fontFamilyListener != null) {
            fontFamilyListener.onFontFamilyChanged(fontFamily, fontType);
        }
    }

    /**
     * 拉取字体下载列表
     */
    private void startFontDownload(int tabIndex) {
        // Tab 0 asks for file type 1 (Chinese); any other tab asks for type 7 (English).
        int fileType = tabIndex == 0 ? 1 : 7;
        // The dialog is shown before the new loader is created. A cancel that lands in that gap
        // cancels the previous loader, if there is one.
        APP.showProgressDialog(getContext().getString(R.string.dealing_tip), new APP.OnDialogCancelListener() {
            @Override
            public void onCancel(Object obj) {
                if (null != mDownloadSF) {
                    mDownloadSF.cancel();
                }
            }
        }, null);
        mDownloadSF = new ThemeListLoader(new FileDownloadListener(tabIndex == 0 ? 0 : 1));
        mDownloadSF.loadDownloadList(fileType);
    }

    /**
     * Gives the family in effect for a tab. The Chinese tab falls back to "系统默认". The English tab
     * reports "跟随中文" when its setting is empty or equal to the Chinese family; with both set to
     * "X", for example, the English result is "跟随中文". The recursive call always passes 0, so it
     * ends after one level.
     */
    private String getFontFamilyName(int fontType) {
        String fontFamily = null;
        if (fontType == 0) {
            fontFamily = ConfigMgr.getInstance().getReadConfig().mFontFamily;
            if (TextUtils.isEmpty(fontFamily)) {
                fontFamily = SYSTEM_DEFAULT_FONT;
            }
        } else {
            fontFamily = ConfigMgr.getInstance().getReadConfig().mFontEnFamily;
            if (TextUtils.isEmpty(fontFamily) || fontFamily.equals(getFontFamilyName(0))) {
                fontFamily = FOLLOW_CHINESE_FONT;
            }
        }
        return fontFamily;
    }

    private void applyFontFamily(String fontFamily, int fontType) {
        if (TextUtils.isEmpty(fontFamily)) {
            return;
        }
        // On the English tab, choosing "跟随中文" is turned into the current Chinese family name
        // before it is reported.
        if (fontType == 1 && (fontFamily.equals(FOLLOW_CHINESE_FONT))) {
            fontFamily = getFontFamilyName(0);
        }
        // When English currently follows Chinese, English is given the new Chinese family too. The
        // check runs before the Chinese change is reported, so it compares against the Chinese
        // family still in effect.
        if (fontType == 0 && FOLLOW_CHINESE_FONT.equals(this.getFontFamilyName(1))) {
            notifyFontFamilyChanged(fontFamily, 1);
        }
        BEvent.event("mu050102", fontFamily);
        notifyFontFamilyChanged(fontFamily, fontType);
        // The Chinese grid is always redrawn; the English grid is redrawn only for a Chinese
        // change.
        if (null != chineseFontAdapter) {
            chineseFontAdapter.notifyDataSetChanged();
        }
        if (null != englishFontAdapter && fontType == 0) {
            englishFontAdapter.notifyDataSetChanged();
        }
    }

    /**
     * One adapter per tab. fontType is handed to every Holder and decides which configured family
     * counts as selected.
     */
    public class FontAdapter extends BaseAdapter {

        public ArrayList<FileDownloadInfor> fontItems;
        public int fontType;

        private FontAdapter(int fontType) {
            this.fontType = fontType;
        }

        /**
         * Replaces the list reference without notifying; the caller must call notifyDataSetChanged
         * unless the adapter is not yet attached.
         */
        private void updateItems(ArrayList<FileDownloadInfor> fontItems) {
            this.fontItems = fontItems;
        }

        @Override
        public int getCount() {
            return fontItems == null ? 0 : fontItems.size();
        }

        @Override
        public Object getItem(int position) {
            return fontItems == null ? null : fontItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.pop_read_font_item_layout, null);
                holder = new Holder();
            } else {
                holder = (Holder) convertView.getTag();
            }
            // Holder.position gets the adapter's font type, not the row index.
            holder.position = this.fontType;
            convertView.setTag(holder);
            holder.initViewsOf(convertView);
            holder.setFontInfo(fontItems.get(position));
            return convertView;
        }

    }

    /**
     * Per-cell view holder. The shared clickListener acts on whatever fontInfo was bound last, and
     * position holds the tab's font type (0 or 1).
     */
    public class Holder {

        public ImageView iconView;
        public TextView nameView;
        public TextView sizeView;
        public UIFontDownloadRoundTextView downloadButton;

        public FileDownloadInfor fontInfo;
        public int position;

        private Holder() {
        }

        private void initViewsOf(View view) {
            this.iconView = (ImageView) view.findViewById(R.id.download_item_Icon);
            this.nameView = (TextView) view.findViewById(R.id.download_item_Name);
            this.downloadButton = (UIFontDownloadRoundTextView) view.findViewById(R.id.tv_download_item_Status);
            this.sizeView = (TextView) view.findViewById(R.id.download_item_Size);
            downloadButton.setOnClickListener(clickListener);
            view.setOnClickListener(clickListener);
            downloadButton.setStokeColor(ColorUtils2.getStrokeColor());
            ColorUtils2.applyTextTheme(nameView);
            ColorUtils2.setTextAlpha(sizeView, 0.35f);
        }

        /**
         * For file types 1 and 7, the status is reconciled with the disk before drawing. Status 4
         * with the file gone becomes -1. Status 5 shows a progress of 100. Any other status
         * becomes 4 with progress 1 if the file exists, or takes its progress from the sizes if
         * only the temp file exists. Type 4096 entries keep progress 0. The changes are written
         * into the shared FileDownloadInfor.
         */
        private void setFontInfo(FileDownloadInfor fontInfo) {
            this.fontInfo = fontInfo;
            if (fontInfo == null) {
                return;
            }
            sizeView.setVisibility(View.VISIBLE);
            double progress = 0;
            int fileType = this.fontInfo.mType;
            if (fileType == 1 || fileType == 7) {
                boolean fontFileExist = FILE.isExist(this.fontInfo.mDownload_INFO.filePathName);
                int downloadStatus = this.fontInfo.mDownload_INFO.downloadStatus;
                if (downloadStatus == 4) {
                    if (!fontFileExist) {
                        this.fontInfo.mDownload_INFO.downloadStatus = -1;
                    }
                } else if (downloadStatus == 5) {
                    progress = 100;
                } else {
                    if (fontFileExist) {
                        progress = 1;
                        this.fontInfo.mDownload_INFO.downloadStatus = 4;
                    } else if (FILE.isExist(this.fontInfo.mDownload_INFO.mTmpFilePath)) {
                        progress = DOWNLOAD_INFO.createDownloadProgress(fontInfo.mDownload_INFO.fileTotalSize, fontInfo.mDownload_INFO.downloadSize);
                    }
                }
            }
            bindProgress(progress);
        }

        /**
         * The size label is hidden for a selected or finished font. For statuses 1 to 3 it shows
         * the progress as a percentage, so a progress of 0.425 shows "42.5%". Otherwise it stays
         * visible.
         */
        private void bindProgress(double progress) {
            this.nameView.setText(this.fontInfo.mShowName);
            if (!TextUtils.isEmpty(this.fontInfo.mShowSize)) {
                this.sizeView.setVisibility(View.VISIBLE);
                this.sizeView.setText(this.fontInfo.mShowSize);
            } else {
                this.sizeView.setVisibility(View.GONE);
            }
            // 设置下载状态
            this.downloadButton.setDownload(this.fontInfo.mDownload_INFO.downloadStatus, progress, "progressText", isFontSelected(this.fontInfo, position));
            if (isFontSelected(fontInfo, position)
                    || this.fontInfo.mDownload_INFO.downloadStatus == 4) {
                this.sizeView.setVisibility(View.GONE);
            } else if (this.fontInfo.mDownload_INFO.downloadStatus == 1
                    || this.fontInfo.mDownload_INFO.downloadStatus == 2
                    || this.fontInfo.mDownload_INFO.downloadStatus == 3) {
                String downloadSizeText = String.format("%.1f%%", progress * 100.0);
                this.sizeView.setText(downloadSizeText);
                this.sizeView.setVisibility(View.VISIBLE);
            } else {
                this.sizeView.setVisibility(View.VISIBLE);
            }
            // The "跟随中文" item borrows the icon URL recorded for the selected Chinese font.
            boolean isCurrentFont = (FOLLOW_CHINESE_FONT.equals(this.fontInfo.mShowName));
            if (isCurrentFont) {
                this.fontInfo.mIConURL = currentFontIconUrl;
            }
            String fontFilePath = isCurrentFont ? currentFontPath : this.fontInfo.getFilePath();
            final String url = this.fontInfo.mIConURL;
            // The URL is stored as the icon's tag so that a late response for a recycled cell
            // whose URL has since changed fails the tag check and is dropped.
            this.iconView.setTag(url);
            VolleyLoader.getInstance().get(this.fontInfo.mIConURL, url, new ImageListener() {

                @Override
                public void onErrorResponse(ErrorVolley errorVolley) {
                    // On a load error the text name stays visible in place of the missing icon; a
                    // successful load hides the name.
                    nameView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    String tagString = (String) iconView.getTag();
                    if (!BitmapUtils.isBitmapInvalid(response.mBitmap) && response.mCacheKey.equals(url) && tagString.equals(response.mCacheKey)) {
                        BitmapDrawable d = new BitmapDrawable(iconView.getResources(), response.mBitmap);
                        iconView.setImageDrawable(ColorUtils2.themeDrawable(d));
                        iconView.postInvalidate();
                        nameView.setVisibility(View.GONE);
                    }
                }
            });
        }

        /**
         * Compares the item's resolved name with the family in effect for the given tab. For the
         * English "跟随中文" head entry, the name falls back to its show name, so it is selected
         * exactly when getFontFamilyName(1) returns "跟随中文". It also records the icon and path of a
         * selected Chinese item as a side effect.
         */
        private boolean isFontSelected(FileDownloadInfor info, int fontType) {
            String tempfontFamily = getFontFamilyName(fontType);
            String fontName = resolveFontName(info);
            if (TextUtils.isEmpty(fontName) || TextUtils.isEmpty(tempfontFamily)) {
                return false;
            }
            // 比较字体名称是否与当前生效的字体名称一致
            boolean selected = fontName.equals(tempfontFamily);
            // 记录当前中文字体的图标和路径,供“跟随中文”项显示
            if (selected && fontType == 0) {
                currentFontIconUrl = info.mIConURL;
                currentFontPath = info.getFilePath();
            }
            return selected;
        }

        /**
         * Entries with an empty path, such as the head entries, are identified by their show name;
         * all others by the name FontManager decodes from the file path.
         */
        private String resolveFontName(FileDownloadInfor info) {
            if (TextUtils.isEmpty(info.mDownload_INFO.filePathName)) {
                return info.mShowName;
            }
            return FontManager.getInstance().decodeName(info.mDownload_INFO.filePathName);
        }

        /**
         * Encodes the path into a font name and registers the name with its path in FontManager.
         * If encoding throws, the error is logged and the name stays empty, so the system default
         * is applied instead.
         */
        private void saveAndApplyFont(String filePath, int tabIndex) {
            String fontName = "";
            FontNameCodec encodeName = new FontNameCodec();
            try {
                fontName = encodeName.encode(filePath);
                FontManager.getInstance().putFontPath(fontName, filePath, tabIndex);
            } catch (Exception e) {
                LOG.e(e);
            }
            // 取不到字体名时使用系统默认
            if (TextUtils.isEmpty(fontName)) {
                fontName = SYSTEM_DEFAULT_FONT;
            }
            applyFontFamily(fontName, tabIndex);
        }

        /**
         * Lighter refresh used by onDownloadStatus: progress comes from the byte counts; status 5
         * forces 100, and status -1 with some progress is moved to 1. When no other rule applies,
         * the size label falls back to mShowSize.
         */
        private void updateStatus() {
            double progress = DOWNLOAD_INFO.createDownloadProgress(fontInfo.mDownload_INFO.fileTotalSize, fontInfo.mDownload_INFO.downloadSize);
            if (fontInfo.mDownload_INFO.downloadStatus == 5) {
                progress = 100;
            } else if (fontInfo.mDownload_INFO.downloadStatus == -1) {
                if (progress > 0) {
                    fontInfo.mDownload_INFO.downloadStatus = 1;
                }
            }
            this.downloadButton.setDownload(fontInfo.mDownload_INFO.downloadStatus, progress, "progressText", isFontSelected(fontInfo, position));
            if (isFontSelected(fontInfo, position)
                    || fontInfo.mDownload_INFO.downloadStatus == 4) {
                this.sizeView.setVisibility(View.GONE);
            } else if (this.fontInfo.mDownload_INFO.downloadStatus == 1
                    || this.fontInfo.mDownload_INFO.downloadStatus == 2
                    || this.fontInfo.mDownload_INFO.downloadStatus == 3) {
                String downloadSizeText = String.format("%.1f%%", Double.valueOf(progress * 100.0));
                this.sizeView.setText(downloadSizeText);
                this.sizeView.setVisibility(View.VISIBLE);
            } else if (!TextUtils.isEmpty(fontInfo.mShowSize)) {
                this.sizeView.setText(fontInfo.mShowSize);
                this.sizeView.setVisibility(View.VISIBLE);
            } else {
                this.sizeView.setVisibility(View.GONE);
            }

        }

        /**
         * The branches are checked in this order: type 4096 entries apply by name; status 5 is
         * ignored; status 4 applies the font, or only logs it if it is already selected;
         * everything else logs start (0), pause (1) or resume (other) and toggles the download.
         */
        public View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (fontInfo == null) {
                    return;
                }
                // 内置或本地字体,直接应用
                if (fontInfo.mType == 4096) {
                    applyFontFamily(fontInfo.mShowName, position);
                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                    map.put("val", fontInfo.mShowName);
                    BEvent.event("use_font", map);
                    return;
                }
                if (fontInfo.mDownload_INFO.downloadStatus == 5) {
                    return;
                }
                String filePath = fontInfo.mDownload_INFO.filePathName;
                if (fontInfo.mDownload_INFO.downloadStatus == 4) {
                    if (isFontSelected(fontInfo, position)) {
                        ArrayMap<String, String> map = new ArrayMap<String, String>();
                        map.put("val", fontInfo.mShowName);
                        BEvent.event("font_in_use", map);
                    } else {
                        saveAndApplyFont(filePath, position);
                        ArrayMap<String, String> map = new ArrayMap<String, String>();
                        map.put("val", fontInfo.mShowName);
                        BEvent.event("use_font", map);
                    }
                    return;
                }

                if (fontInfo.mDownload_INFO.downloadStatus == 0 || fontInfo.mDownload_INFO.downloadStatus == 4) {
                    BEvent.event("down_font", fontInfo.mShowName);
                } else {
                    if (fontInfo.mDownload_INFO.downloadStatus == 1) {
                        BEvent.event("suspend_down_font", fontInfo.mShowName);
                    } else {
                        BEvent.event("continue_down_font", fontInfo.mShowName);
                    }
                }
                // The font directory is created, and its existence checked, before the download
                // state is toggled; if it is still missing, a toast is shown.
                FILE.createDir(PATH.getFontDir());
                if (FILE.isDirExist(PATH.getFontDir())) {
                    FileDownloadManager.getInstance().changeStatus(filePath);
                } else {
                    APP.showToast(getContext().getString(R.string.create_folder_fail));
                }
            }
        };
    }

    /**
     * Falls back to portrait when the current activity is missing or is not an ActivityBase.
     */
    private boolean isScreenPortrait() {
        if (APP.getCurrActivity() != null
                && APP.getCurrActivity() instanceof ActivityBase) {
            return ((ActivityBase) APP.getCurrActivity()).isScreenPortrait();
        }
        return true;
    }

    /**
     * Pager adapter over the two prebuilt grids. Pages are never created here, only attached and
     * detached, so each page keeps its adapter and scroll state.
     */
    public class TabAdapter extends PagerAdapter {

        public List<ViewGroup> pageViews;

        public void changeDataAndNotifyChanged(List<ViewGroup> list) {
            pageViews = list;
            notifyDataSetChanged();
        }

        /**
         * The page is detached but stays in the list, so a later instantiateItem adds the same
         * instance back.
         */
        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            if (position < pageViews.size()) {
                container.removeView(pageViews.get(position));
            }
        }

        @Override
        public int getCount() {
            return pageViews == null ? 0 : pageViews.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            switch (position) {
                case 0:
                    title = getResources().getString(R.string.font_cn);
                    break;
                case 1:
                    title = getResources().getString(R.string.font_en);
                    break;
            }
            return title;
        }

        /**
         * Returns null for an index past the end; onDownloadStatus skips such pages.
         */
        public ViewGroup getSubListView(int pos) {
            if (pos < pageViews.size()) {
                return pageViews.get(pos);
            }
            return null;
        }

        /**
         * Every time a page is instantiated, a fresh list fetch starts for that tab, with its
         * progress dialog.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewGroup r = pageViews.get(position);
            container.addView(r);
            startFontDownload(position);
            return r;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
