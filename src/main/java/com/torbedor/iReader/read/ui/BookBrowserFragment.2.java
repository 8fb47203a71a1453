package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.local.ui.ActivityLocalImage;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.VIPBookToastView;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.window.ListenerFont;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowReadFontList;

import analytics.AnalyticsTracker;
import zalverel.c7JatnSX4O.AutoReadRecorder;
import app.chm.reader.BaseBookReader;
import zalverel.chapterdraw.ChapterRecController;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.magazine.ActionHandler;
import app.magazine.MagazinePanel;
import app.magazine.PageAdListener;
import app.popup.AnimationStateListener;
import app.popup.HtmlCallback;
import app.popup.StringCallback;
import app.popup.WebViewCallback;
import app.popup.WindowManager2;
import zalverel.style.StyleItemListener;
import app.reader.SortableItem;
import zalverel.tts.TtsPlaybackController;
import app.util2.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {
    public AdFrameLayout adLayout;
    public boolean adRequestPending;
    public View.OnKeyListener keyListener;
    public InsertPageAdContainerFrameLayout mInsertPageAdContainer;
    public MagazinePanel guideWindow;
    public ActionHandler searcher2;
    public Searcher searcher;
    public TtsPlaybackController ttsController;
    public BaseBookReader bookController;
    public LayoutCore layoutCore;
    public LinearLayout mRootLayout;
    public ConfigChanger configChanger;
    public static final long ONE_MINUTE_MILLIS = 60000L;
    public String adId;
    public int chapterIndex2 = -10;
    public boolean isVerticalLayout;
    public boolean isTtsRunning;
    public ChapterRecController adProvider;
    public boolean needsReload;
    public VIPBookToastView mVipToastView;
    public boolean chapterTailShown;
    public TWSManager twsManager;
    public MotionEvent mDownEvent = null;
    public MotionEvent lastMotionEvent = null;
    public MotionEvent lastMotionEvent2 = null;
    public int adPosition = 0;
    public int displayMode = 2;
    public boolean adFlipPending = false;
    public boolean adShown = false;
    public CountDownTimer countDownTimer;
    public boolean firstOpenArg;

    public StyleItemListener mThemeSelectListener = new StyleItemListener() {
        @Override
        public void onStyleSelected(SortableItem item, int type) {
            if (item == null) {
                return;
            }
            // type 1: background theme, type 2: spacing style
            switch (type) {
                case 1:
                    runWithBitmapTransition(BookBrowserFragment.this, new Runnable() {
                        @Override
                        public void run() {
                            if (item.path.equalsIgnoreCase("theme_user")) {
                                forRefreshReadView(BookBrowserFragment.this);

                                EventMapData info = new EventMapData();
                                info.page_type = "reading";
                                info.page_name = "\u4e66\u7c4d\u9605\u8bfb\u9875";
                                info.page_key = getBookId4();
                                info.cli_res_type = "background";
                                Util.clickEvent(info);
                            } else {
                                configChanger.themeTo(item.path);
                                if (item.path.startsWith("theme_bg_yejian")) {
                                    ConfigMgr.getInstance().getReadConfig().changeReadNight(item.path);
                                    ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                                } else {
                                    ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                                    ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                                }
                                if (getReadMenuBar(BookBrowserFragment.this) != null) {
                                    applyNightMode(BookBrowserFragment.this, ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
                                    getReadMenuBar(BookBrowserFragment.this).setNightCheck(isBookPaid(BookBrowserFragment.this));
                                    getReadMenuBar(BookBrowserFragment.this).refreshWhenNightChanged();
                                    getReadMenuBar(BookBrowserFragment.this).setReadTheme();
                                }

                                refreshReadView();
                                dispatchPostLayout(BookBrowserFragment.this);
                                reloadChapter(-2);
                                layoutCore.reloadChapterPatchItem(false);
                                handleBookClose(BookBrowserFragment.this);
                                AutoReadRecorder.logBackgroundChoose(getBookId4(), getBookId2());
                                AnalyticsTracker.trackButtonClick("\u9605\u8bfb\u5668", "readMachineClickBackground", "");
                            }
                        }
                    });
                    break;
                case 2:

                    if (item.path.equalsIgnoreCase("theme_user")) {
                        updateRecord(BookBrowserFragment.this, item);

                        EventMapData info = new EventMapData();
                        info.page_type = "reading";
                        info.page_name = "\u4e66\u7c4d\u9605\u8bfb\u9875";
                        info.page_key = getBookId4();
                        info.cli_res_type = "distance";
                        Util.clickEvent(info);
                    } else {
                        configChanger.styleTo(item.path);
                        SortableItem font = getFontManagerFor(BookBrowserFragment.this, item.path);
                        if (font != null) {
                            configChanger.layoutTo(font.path, 0, isChapterLoaded(BookBrowserFragment.this), isBookReady());
                        }
                        reloadChapter(-2);
                        AutoReadRecorder.recordSpaceChoose(getBookId4(), getBookId2());
                        AnalyticsTracker.trackButtonClick("\u9605\u8bfb\u5668", "readMachineChooseSpace", "");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public ListenerFont mFontListener = new ListenerFont() {
        @Override
        public boolean changeHVLayout(boolean isVer) {
            if (bookController != null && bookController.getLayoutType() != 0) {
                APP.showToast(R.string.book_forbiden_layout_type_change);
                return false;
            }
            ArrayMap<String, String> param = new ArrayMap<String, String>();
            param.put("tg", String.valueOf(isVer ? 0 : 1));
            BEvent.event("verTyp", param);

            configChanger.changeHVLayout(isVer);
            applyLayoutDirection(BookBrowserFragment.this, isVer);
            if (isVer) {
                refreshLayoutInternal(BookBrowserFragment.this);
            }

            if (getHighLighter(BookBrowserFragment.this) != null) {
                getHighLighter(BookBrowserFragment.this).setIsVertical(readLoadingFlag(BookBrowserFragment.this));
            }
            if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
                layoutCore.setConfigEffectMode(ConfigMgr.getInstance().getReadConfig().mBookEffectMode);
                layoutCore.reloadTurnEffect();
            }

            if (getSearcher(BookBrowserFragment.this) != null) {
                getSearcher(BookBrowserFragment.this).reset();
            }
            return true;
        }

        @Override
        public boolean changeLanguage(boolean isTC) {
            if (bookController != null && !bookController.canCopy()) {
                APP.showToast(R.string.book_forbiden_fjc);
                return false;
            }
            ArrayMap<String, String> param = new ArrayMap<String, String>();
            param.put("bid", String.valueOf(bookController.getBookItem().mBookID));
            param.put("tg", String.valueOf(isTC ? 0 : 1));
            BEvent.event("bkmu060302", param);

            configChanger.changeLauguage(isTC);
            if (getSearcher(BookBrowserFragment.this) != null) {
                getSearcher(BookBrowserFragment.this).reset();
            }
            return true;
        }

        @Override
        public void tryLoadFont() {
            mControl.dissmiss(900000001);
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BEvent.event("more_fonts", 2);
                    setFontListWindow(BookBrowserFragment.this, new WindowReadFontList(getContext()));
                    getFontListWindow(BookBrowserFragment.this).setOnFontFamilyChangedListener(new WindowReadFontList.OnFontFamilyChangedListener() {

                        @Override
                        public void onFontFamilyChanged(String path, int scr) {
                            configChanger.fontFamilyTo(path, scr);
                            if (getReadMenuBar(BookBrowserFragment.this) != null) {
                                getReadMenuBar(BookBrowserFragment.this).onFontFamilyChanged();
                            }
                        }
                    });

                    getFontListWindow(BookBrowserFragment.this).setListenerWindowStatus(new ListenerWindowStatus() {

                        @Override
                        public void onOpened(int control) {
                        }

                        @Override
                        public void onClosed(int control) {
                            if (getReadMenuBar(BookBrowserFragment.this) != null) {
                                getReadMenuBar(BookBrowserFragment.this).showBottomLayout(View.VISIBLE);
                            }
                        }
                    });
                    mControl.show(900000001, getFontListWindow(BookBrowserFragment.this));
                    if (getReadMenuBar(BookBrowserFragment.this) != null) {
                        getReadMenuBar(BookBrowserFragment.this).showBottomLayout(View.GONE);
                    }
                }
            }, 300L);
        }

        @Override
        public void onChangeFontSize(int size) {
            configChanger.sizeTo(size);
            ArrayMap<String, String> param = new ArrayMap<String, String>();
            param.put("val", String.valueOf(size));
            BEvent.event("bkmu0501", param);

            if (!(ttsController != null && ttsController.isActive()) && getTaskPresenter(BookBrowserFragment.this) != null) {
                int idx = bookController.convertChapterIndex(layoutCore.getChapIndexCur());
                getTaskPresenter(BookBrowserFragment.this).onPageRead(idx,
                        0,
                        !layoutCore.hasNextChap(),
                        layoutCore.getPageMinPercentInChapter(),
                        layoutCore.getPageMaxPercentInChapter());
            }
        }

        @Override
        public void onChangeFont(String name) {
            configChanger.fontFamilyTo(name, 0);
            BEvent.event("bkmu0502", name);
        }

        @Override
        public void gotoSettings() {
            mControl.dissmiss(900000001);
            openSettings(BookBrowserFragment.this);
        }
    };

    public Runnable mOpenLocalImageTask = new Runnable() {
        @Override
        public void run() {
            dismissPopups();
            Intent intent = new Intent(getActivity(), ActivityLocalImage.class);
            intent.putExtra("BookPath", "");
            startActivityForResult(intent, 9);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    };

    public HtmlCallback mUrlCallback = new HtmlCallback() {
        @Override
        public void onHtml(String result) {
            try {
                JSONObject json = new JSONObject(result);
                setPendingChapterId(BookBrowserFragment.this, json.optString("url", ""));
                if (TextUtils.isEmpty(getBookPath(BookBrowserFragment.this))) {
                    setPageTurnEnabled(BookBrowserFragment.this, false);
                    setAdLoading(BookBrowserFragment.this, false);
                } else {
                    setAdLoading(BookBrowserFragment.this, true);
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    };

    public AnimationStateListener animationListener = new AnimationStateListener() {
        @Override
        public void onAnimationState(int state) {
            if (getCommonWindow(BookBrowserFragment.this) == null)
                return;
            // 1: open start, 2: open end, 3: close end, 4: close start
            switch (state) {
                case 1:
                    getCommonWindow(BookBrowserFragment.this).setVisibility(View.VISIBLE);
                    getCommonWindow(BookBrowserFragment.this).setShowTitleBar(true);
                    getCommonWindow(BookBrowserFragment.this).setMaskArea(getWebView(BookBrowserFragment.this).getTop());
                    break;
                case 2:
                    if (getCommonWindow(BookBrowserFragment.this).isTransparentEnabled()) {
                        getCommonWindow(BookBrowserFragment.this).setBackgroundColor(APP.getResources().getColor(R.color.search_harf_transparent_bg));
                    }
                    break;
                case 3:
                    if (getCommonWindow(BookBrowserFragment.this) != null && getCommonWindow(BookBrowserFragment.this).isTransparentEnabled()) {
                        getCommonWindow(BookBrowserFragment.this).setBackgroundColor(APP.getResources().getColor(R.color.transparent));
                    }
                    break;
                case 4:
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            refreshAfterLayout(BookBrowserFragment.this);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    public StringCallback mJsCallListener = new StringCallback() {

        @Override
        public void onResult(String result) {
            if (APP.getCurrActivity() == null)
                return;
            APP.getCurrActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (getCommonWindow(BookBrowserFragment.this) == null || getWebView(BookBrowserFragment.this) == null)
                        return;

                    try {
                        JSONObject reselt = new JSONObject(result);

                        String callback = reselt.optString("callback", null);
                        String data = reselt.optString("data", "");
                        String before_close = reselt.optString("before_close", "");
                        String location = reselt.optString("location", "");

                        if (!StringUtils.isBlank(before_close) && !StringUtils.isBlank(data)) {
                            getWebView(BookBrowserFragment.this).loadUrl("javascript:" + before_close + "(" + data + ")");
                        } else if (!StringUtils.isBlank(before_close)) {
                            getWebView(BookBrowserFragment.this).loadUrl("javascript:" + before_close + "()");
                        }

                        WindowManager2.getInstance().removeWindow(4, getCommonWindow(BookBrowserFragment.this));

                        if (!StringUtils.isBlank(location)) {
                            getWebView(BookBrowserFragment.this).loadUrl(location);// 跳转网页
                        } else if (!StringUtils.isBlank(callback) && !StringUtils.isBlank(data)) {
                            getWebView(BookBrowserFragment.this).loadUrl("javascript:" + callback + "(" + data + ")");
                        } else if (!StringUtils.isBlank(callback)) {
                            getWebView(BookBrowserFragment.this).loadUrl("javascript:" + callback + "()");
                        }
                    } catch (JSONException e) {
                        LOG.e(e);
                    }
                }
            });
        }
    };

    public WebViewCallback mWebViewListener = new WebViewCallback() {

        @Override
        public void onWebEvent(WindowWebView webview, int type, final Object data) {
            if (type == 2) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (getCommonWindow(BookBrowserFragment.this) != null) {
                            getCommonWindow(BookBrowserFragment.this).setShowTitle(true, (String) data);
                        }
                    }
                });
            }
        }
    };

}
