package com.torbedor.iReader.cartoon.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.view.CartoonInfoView;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonSaleView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.cartoon.view.DanmuInfoView;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.tools.HwDisplayRegionExUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import zalverel.cache.CacheThread;
import zalverel.cartoon.BookPayInfo;
import zalverel.cartoon.CartoonBookController;
import zalverel.cartoon.OpenModeDao;
import zalverel.cartoon.OpenModeRecord;
import zalverel.cartoonpager.CartoonPageController;
import app.plugin.PageRouter;
import zalverel.cartoon2.BaseDownloadActivity;
import zalverel.cartoon2.PageAdapter;
import zalverel.cartoon2.PageDataSource;
import zalverel.cartoon2.SimpleCallback;
import app.util2.EmuiUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ActivityCartoon extends BaseDownloadActivity implements SimpleCallback, CartoonSaleView.SaleListener{

    public int bookPosition;
    public int currentPage;
    public int chapterIndex = -1;
    public CartoonListView listView;
    public CartoonViewPager viewPager;
    public CartoonBookController bookData;
    public PageAdapter listAdapter;
    public CartoonPagerAdaper pagerAdapter;
    public NightShadowFrameLayout nightShadowLayout;
    public CartoonPageView pageView, pageView2;
    public CartoonPageController helper;
    public CartoonInfoView infoView;
    public RelativeLayout bottomLayout;
    public Runnable floatMessageRunnable;
    public CacheThread.CacheRequest mChapterCache;
    public DanmuInfoView danmuInfoView;
    public BookPayInfo currentChapter;
    public boolean danmuEnabled, isFloatShowing;
    public boolean visibleFlag = true;
    public BroadcastReceiver bookReceiver;

    /**
     * These static helpers forward to the given reader instance.
     */
    public static PageDataSource getPageTurner(ActivityCartoon reader) {
        return reader.currentAdapter();
    }

    /**
     * The orientation counts as locked while a float is showing.
     */
    public static boolean isOrientationLocked(ActivityCartoon reader) {
        return reader.isFloatShowing;
    }

    public static void scrollPage(ActivityCartoon reader, int operation, int chapterIndex, int pageIndex,
                                  int direct) {
        reader.scrollPageBy(operation, chapterIndex, pageIndex, direct);
    }

    public static void openChapterTailFor(ActivityCartoon reader) {
        reader.openChapterTail();
    }

    private void initView() {
        nightShadowLayout = findViewById(R.id.layout_cartoon_browser);

        // setOnApplyWindowInsetsListener needs API 20, so older devices never update the cached
        // insets here.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            nightShadowLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    boolean needAdjuestPadding = false;
                    // Null insets reset all three cached system-window insets to 0.
                    if (insets != null) {
                        boolean sizeChanged = Config_Read.mSystemWindowInsetRight != insets.getSystemWindowInsetRight() && Config_Read.mSystemWindowInsetLeft != insets.getSystemWindowInsetLeft();
                        needAdjuestPadding = sizeChanged && sizeChanged;
                        Config_Read.mSystemWindowInsetRight = insets.getSystemWindowInsetRight();
                        Config_Read.mSystemWindowInsetLeft = insets.getSystemWindowInsetLeft();
                        Config_Read.mSystemWindowInsetBottom = insets.getSystemWindowInsetBottom();
                    } else {
                        Config_Read.mSystemWindowInsetRight = 0;
                        Config_Read.mSystemWindowInsetLeft = 0;
                        Config_Read.mSystemWindowInsetBottom = 0;
                    }

                    if(getCartoonReadWindow(ActivityCartoon.this) != null && needAdjuestPadding) {
                        getCartoonReadWindow(ActivityCartoon.this).adjustPadding();
                    }

                    // On EMUI 20 or later, display regions are reloaded from every inset change
                    // and the layout is redone.
                    if(EmuiUtils.isEmuiSdkAtLeast20()) {
                        HwDisplayRegionExUtil.getInstance().loadDisplayRegions(insets);
                        relayoutStatic(ActivityCartoon.this);
                    }

                    // The insets are returned unconsumed.
                    return insets;
                }
            });
        }
        infoView = findViewById(R.id.cartoon_bottom_info_layout);
        danmuInfoView = findViewById(R.id.tv_cartoon_bottom_danmu_info);

        pageView = findViewById(R.id.cartoon_loading_error_view);
        bottomLayout = findViewById(R.id.rl_bottom_view);
        helper = new CartoonPageController();

        // The danmu view starts hidden or shown to match the saved read config.
        danmuEnabled = ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened();
        danmuInfoView.setDanmuHidden(!danmuEnabled);
        setupDanmakuButton();

    }

    private void switchOrientation() {
        // In multi-window mode a toast is shown and the orientation stays unchanged.
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            return;
        }
        // This is the target orientation, the opposite of the current one.
        boolean isPortrait = !isScreenPortrait();
        setScreenOrientation(isPortrait);
        // The open record is kept per book and per orientation; with no record, currentPage is
        // left as it is.
        OpenModeRecord info = OpenModeDao.getInstance().queryOpenType(bookData.getBookId(), isPortrait);
        if (info == null) {
            chapterIndex =  currentPage;
        } else {
            currentPage = info.mode;
            chapterIndex = info.openType;
        }
        // The content view is rebuilt from the mode flags for the new orientation.
        switchContentView(CartoonHelper.computeReadModeFlags(bookPosition, chapterIndex, isPortrait));
        reportScreenRotation();
    }

    /**
     * operation 1: jump to the given chapter and page; 2: shift the current page by direct; 3: refresh only.
     */
    private void scrollPageBy(int operation, int chapterIndex, int pageIndex, int direct) {
        PageDataSource dataSource;
        int position, current;
        // Only operations 1, 2 and 3 are handled; any other value does nothing.
        switch (operation) {
            case 1:
                dataSource = currentAdapter();
                position = dataSource.findPosition(chapterIndex, pageIndex);
                // This check chooses the pager when true and the list otherwise; operations 1, 2
                // and 3 all branch on it.
                if (CartoonHelper.isReadModeAllowed(
                        this.chapterIndex, bookPosition, isScreenPortrait())) {
                    // The existing comment's case: the saved read position is selected first, so
                    // the following setCurrentItem(position) is a real change and fires
                    // onPageSelected.
                    if (position == viewPager.getCurrentPosition()) {
                        //页面未发生变化，调用setCurrentItem不会触发onPageSelected。所以这里要确保页面发生变化
                        String page = bookData.getReadPosition();
                        current = dataSource.findPosition(
                                bookData.getChapterIndexOf(page),
                                bookData.getPageIndexOf(page));
                        pagerAdapter.notifyDataSetChanged();
                        viewPager.setCurrentItem(current, false);
                    }
                    pagerAdapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(position, false);
                    // The pager is moved even if the position falls outside the data; the page is
                    // bound only when the position indexes into it.
                    if (pagerAdapter.getData() != null && position < pagerAdapter.getData().size() && position >= 0)
                        pagerAdapter.bindPage(pagerAdapter.getData().get(position),
                                pagerAdapter.getCurrentView());
                } else {
                    listAdapter.notifyDataSetChanged();
                    listView.setSelection(position);
                    // Runs 700 ms later so the list has laid out the new selection before its
                    // child count is read; the loader then gets pending position 0 and that count.
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getPageLoader(ActivityCartoon.this).setPendingPosition(0);
                            getPageLoader(ActivityCartoon.this)
                                    .setPendingCount(getListView(ActivityCartoon.this).getChildCount());
                        }
                    }, 700L);
                }
                // The requested chapter and page are stored as the read position in both modes,
                // after scrolling.
                bookData.setReadPosition(chapterIndex, pageIndex);
                updateReadProgress(dataSource.get(position));
                break;
            case 2:
                if (CartoonHelper.isReadModeAllowed(
                        this.chapterIndex, bookPosition, isScreenPortrait())) {
                    int cur = viewPager.getCurrentPosition();
                    // When the pager reports position 0, the book's current page index minus 1 is
                    // used instead; e.g. index 5 and direct 1 select item 5.
                    current = (cur == 0) ? bookData.getCurrentPageIndex() - 1 : cur;
                    pagerAdapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(current + direct, false);
                    if (pagerAdapter.getData() != null && current + direct < pagerAdapter.getData().size() && current + direct >= 0)
                        pagerAdapter.bindPage(pagerAdapter.getData().get(current + direct),
                                pagerAdapter.getCurrentView());
                } else {
                    current = listView.getFirstVisiblePosition();
                    // Same fallback as the pager branch when the first visible row is 0.
                    current = (current == 0) ? bookData.getCurrentPageIndex() - 1 : current;
                    listAdapter.notifyDataSetChanged();
                    listView.setSelection(current + direct);
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getPageLoader(ActivityCartoon.this).setPendingPosition(0);
                            getPageLoader(ActivityCartoon.this)
                                    .setPendingCount(getListView(ActivityCartoon.this).getChildCount());
                        }
                    }, 700L);
                }
                break;
            case 3:
                if (CartoonHelper.isReadModeAllowed(
                        this.chapterIndex, bookPosition, isScreenPortrait())) {
                    pagerAdapter.notifyDataSetChanged();
                } else {
                    listAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    private void hideSoftInput() {
        try {
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden only when the input method is active; any exception is
            // logged, not thrown.
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            LOG.e(e);
        }

    }

    private void showNetAlert() {
        ViewGroup viewGroup =
                (ViewGroup) LayoutInflater.from(getApplicationContext()).inflate(R.layout.cartoon_window_net_alert, null);
        Util.applyAlertDialogCenterMargin(viewGroup);
        TextView tv = (TextView) viewGroup.findViewById(R.id.delete_source_show);
        tv.setText(R.string.chapter_net_not_remind);
        CheckBox cb = (CheckBox) viewGroup.findViewById(R.id.delete_source_checkbox);
        cb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A selected checkbox means the network alert is off: selecting it turns the alert
                // off, and clearing it turns the alert back on.
                if (v.isSelected()) {
                    //disable
                    v.setSelected(false);
                    CartoonHelper.setCartoonNetworkAlert(true);
                } else {
                    //enable
                    v.setSelected(true);
                    CartoonHelper.setCartoonNetworkAlert(false);
                }
            }
        });
        getAlertDialogController().setListenerResult(new IDefaultFooterListener() {

            @Override
            public void onEvent(int which, Object object) {
                // Every dialog button pushes the loader's hide back by 5000 ms.
                getPageLoader(ActivityCartoon.this).delayHide(5000L);
                // Button 1 turns the alert off, logs set=2 and applies tip action 8.
                if (which == 1) {
                    getBookData(ActivityCartoon.this).netAlertConfig.setNetAlertEnabled(false);
                    ArrayMap<String, String> arrayMap = new ArrayMap<String, String>();
                    arrayMap.put("set", "2");
                    BEvent.event("readTip_click", arrayMap);
                    applyReadTipAction(ActivityCartoon.this, 8);
                } else {
                    // Button 11 turns the alert on and applies tip action 0; any other button
                    // turns it off without a tip action.
                    boolean set = which == 11;
                    if (set) {
                        getBookData(ActivityCartoon.this).netAlertConfig.setNetAlertEnabled(true);
                        applyReadTipAction(ActivityCartoon.this, 0);
                    } else {
                        getBookData(ActivityCartoon.this).netAlertConfig.setNetAlertEnabled(false);
                    }

                    ArrayMap<String, String> arrayMap = new ArrayMap<String, String>();
                    arrayMap.put("set", "2");
                    // The event logs set=1 only when the alert was turned on, otherwise set=2.
                    if (set) {
                        arrayMap.put("set", "1");
                    }
                    BEvent.event("readTip_click", arrayMap);
                }
            }
        });
        getAlertDialogController().showDialog(this, viewGroup, "", R.array.cartoon_net_alert, true,
                false);
    }

    private void openChapterTail() {
        try {
            // The book name is URL-encoded as UTF-8; if encoding throws, the error is logged and
            // nothing is dispatched.
            String url = URL.appendURLParam(URL.URL_MORE_BOOK + bookData.getBookId()
                    + "&bn=" + URLEncoder.encode(bookData.getBookItem().mName, "UTF-8"));
            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
            if (CartoonHelper.isCartoonReady()) {
                URL.URL_NAVI_BOOKBROWSER_2_ONLINE = url;
            }
            // The ready flag is cleared on every call, whether or not it was set.
            CartoonHelper.setCartoonReady(false);
            Bundle bundle = new Bundle();
            bundle.putString("id", bookData.getBookId());
            bundle.putInt("chapterId", bookData.chapterId);
            bundle.putInt("fromType", 1);
            if (bookData.getBookItem() != null)
                bundle.putString("name", bookData.getBookItem().mName);
            // overStatus is 1 for a finished book and 0 otherwise.
            if (!bookData.isBookOver()) {
                bundle.putInt("overStatus", 0);
            } else {
                bundle.putInt("overStatus", 1);
            }
            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
            PageRouter.dispatchUrl(true, this,
                    PageRouter.buildPluginUrl("pluginwebdiff_bookstore2") + "/ChapterTailFragment",
                    bundle, -1, true);
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
        }
    }

    private void unregisterNetworkReceiver() {
        try {
            // If unregistering throws, the error is logged and bookReceiver keeps its value.
            unregisterReceiver(bookReceiver);
            bookReceiver = null;
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Each argument is copied into an EventMapData and sent as a click event.
     */
    private void sendClickEvent(String page_type, String page_name, String page_key, String cli_res_type, Object ext){
        EventMapData map = new EventMapData();
        map.page_type = page_type;
        map.page_name = page_name;
        map.page_key = page_key;
        map.cli_res_type = cli_res_type;
        map.ext = ext;
        Util.clickEvent(map);
    }
}
