/*
 * Shows a font picker with two tabs, position 0 titled by font_cn and position 1 by font_en, on a
 * ViewPager whose pages are ListViews of FileDownloadInfor rows. Each page is created lazily by
 * instantiateItem, which fills its list from buildFontList and then starts a ThemeListLoader; the
 * loader's FontLoadListener rebuilds the list when it finishes. Rows are FontItemHolder objects
 * that check each record against the file on disk and either apply a font through applyFontFamily
 * and ConfigChanger or toggle its download through FileDownloadManager. Download progress comes
 * back through refreshDownloadItem. currentTab, configChanger and the recorded Chinese font path
 * and icon URL are shared between the rows, the tabs and onResume.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;
import com.torbedor.iReader.ui.window.EpubSettingFontDilaog;

import zalverel.account.AccountSync;
import zalverel.font.FontNameCodec;
import app.core.FontManager;
import zalverel.guide.EpubFontGuide;
import app.download2.ThemeListLoader;
import app.util2.BitmapUtils;
import app.util2.FontFileUtils;
import app.util2.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityAllFont extends ActivityPluginBase {
    /**
     * Name stored for position 0 when no downloaded font is chosen; getFontFamily and
     * resolveFontName fall back to it, and buildFontList skips it when turning cached fonts into
     * rows.
     */
    public static final String FONT_SYSTEM_DEFAULT = "系统默认";
    /**
     * Position-1 value meaning the second tab reuses the position-0 font: getFontFamily returns it
     * when the English family is empty or equal to position 0's, and applyFontFamily swaps it for
     * position 0's family before writing.
     */
    public static final String FONT_FOLLOW_CHINESE = "跟随中文";

    public ZYViewPager fontViewPager;
    public SlidingTabStrip tabStrip;
    public RelativeLayout rootLayout;
    public View headerView;
    /**
     * Written by tab clicks and page selection; onResume maps 0 to position 0 and any other value
     * to position 1.
     */
    public int currentTab;

    public FontPagerAdapter pagerAdapter;
    public ConfigChanger configChanger;
    public ThemeListLoader fontListLoader;
    public ViewStub wifiAutoDownloadStub;
    public int dividerPadding;
    /**
     * Written by isFontInUse whenever a position-0 row matches the current family, and read by
     * bindData for the follow-Chinese row. The follow row only shows the matching icon after a
     * position-0 row has been bound.
     */
    public String chineseFontPath;
    public String chineseIconUrl;

    /**
     * Starts a load for the tab whose index is the clicked view's tag. isDigitsOnly lets "08"
     * through, but Integer.decode reads a leading zero as octal, throws, and the click is ignored.
     */
    public View.OnClickListener tagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            String menuId = tag == null ? "" : tag.toString();
            if (tag != null && TextUtils.isDigitsOnly(menuId)) {
                try {
                    ActivityAllFont.startFontLoad(ActivityAllFont.this, Integer.decode(menuId));
                } catch (NumberFormatException ignored) {
                }
            }
        }
    };

    /**
     * One per row view, stored as that view's tag so getView can reuse it and refreshDownloadItem
     * can find it; it also keeps the row's record and the tab it belongs to.
     */
    public class FontItemHolder {
        public ImageView iconView;
        public TextView nameView;
        public TextView sizeView;
        public UIDownloadStatuTextView statusView;
        public FileDownloadInfor infor;
        public int tabPosition;

        /**
         * Runs on every getView, including for recycled rows, so child lookups, icon size, margins
         * and click listeners are reapplied each time a row is bound.
         */
        private void bindViews(View convertView) {
            iconView = (ImageView) convertView.findViewById(R.id.download_item_Icon);
            nameView = (TextView) convertView.findViewById(R.id.download_item_Name);
            statusView = (UIDownloadStatuTextView) convertView.findViewById(R.id.tv_download_item_Status);
            sizeView = (TextView) convertView.findViewById(R.id.download_item_Size);

            // The bundled default typeface bitmap is used only for its size, so every row icon has
            // the same box whether or not a remote icon arrives.
            Bitmap defaultIcon = VolleyLoader.getInstance().get(getApplicationContext(), R.drawable.typeface_default);
            iconView.getLayoutParams().width = defaultIcon.getWidth();
            iconView.getLayoutParams().height = defaultIcon.getHeight();
            statusView.setOnClickListener(clickListener);
            convertView.setOnClickListener(clickListener);

            // The cast requires the icon's parent in the row layout to be a LinearLayout; any
            // other parent throws ClassCastException.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iconView.getLayoutParams();
            lp.bottomMargin = dividerPadding;
            lp.topMargin = dividerPadding;

            convertView.findViewById(R.id.download_point_layout).setVisibility(View.GONE);
        }

        /**
         * Shows name, size and status, sets a bundled placeholder icon, then asks VolleyLoader for
         * the remote icon that replaces it.
         */
        private void bindData(double percent) {
            nameView.setText(infor.mShowName);
            if (!TextUtils.isEmpty(infor.mShowSize)) {
                sizeView.setVisibility(View.VISIBLE);
                sizeView.setText(infor.mShowSize);
            } else {
                sizeView.setVisibility(View.GONE);
            }

            // isFontInUse is called for its side effect as well: on position 0 it records the
            // matching font's icon URL and path for the follow row.
            statusView.setDownload(infor.mDownload_INFO.downloadStatus, percent, isFontInUse(infor,
                    tabPosition));
            // 加载字体图标
            int iconResId;
            // Position 0 shows the default icon only for the system-default row. On position 1,
            // the follow row's icon depends on position 0's family, "Noto Serif" has its own icon,
            // and every other font gets the generic English icon.
            if (tabPosition == 0) {
                if (FONT_SYSTEM_DEFAULT.equals(infor.mShowName)) {
                    iconResId = R.drawable.typeface_default;
                } else {
                    iconResId = R.drawable.typeface_other_icon;
                }
            } else {
                if (FONT_FOLLOW_CHINESE.equals(infor.mShowName)) {
                    String fontFamily = ActivityAllFont.getFontFamilyOf(ActivityAllFont.this, 0);
                    if ((FONT_SYSTEM_DEFAULT.equals(fontFamily))) {
                        iconResId = R.drawable.typeface_font_youhei;
                    } else if (FONT_SYSTEM_DEFAULT.equals(fontFamily)) {
                        iconResId = R.drawable.typeface_default;
                    } else {
                        iconResId = R.drawable.typeface_default_en;
                    }
                } else {
                    if ("Noto Serif".equals(infor.mShowName)) {
                        iconResId = R.drawable.typeface_font_notoserif;
                    } else {
                        iconResId = R.drawable.typeface_default_en;
                    }
                }
            }

            // Setting both background and image to the same resource keeps the placeholder visible
            // until a remote bitmap replaces the image.
            iconView.setBackgroundResource(iconResId);
            iconView.setImageResource(iconResId);

            // The follow row has no icon of its own, so it takes the URL and cached path recorded
            // from the position-0 font in use and mirrors that font's icon.
            final boolean isFollowChinese = FONT_FOLLOW_CHINESE.equals(infor.mShowName);
            if (isFollowChinese) {
                infor.mIConURL = getChineseIconUrl(ActivityAllFont.this);
            }
            final String iconPath;
            if (isFollowChinese) {
                iconPath = FileDownloadConfig.getDownloadFullIconPath(getChineseFontPath(ActivityAllFont.this));
            } else {
                iconPath = FileDownloadConfig.getDownloadFullIconPath(infor.getFilePath());
            }

            // The tag holds the cache path this binding expects. A recycled row rebound to another
            // font has a different tag, so a late response for the old font is dropped.
            iconView.setTag(iconPath);
            VolleyLoader.getInstance().get(infor.mIConURL, iconPath, new ImageListener() {
                @Override
                public void onErrorResponse(ErrorVolley error) {
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    String path = (String)iconView.getTag();
                    // A response is drawn only if its bitmap is usable and its cache key equals
                    // both this binding's path and the view's current tag.
                    if (!BitmapUtils.isBitmapInvalid(response.mBitmap) && response.mCacheKey.equals(iconPath) &&
                            path.equals(response.mCacheKey)) {
                        iconView.setImageBitmap(response.mBitmap);
                        iconView.postInvalidate();
                    }
                }
            });
        }

        /**
         * The row is in use when its display name equals the tab's current family, for example
         * family "Noto Serif" and a row decoded as "Noto Serif". An empty name or family never
         * counts as in use.
         */
        private boolean isFontInUse(FileDownloadInfor infor, int position) {
            String fontFamily = getFontFamilyOf(ActivityAllFont.this, position);
            String fontName = getDisplayName(infor);
            if (TextUtils.isEmpty(fontName) || TextUtils.isEmpty(fontFamily)) {
                return false;
            }
            boolean inUse = fontName.equals(fontFamily);
            // 记录中文字体的iconUrl和路径，供跟随中文使用
            if (inUse && position == 0) {
                setChineseIconUrl(ActivityAllFont.this, infor.mIConURL);
                setChineseFontPath(ActivityAllFont.this, infor.getFilePath());
            }
            return inUse;
        }

        /**
         * Rows without a file path, such as the leading default row, compare by shown name.
         * Otherwise FontManager decodes the name from the file path.
         */
        private String getDisplayName(FileDownloadInfor infor) {
            if (TextUtils.isEmpty(infor.mDownload_INFO.filePathName)) {
                return infor.mShowName;
            } else {
                FontManager manager = FontManager.getInstance();
                return manager.decodeName(infor.mDownload_INFO.filePathName);
            }
        }

        /**
         * Called by refreshDownloadItem as download progress changes. Percent is recomputed from
         * the total and downloaded sizes. Status 5 forces 100, and status -1 with any progress
         * above zero is rewritten to 1 on the shared record before the status view redraws.
         */
        private void updateProgress() {
            double percent = DOWNLOAD_INFO.createDownloadProgress(infor.mDownload_INFO
                    .fileTotalSize, infor.mDownload_INFO.downloadSize);
            int status = infor.mDownload_INFO.downloadStatus;

            if (status == 5) {
                percent = 100d;
            } else if (status == -1 && percent > 0) {
                infor.mDownload_INFO.downloadStatus = 1;
            }
            statusView.setDownload(infor.mDownload_INFO.downloadStatus, percent, isFontInUse
                    (infor, tabPosition));
        }

        /**
         * A null record leaves the holder unbound, and clickListener then ignores clicks. Only
         * types 1 and 7 are checked against the disk; other types, such as the 4096 rows built
         * locally, keep percent 0.
         */
        private void setInfor(FileDownloadInfor infor) {
            this.infor = infor;
            if (infor == null)
                return;

            double percent = 0;
            sizeView.setVisibility(View.VISIBLE);
            if (infor.mType == 1 || infor.mType == 7) {

                // 设置下载状态和进度
                boolean isExist = FILE.isExist(infor.mDownload_INFO.filePathName);
                int status = infor.mDownload_INFO.downloadStatus;
                switch (status) {
                    case 5:
                        percent = 100d;
                        break;
                    case 4:
                        if (!isExist) {
                            infor.mDownload_INFO.downloadStatus = -1;
                        }
                        break;
                    default:
                        if (isExist) {
                            percent = 1d;
                            infor.mDownload_INFO.downloadStatus = 4;
                        } else if (FILE.isExist(infor.mDownload_INFO.mTmpFilePath)) {
                            percent = DOWNLOAD_INFO.createDownloadProgress(infor.mDownload_INFO
                                    .fileTotalSize, infor.mDownload_INFO.downloadSize);
                        }
                        break;
                }
            }
            bindData(percent);
        }

        /**
         * Decodes the font name from the file path and registers that path with FontManager for
         * this tab. If decoding throws, registration is skipped. An empty or failed name falls
         * back to the system default before the font is applied.
         */
        private void resolveFontName(String path, int position) {
            String fontName = "";
            FontNameCodec codec = new FontNameCodec();
            try {
                fontName = codec.decode(path);
                FontManager.getInstance().putFontPath(fontName, path, position);
            } catch (Exception e) {
                LOG.e(e);
            }
            if (TextUtils.isEmpty(fontName)) {
                fontName = FONT_SYSTEM_DEFAULT;
            }
            applyFontFrom(ActivityAllFont.this, fontName, position);
        }

        /**
         * Clicks are handled in this order: type 4096 rows are applied by name with no download;
         * status 5 is ignored; status 4 applies the font unless it is already in use; any other
         * status records an event and asks FileDownloadManager to change the download's state.
         */
        public View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infor != null) {
                    if (infor.mType == 4096) {
                        applyFontFrom(ActivityAllFont.this, infor.mShowName, tabPosition);
                        ArrayMap<String, String> arrayMap = new ArrayMap<>();
                        arrayMap.put("val", infor.mShowName);
                        BEvent.event("use_font", arrayMap);
                        return;
                    }

                    if (infor.mDownload_INFO.downloadStatus == 5) {
                        return;
                    }

                    String filePathName = infor.mDownload_INFO.filePathName;
                    if (infor.mDownload_INFO.downloadStatus == 4) {
                        if (isFontInUse(infor, tabPosition)) {
                            ArrayMap<String, String> arrayMap = new ArrayMap<>();
                            arrayMap.put("val", infor.mShowName);
                            BEvent.event("font_in_use", arrayMap);
                        } else {
                            useFont(filePathName, tabPosition);
                            ArrayMap<String, String> arrayMap = new ArrayMap<>();
                            arrayMap.put("val", infor.mShowName);
                            BEvent.event("use_font", arrayMap);
                        }
                        return;
                    } else if (infor.mDownload_INFO.downloadStatus == 0
                            || infor.mDownload_INFO.downloadStatus == 4) {
                        BEvent.event("down_font", infor.mShowName);
                    } else if (infor.mDownload_INFO.downloadStatus == 1) {
                        BEvent.event("suspend_down_font", infor.mShowName);
                    } else {
                        BEvent.event("continue_down_font", infor.mShowName);
                    }

                    // The directory is created and then checked again, so a failed creation shows
                    // a toast instead of starting a download that has nowhere to write.
                    FILE.createDir(PATH.getFontDir());

                    boolean isDirExist = FILE.isDirExist(PATH.getFontDir());
                    if (isDirExist) {
                        FileDownloadManager.getInstance().changeStatus(filePathName);
                    } else {
                        APP.showToast(getString(R.string.create_folder_fail));
                    }
                }
            }
        };

        private void useFont(String filePath, int tabPosition) {
            resolveFontName(filePath, tabPosition);
        }

    }

    /**
     * Pages are ListViews kept in pageViews in index order. destroyItem only detaches a page, so
     * its list and adapter survive and are re-added when instantiateItem is called for that
     * position again.
     */
    public class FontPagerAdapter extends PagerAdapter {
        public ArrayList<ListView> pageViews;
        public int count;

        public FontPagerAdapter(int pageCount) {
            count = pageCount;
            pageViews = new ArrayList<ListView>(pageCount);
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // A position with no created page is ignored.
            if (position < pageViews.size()) {
                container.removeView(pageViews.get(position));
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions other than 0 and 1 get an empty title.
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

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Every missing page up to the requested position is created in order. If position 1
            // is asked for first, pages 0 and 1 are both built and both start a load.
            int index = pageViews.size();
            for (; index <= position; index++) {
                ListView pageView = new ListView(ActivityAllFont.this);
                int padding = getDividerPadding(ActivityAllFont.this) / 2;
                pageView.setPadding(padding, 0, padding, 0);
                pageViews.add(pageView);
                pageView.setDivider(new ColorDrawable(Color.TRANSPARENT));
                pageView.setDividerHeight(getDividerPadding(ActivityAllFont.this));
                pageView.setVerticalScrollBarEnabled(false);
                pageView.setHorizontalScrollBarEnabled(false);
                pageView.setScrollingCacheEnabled(false);
                pageView.setSelector(new ColorDrawable(Color.TRANSPARENT));
                pageView.setFadingEdgeLength(0);
                pageView.setScrollbarFadingEnabled(false);
                // 设置adapter
                FontListAdapter adapter = new FontListAdapter(index == 0 ? 0 : 1);
                pageView.setAdapter(adapter);
                pageView.setTag(adapter);
                // 初始化数据
                ActivityAllFont.updateFontList(ActivityAllFont.this, ActivityAllFont.getFontList(ActivityAllFont.this, index),
                        index);
                // 开始加载数据
                ActivityAllFont.startFontLoad(ActivityAllFont.this, index);
            }
            // The same ListView is returned as the page key, which isViewFromObject compares by
            // identity.
            container.addView(pageViews.get(position));

            return pageViews.get(position);
        }

        /**
         * 获取分页列表的adapter
         */
        public FontListAdapter getListAdapter(int position) {
            // Any non-zero position maps to tab 1. Null means the page has not been created yet,
            // and callers then skip the refresh.
            int index = position == 0 ? 0 : 1;
            if (index < pageViews.size()) {
                return (FontListAdapter) pageViews.get(index).getTag();
            }
            return null;
        }

        public ListView getPageView(int position) {
            // Returns null for a page not yet created, which refreshDownloadItem skips.
            if (position < pageViews.size()) {
                return pageViews.get(position);
            }
            return null;
        }
    }

    /**
     * items stays null until updateFontList calls setItemList, and getCount reports 0 meanwhile.
     * position is the tab index, not a row index.
     */
    public class FontListAdapter extends BaseAdapter {
        public ArrayList<FileDownloadInfor> items;
        public int position;

        public FontListAdapter(int position) {
            this.position = position;
        }

        private void setItemList(ArrayList<FileDownloadInfor> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FontItemHolder holder = null;
            // A new holder is made only when no recycled view is passed in; otherwise the holder
            // comes from the view's tag.
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout
                        .download_list_status_item_layout, null);
                holder = new FontItemHolder();
            } else {
                holder = (FontItemHolder) convertView.getTag();
            }

            // The adapter's field is used because the parameter of the same name is the row index.
            holder.tabPosition = this.position;
            convertView.setTag(holder);
            holder.bindViews(convertView);
            holder.setInfor(items.get(position));
            return convertView;
        }
    }

    /**
     * Receives ThemeListLoader results for one tab. Status 0 only hides the progress dialog.
     * Status 5 rebuilds the tab's list from local data through getFontList, sets the KEY_FONT_LIST
     * flag, then hides the dialog.
     */
    public class FontLoadListener implements ThemeListLoader.LoadCallback {
        public int tabIndex;

        public FontLoadListener(int tabIndex) {
            this.tabIndex = tabIndex;
        }

        @Override
        public void onLoadFinish(int status, ArrayList<FileDownloadInfor> list) {
            switch (status) {
                case 0:
                    APP.hideProgressDialog();
                    break;
                case 5:
                    ActivityAllFont.updateFontList(ActivityAllFont.this, ActivityAllFont.getFontList(ActivityAllFont.this, tabIndex),
                            tabIndex);

                    SPHelperTemp.getInstance().setBoolean("KEY_FONT_LIST",
                            true);

                    APP.hideProgressDialog();
                    break;
            }
        }

    }

    @Override
    public void onResume() {
        // The first call creates a two-page adapter and binds the tab strip. Later calls check
        // whether the selected fonts still exist on disk.
        super.onResume();
        // 更新下载状态
        if (pagerAdapter == null) {
            pagerAdapter = new FontPagerAdapter(2);
            fontViewPager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(fontViewPager);
            currentTab = 0;
        } else {
            boolean needUpdate = false;
            // Tab 0 maps to download type 1 and the other tab to 7, the same mapping buildFontList
            // and loadFontFamily use.
            int position = currentTab == 0 ? 0 : 1;
            int downloadType;
            if (currentTab == 0) {
                downloadType = 1;
            } else {
                downloadType = 7;
            }
            // A missing font directory resets both tabs. A current-tab font that is no longer
            // downloaded resets only that tab. Either way only the current tab's list is rebuilt.
            if (!FILE.isDirExist(PATH.getFontDir())) {
                needUpdate = true;
                setDefaultFont(0);
                setDefaultFont(1);
                // 如果目录不存在
            } else if (!FontFileUtils.isCurrentFontDownloaded(downloadType)) {
                setDefaultFont(position);
                needUpdate = true;
            }
            if (needUpdate) {
                updateFontList(buildFontList(position), position);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private void setDefaultFont(int position) {
        if (position == 0) {
            // Position 0 falls back to the system default and position 1 to following the Chinese
            // font.
            configChanger.fontFamilyTo(FONT_SYSTEM_DEFAULT, 0);
        } else {
            configChanger.fontFamilyTo(FONT_FOLLOW_CHINESE, 1);
        }
    }

    /**
     * 根据下载状态生成列表数据
     */
    private ArrayList<FileDownloadInfor> buildFontList(final int position) {
        // Download records come from FileDownloadManager and are merged with FontManager's cached
        // fonts, keyed by path. Example: records for a.ttf and cached {a.ttf: "A", b.ttf: "B"}
        // give [default row, a.ttf with status 4, "B" as a type 4096 row].
        int downloadType = position == 0 ? 1 : 7;
        // 如果没有创建字体路径，则创建
        if (!FILE.isDirExist(PATH.getFontDir())) {
            // Creating the directory here also resets both families, because no downloaded font
            // can exist in a directory that was just made.
            FILE.createDir(PATH.getFontDir());
            configChanger.fontFamilyTo(FONT_SYSTEM_DEFAULT, 0);
            configChanger.fontFamilyTo(FONT_FOLLOW_CHINESE, 1);
        }
        // 从文件读取下载状态
        ArrayList<FileDownloadInfor> outList = FileDownloadManager.getInstance().getFilePropertys
                (downloadType);

        // 查找缓存中匹配数据，根据匹配数据List
        ArrayMap<String, String> cacheMap = buildFontMap(position);

        ArrayList<FileDownloadInfor> infors = new ArrayList<>();
        // 整理数据源，去掉重复的item（每个文件名的字体只保留一个）
        ArrayList<FileDownloadInfor> fontInfors = new ArrayList<>();
        Map<String, FileDownloadInfor> filterMap = new LinkedHashMap<>();
        int count = outList == null ? 0 : outList.size();
        if (count > 0) {
            for (int index = 0; index < count; index++) {
                FileDownloadInfor infor = outList.get(index);
                // 缓存中已有的字体标记为已下载，并从缓存中移除
                if (cacheMap != null && !cacheMap.isEmpty()) {
                    // A cached path is removed from cacheMap before the filters below run. A
                    // record dropped by those filters therefore takes its cached entry with it,
                    // and that font is not added back later.
                    if (cacheMap.containsKey(infor.mDownload_INFO.filePathName)) {
                        infor.mDownload_INFO.downloadStatus = 4;
                        cacheMap.remove(infor.mDownload_INFO.filePathName);
                    }
                }
                // 过滤插件下载目录和不可读的文件
                if (infor.mDownload_INFO != null && infor.mDownload_INFO.filePathName != null) {
                    File file = new File(infor.mDownload_INFO.filePathName);
                    // Records under the market directory, and files that exist but can't be read,
                    // are dropped and their download tasks removed.
                    if (file.getAbsolutePath().startsWith(PATH.getMarketDir()) ||
                            (file.exists() && !file.canRead())) {
                        FileDownloadManager.getInstance().removeTask(infor.mDownload_INFO.filePathName);
                        continue;
                    }
                }

                // 过滤重复数据
                if (filterMap.containsKey(infor.mFileName)) {
                    FileDownloadInfor cur = filterMap.get(infor.mFileName);
                    if (cur != null && cur.mDownload_INFO != null) {
                        // For a duplicate file name, the later record replaces the kept one only
                        // if its path is under the storage root. When the kept one has no download
                        // info, the later record always replaces it.
                        if (infor.mDownload_INFO.filePathName.startsWith(StorageUtil.getRootDir())) {
                            filterMap.put(infor.mFileName, infor);
                        }
                    } else {
                        filterMap.put(infor.mFileName, infor);
                    }
                } else {
                    filterMap.put(infor.mFileName, infor);
                }
            }
            // LinkedHashMap keeps the first-seen order of file names, so rows follow the download
            // manager's order.
            for (String n : filterMap.keySet()) {
                fontInfors.add(filterMap.get(n));
            }
        }
        if (!fontInfors.isEmpty()) {
            infors.addAll(fontInfors);
        }

        // 添加缓存中还没有被添加进列表的字体
        if (cacheMap != null && !cacheMap.isEmpty()) {
            // Whatever is left in cacheMap are fonts FontManager knows that have no download
            // record. Each becomes a type 4096 row that clickListener applies by name.
            for (Map.Entry<String, String> entry : cacheMap.entrySet()) {
                String name = entry.getValue();
                String path = entry.getKey();
                // 过滤系统默认字体
                if (FONT_SYSTEM_DEFAULT.equals(name)) {
                    continue;
                }
                FileDownloadInfor infor = new FileDownloadInfor(4096,
                        path, "", "",
                        "", "",
                        0d, name, false);
                infor.mDownload_INFO.downloadStatus = 4;
                infors.add(infor);
            }
        }
        // Every list starts with one fixed row: the system default on tab 0 or the follow-Chinese
        // entry on tab 1, marked status 4.
        String fName = FONT_FOLLOW_CHINESE;
        if (position == 0) {
            fName = FONT_SYSTEM_DEFAULT;
        }
        FileDownloadInfor infor = new FileDownloadInfor(4096, "",
                "", "",
                "", "",
                0, fName, false);
        infor.mDownload_INFO.downloadStatus = 4;
        infors.add(0, infor);
        return infors;
    }

    private ArrayMap<String, String> buildFontMap(int position) {
        // FontManager's copy is inverted, so its values become keys. If two entries share a value,
        // the later one overwrites the earlier, leaving a single row for that path.
        ArrayMap<String, String> map = FontManager.getInstance().copyFonts(position);
        ArrayMap<String, String> fontMap = new ArrayMap<>();
        if (map != null && !map.isEmpty()) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                fontMap.put(entry.getValue(), entry.getKey());
            }
        }
        return fontMap;
    }

    private void applyFontFamily(String fontName, int position) {
        // An empty name does nothing, and ConfigChanger is created on demand because this can run
        // from row clicks.
        if (TextUtils.isEmpty(fontName)) {
            return;
        }
        if (configChanger == null) {
            configChanger = new ConfigChanger();
        }
        // Choosing follow on tab 1 writes tab 0's actual family, and getFontFamily then reports
        // follow again because the two are equal.
        if (position == 1 && fontName.equals(FONT_FOLLOW_CHINESE)) {
            fontName = getFontFamilyOf(this, 0);
        }
        // When tab 1 follows and tab 0 changes to "X", tab 1 is also written as "X", so both stay
        // equal and tab 1 still reads as following.
        if (position == 0) {
            if (FONT_FOLLOW_CHINESE.equals(getFontFamilyOf(this, 1))) {
                configChanger.fontFamilyTo(fontName, 1);
            }
        }
        BEvent.event("mu050102", fontName);
        configChanger.fontFamilyTo(fontName, position);
        FontListAdapter listAdapter = pagerAdapter.getListAdapter(position);
        if (listAdapter != null) {
            //绘制UI
            listAdapter.notifyDataSetChanged();
        }
        // Changing tab 0 also refreshes tab 1, since the follow row's icon and in-use state depend
        // on tab 0's family.
        if (position == 0) {
            listAdapter = pagerAdapter.getListAdapter(1);
            if (listAdapter != null) {
                //绘制UI
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    private void loadFontFamily(int position) {
        // Tab 0 loads download type 1 and tab 1 loads type 7.
        int n = position == 0 ? 1 : 7;

        // Cancelling the dialog cancels whichever loader the field holds at that moment.
        APP.showProgressDialog(getString(R.string.dealing_tip), new APP.ProgressDialogListener() {

            @Override
            public void onCancel(Object stop_msg) {
                if (fontListLoader != null) {
                    fontListLoader.cancel();
                }
            }
        }, null);

        // Each call replaces fontListLoader, so only the most recent loader can be cancelled from
        // the dialog.
        fontListLoader = new ThemeListLoader(new FontLoadListener(position == 0 ? 0 : 1));

        fontListLoader.loadDownloadList(n);
    }

    private void updateFontList(ArrayList<FileDownloadInfor> arr, final int position) {
        final ArrayList<FileDownloadInfor> arrOut = arr;
        // Posted to the UI thread so loader callbacks can call it. If the tab's page has not been
        // created, the list is dropped and is rebuilt later when instantiateItem runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FontListAdapter listAdapter = pagerAdapter.getListAdapter(position);
                if (listAdapter != null) {
                    listAdapter.setItemList(arrOut);
                    listAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Returns the current font family
     */
    private String getFontFamily(int position) {
        // Tab 0 reads mFontFamily with the system default as fallback. Tab 1 reads mFontEnFamily
        // and reports follow when it is empty or equals tab 0's resolved family.
        String fontFamily;
        if (position == 0) {
            fontFamily = ConfigMgr.getInstance().getReadConfig().mFontFamily;
            if (TextUtils.isEmpty(fontFamily)) {
                fontFamily = FONT_SYSTEM_DEFAULT;
            }
        } else {
            fontFamily = ConfigMgr.getInstance().getReadConfig().mFontEnFamily;
            if (TextUtils.isEmpty(fontFamily)) {
                fontFamily = FONT_FOLLOW_CHINESE;
            } else {
                if (fontFamily.equals(getFontFamily(0))) {
                    fontFamily = FONT_FOLLOW_CHINESE;
                }
            }
        }
        return fontFamily;
    }

    /**
     * These static helpers just forward to the activity's fields and private methods so the inner
     * classes and listeners can reach them.
     */
    public static String getFontFamilyOf(ActivityAllFont activity, int position) {
        return activity.getFontFamily(position);
    }

    public static void applyFontFrom(ActivityAllFont activity, String fontName, int position) {
        activity.applyFontFamily(fontName, position);
    }

    private void restoreFontSelection() {
        // A missing font directory resets both tabs to their defaults without looking anything up.
        if (!FILE.isDirExist(PATH.getFontDir())) {
            configChanger.fontFamilyTo(FONT_SYSTEM_DEFAULT, 0);
            configChanger.fontFamilyTo(FONT_FOLLOW_CHINESE, 1);
            return;
        }
        FontManager fontManager = FontManager.getInstance();
        // Tab 0's family is checked against FontManager's copy for key 2, and tab 1's against key
        // 1. A family missing from its map, or whose mapped file no longer exists, is reset to
        // that tab's default.
        SimpleArrayMap<String, String> cnFontMap = fontManager.copyFonts(2);
        String fontFamily = getFontFamily(0);
        if (cnFontMap == null || !cnFontMap.containsKey(fontFamily) || !FILE
                .isExist(cnFontMap.get(fontFamily))) {
            configChanger.fontFamilyTo(FONT_SYSTEM_DEFAULT, 0);
        }

        SimpleArrayMap<String, String> enFontMap = fontManager.copyFonts(1);
        fontFamily = getFontFamily(1);
        if (enFontMap == null || !enFontMap.containsKey(fontFamily) || !FILE
                .isExist(enFontMap.get(fontFamily))) {
            configChanger.fontFamilyTo(FONT_FOLLOW_CHINESE, 1);
        }
    }

    public static ArrayList<FileDownloadInfor> getFontList(ActivityAllFont activity,
                                                           int position) {
        return activity.buildFontList(position);
    }

    public static int getDividerPadding(ActivityAllFont activity) {
        return activity.dividerPadding;
    }

    public static void startFontLoad(ActivityAllFont activity, int position) {
        activity.loadFontFamily(position);
    }

    public static void updateFontList(ActivityAllFont activity, ArrayList<FileDownloadInfor> arr,
                                      int position) {
        activity.updateFontList(arr, position);
    }

    public static FontPagerAdapter getPagerAdapter(ActivityAllFont activity) {
        return activity.pagerAdapter;
    }

    public static ViewStub getWifiAutoDownloadStub(ActivityAllFont activity) {
        return activity.wifiAutoDownloadStub;
    }

    /**
     * The setters return the value they store.
     */
    public static String setChineseFontPath(ActivityAllFont activity, String text) {
        activity.chineseFontPath = text;
        return text;
    }

    public static String setChineseIconUrl(ActivityAllFont activity, String text) {
        activity.chineseIconUrl = text;
        return text;
    }

    public static String getChineseFontPath(ActivityAllFont activity) {
        return activity.chineseFontPath;
    }

    public static String getChineseIconUrl(ActivityAllFont activity) {
        return activity.chineseIconUrl;
    }

    public static RelativeLayout getRootLayout(ActivityAllFont activity) {
        return activity.rootLayout;
    }

    public static int setCurrentTab(ActivityAllFont activity, int position) {
        activity.currentTab = position;
        return position;
    }

    public static ZYViewPager getFontViewPager(ActivityAllFont activity) {
        return activity.fontViewPager;
    }

    @Override
    public void refreshDownloadItem(FileDownloadInfor infor) {
        // Download updates for types other than 1 and 7 are ignored.
        if (infor != null && (infor.mType != 1 && infor.mType != 7)) {
            return;
        }
        // 下载数据状态变化后更新文件状态
        int pageCount = pagerAdapter.getCount();
        // Only rows currently attached to a page's ListView are scanned. Off-screen rows pick up
        // new status when setInfor rebinds them. The first holder whose path matches is updated,
        // and the scan stops there.
        for (int index = 0; index < pageCount; index++) {
            ListView listView = pagerAdapter.getPageView(index);
            if (listView == null)
                continue;
            int childCount = listView.getChildCount();
            for (int childIndex = 0; childIndex < childCount; childIndex++) {
                View convertView = listView.getChildAt(childIndex);
                Object tag = convertView.getTag();
                if (tag != null && tag instanceof FontItemHolder) {
                    FontItemHolder holder = (FontItemHolder) tag;
                    if (holder.infor != null && holder.infor.mDownload_INFO.filePathName.equals(infor
                            .mDownload_INFO
                            .filePathName)) {
                        holder.updateProgress();
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void assembleToolbar() {
        // The toolbar menu comes from menu_all_font, and every item in it opens the same dialog.
        setToolbarTitle(getString(R.string.title_font));
        mToolbar.inflateMenu(R.menu.menu_all_font);
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        // Any toolbar item opens EpubSettingFontDilaog and records jzFont before the base class
        // handles the click.
        EpubSettingFontDilaog dialog = new EpubSettingFontDilaog(this);
        dialog.show();
        BEvent.event("jzFont");
        return super.onToolMenuItemClick(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onThemeChanged(boolean isFromDayToNight) {
        super.onThemeChanged(isFromDayToNight);
        // The header is styled outside the base theme handling, so its title-bar background is
        // reapplied when the theme changes.
        headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
    }

    @Override
    public void initViews() {
        // Computed first because page padding, divider height and row icon margins all read
        // dividerPadding.
        dividerPadding = Util.dipToPixel(getApplicationContext(), 10);
        setContentView(R.layout.font_manager);
        rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
        headerView = findViewById(R.id.rl_header);
        headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());

        // init wifi auto download view
        boolean isAutoDownloadItem = false;
        // The banner appears only if the wifi auto-download flag is set and some type 1 or type 7
        // auto-download record has status 1. The flag is then cleared, so the banner is shown at
        // most once per flag.
        if (AccountSync.wifiAutoDownload) {
            ArrayList<FileDownloadInfor> inforList = FileDownloadManager.getInstance()
                    .getFileAutoDownloadPropertys(1);
            int count = inforList == null ? 0 : inforList.size();
            for (int index = 0; index < count; index++) {
                FileDownloadInfor infor = inforList.get(index);
                if (infor.mDownload_INFO.downloadStatus == 1) {
                    isAutoDownloadItem = true;
                }
            }
            inforList = FileDownloadManager.getInstance()
                    .getFileAutoDownloadPropertys(7);
            count = inforList == null ? 0 : inforList.size();
            for (int index = 0; index < count; index++) {
                FileDownloadInfor infor = inforList.get(index);
                if (infor.mDownload_INFO.downloadStatus == 1) {
                    isAutoDownloadItem = true;
                }
            }
            if (isAutoDownloadItem) {
                // 不再提示
                AccountSync.wifiAutoDownload = false;
                wifiAutoDownloadStub = (ViewStub) findViewById(R.id
                        .font_wifi_auto_download_viewstub);
                wifiAutoDownloadStub.inflate();
                // The close button only hides the inflated banner, and the flag stays cleared.
                ImageView colseBotton = (ImageView) findViewById(R.id
                        .font_wifi_auto_download_colse_botton);
                colseBotton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getWifiAutoDownloadStub(ActivityAllFont.this).setVisibility(View.GONE);
                    }
                });
            }
        }
        // Assigned before restoreFontSelection, which writes through it.
        configChanger = new ConfigChanger();

        // 字体文件不存在时恢复默认字体
        restoreFontSelection();

        tabStrip = (SlidingTabStrip) findViewById(R.id.sliding_tab);
        fontViewPager = (ZYViewPager) findViewById(R.id.fm_view_pager);
        // A tab click records the tab and moves the pager, while page swipes record it through
        // onPageSelected.
        tabStrip.setDelegateTabClickListener(new SlidingTabStrip.OnTabClickListener() {
            @Override
            public void onTabClick(int position) {
                setCurrentTab(ActivityAllFont.this, position);
                getFontViewPager(ActivityAllFont.this).setCurrentItem(position);
            }
        });

        tabStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCurrentTab(ActivityAllFont.this, position);
                //后台埋点
                if (position == 0) {
                    BEvent.event("font.Chinese");
                } else {
                    BEvent.event("font.English");
                }
            }

        });

        // Reset here and filled by isFontInUse as position-0 rows are bound.
        chineseFontPath = "";
        chineseIconUrl = "";


        // The font guide is added over the root layout one second after setup, unless the
        // guide_epub_font flag is set. It is skipped if the activity is finishing by then.
        if (!SPHelperTemp.getInstance().getBoolean("guide_epub_font", false)) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!isFinishing()) {
                        EpubFontGuide popWindow = new EpubFontGuide(ActivityAllFont.this, isTransparentStatusBarAble());
                        getRootLayout(ActivityAllFont.this).addView(popWindow.getView(),
                                new RelativeLayout.LayoutParams(ViewGroup
                                        .LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT));
                        popWindow.show();
                    }
                }
            }, 1000);
        }
    }
}
