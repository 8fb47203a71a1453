package com.torbedor.iReader.read.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.knowledge.ui.ActivityKnowledge;
import com.torbedor.iReader.knowledge.widget.KnowledgeFloatView;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.ad.IAdPosManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;

import zalverel.ad.AdManager;
import zalverel.browser.BrowserHelper;
import app.knowledge.KnowledgeEntityHelper;
import zalverel.layout.Marker;
import app.magazine.BookAudioController;
import app.magazine.PageAdListener;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.chm.reader.BaseBookReader;
import app.chm.reader.ChapterFooterProvider;
import zalverel.readtool.ReadToolHelper;
import java.lang.ref.WeakReference;
import java.util.List;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter>
        implements
        GlobalObserver.EpubFontSwitchObserver,
        JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {
    public BroadcastReceiver receiver;
    public LayoutCore layoutCore;
    public BrowserHelper browserHelper;
    public float brightness;
    public WindowWebView mWebWindow;
    public String bookDetailData;
    public boolean dictEnabled;
    public boolean isFirstLayout;
    public AbsWindow currentWindow;
    public GestureDetector gestureDetector;
    public SystemBarTintManager systemBarTintManager;
    public Activity_BookBrowser_TXT activity;
    public KnowledgeFloatView knowledgeView;
    public BaseBookReader bookController;
    public FrameLayout popupContainer;
    public BookAudioController chapterCache;
    public ReadToolHelper readToolHelper;
    public boolean isOpened;
    public IAdPosManager adPosManager4;
    /**
     * Holds -1 until setLastPosition stores a value.
     */
    public int lastPosition = -1;
    public Marker mAdCache = new Marker();
    public boolean chapterAdsShown = false;
    public boolean autoSwitch = false;
    public boolean chapterGraphLoaded = false;
    public boolean isAdLoaded = false;
    public ArrayMap<String, String> adParamMap = new ArrayMap<>();

    /**
     * Holds the fragment only weakly, so the layout core keeping this callback does not keep a
     * closed fragment alive. Once the fragment is collected, keyword lookups return null.
     */
    public static class WeakChapterGraphKeywordCallback implements JNIChapterGraphKeywordCallback {
        public WeakReference<BookBrowserFragment> fragmentRef;

        public WeakChapterGraphKeywordCallback(BookBrowserFragment r) {
            fragmentRef = new WeakReference<>(r);
        }

        @Override
        public List<String> loadChapterGraphKeyword(int codeIndex) {
            BookBrowserFragment fragment = fragmentRef.get();
            if (fragment != null) {
                return fragment.loadChapterGraphKeyword(codeIndex);
            }
            return null;
        }
    }

    public static class ViewHolder {
        public TextView titleView;
        public AnimateCircleImageView avatarView;
        public TextView authorView;
        public TextView countView;
        public TextView countView2;
        public ImageView authorIcon;
        public ViewGroup actionContainer;
        public ImageView vipIcon;
        public View dividerView;
        public TextView likeCountText;
        public ImageView arrowView;
        public String tagText;
        public ImageView arrowIcon;

        public ViewHolder() {}
    }

    /**
     * The receiver is cleared in the finally block even if unregistering throws. Throwable is
     * caught so that a receiver that was never registered, or a detached activity, only gets
     * logged.
     */
    private void unregisterBroadcastReceiver()
    {
        try
        {
            getActivity().unregisterReceiver(receiver);
        } catch (Throwable t)
        {
            LOG.e(t);
        } finally
        {
            receiver = null;
        }
    }

    public static void callUpdateReadView(BookBrowserFragment fragment) {
        fragment.updateReadView();
    }

    /**
     * The ad id comes from str1. An empty id skips both the chapter event and the log report. When
     * the id is present, bookController and its book item must be non-null, because the posid is
     * built from them. For example, book id 1234 and chapter index 5 give "1234_pos_5".
     */
    private final void reportAdClick(JNIMessageStrs param, int i, int j)
    {
        String s = param.str1;
        if (this.bookController instanceof ChapterFooterProvider)
            if (!TextUtils.isEmpty(s))
                ((ChapterFooterProvider) bookController).reportChapterEvent(s);
        if (!TextUtils.isEmpty(s))
        {
            ArrayMap arraymap = DeviceInfor.getBaseParams(getActivity());
            arraymap.put("p1", Account.getInstance().getP1());
            arraymap.put("user", Account.getInstance().getUserName());
            arraymap.put("type", String.valueOf(2));
            arraymap.put("adid", s);
            arraymap.put("posid", (new StringBuilder("")).append(bookController.getBookItem().mBookID).append("_pos_").append(bookController.getCurrentChapterIndex()).toString());
            AdManager.getInstance().reportLog(getActivity(), 0, arraymap);
        }
        if (bookController != null && bookController.getBookItem() != null)
        {
            String bookName = bookController.getBookItem().mName;
            String.valueOf(bookController.getBookItem().mBookID);
        }
    }

    public static void callRefreshChapterState(BookBrowserFragment fragment) {
        fragment.refreshChapterState();
    }

    /**
     * Returns the stored value so the caller can use the assignment as an expression.
     */
    public static int setLastPosition(BookBrowserFragment fragment, int position) {
        fragment.lastPosition = position;
        return position;
    }

    public static GestureDetector getGestureDetector(BookBrowserFragment fragment) {
        return fragment.gestureDetector;
    }

    /**
     * isAdLoaded is set before the ad is shown, so each fragment tries only once. Every later call
     * returns false without touching adPosManager4.
     */
    private boolean showAdIfReady() {
        boolean isAvailable = false;
        if (!this.isAdLoaded) {
            if (adPosManager4 != null) {
                isAdLoaded = true;
                // continue the original close flow once the ad is closed
                adPosManager4.transact(null, new Callback() {
                    @Override
                    public void onReply(Bundle data, Object... args) {
                        if (data != null && data.getBoolean("close") == true) {
                            BookBrowserFragment.showPayBuyingWindow(BookBrowserFragment.this);
                        }
                    }
                });
                // A null result or a missing "success" flag both count as not shown.
                Bundle result = adPosManager4.onAdShow(getActivity(), null);
                if (result != null && result.getBoolean("success")) {
                    isAvailable = true;
                } else {
                    isAvailable = false;
                }
            }
        }
        return isAvailable;
    }

    /**
     * Returns the stored flag, like setLastPosition.
     */
    public static boolean setAutoSwitch(BookBrowserFragment fragment, boolean z) {
        fragment.autoSwitch = z;
        return z;
    }

    public static void callResetReadState(BookBrowserFragment fragment) {
        fragment.resetReadState();
    }

    /**
     * Each call replaces any existing chapterCache with a new controller bound to the current
     * popup container. When playback stops, the field is cleared through setChapterCache.
     */
    private void showSelectionPopup(JNIMessageStrs info, Rect region) {
        chapterCache = new BookAudioController(getActivity(), popupContainer, bookController);
        chapterCache.setListener(new BookAudioController.PlaybackListener() {
            @Override
            public void onStop() {
                setChapterCache(BookBrowserFragment.this, null);
            }

            @Override
            public void onPrepared2() {
            }

        });
        chapterCache.play(info.str1);
    }

    public static ReadToolHelper getReadToolHelper(BookBrowserFragment fragment) {
        return fragment.readToolHelper;
    }

    private void scheduleDelayedUpdate() {
        // Posts message 200203 after 250 ms. Repeated calls each queue their own message.
        getHandler().sendEmptyMessageDelayed(200203, 250L);
    }

    public static boolean callIsReadPageReady(BookBrowserFragment fragment) {
        return fragment.isReadPageReady();
    }

    private void checkNextPageInChapter(boolean z, int i, int i1, int i2, int i3, Bundle bundle) {
        layoutCore.hasNextPageThisChap();
    }

    public static SystemBarTintManager getSystemBarTintManager(BookBrowserFragment fragment) {
        return fragment.systemBarTintManager;
    }

    public static void callOnReadEvent(BookBrowserFragment fragment, int i, String s) {
        fragment.onReadEvent(i, s);
    }

    public static void callOnPageEvent(BookBrowserFragment fragment, int i) {
        fragment.onPageEvent(i);
    }

    public static void callSetupMenuBar(BookBrowserFragment fragment, ReadMenu_Bar bar) {
        fragment.setupMenuBar(bar);
    }

    /**
     * Does nothing without an attached activity. The container is hidden before launching. In
     * recover mode the layout first jumps to the position string stored as the knowledge view's
     * tag, if one is set.
     */
    private void openKnowledgeActivity(boolean isRecover, final String knowledgeId, String chapName, String text) {
        if (getActivity() == null) {
            return;
        }
        setContainerVisible(false);
        if (isRecover) {
            if (layoutCore != null && knowledgeView != null && knowledgeView.getTag() != null) {
                layoutCore.onGotoPosition((String) knowledgeView.getTag());
            }
        }
        Bundle bundle = new Bundle();
        // Falls back to portrait when the reader activity is not set.
        bundle.putBoolean("intent_key_knowledge_is_portrait", activity != null ?
                activity.isScreenPortrait() :
                true);
        bundle.putString("intent_key_knowledge_from", "intent_value_knowledge_feed");
        bundle.putString("intent_key_knowledge_bookid", knowledgeId);
        bundle.putString("intent_key_knowledge_chap", chapName);
        bundle.putString("intent_key_knowledge_query", text);
        bundle.putBoolean("intent_key_knowledge_is_recover", isRecover);
        Intent intent = new Intent(getActivity(), ActivityKnowledge.class);
        intent.putExtras(bundle);
        // The result comes back to onActivityResult under request code 12289.
        startActivityForResult(intent, 12289);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.push_bottom_out);
    }

    /**
     * getTranslationX and getTranslationY need API 11. Passing true reads X and false reads Y.
     */
    @TargetApi(11)
    private float getTranslation(View view, boolean fromTranslation) {
        return fromTranslation ? view.getTranslationX() : view.getTranslationY();
    }

    /**
     * 设置图谱关键词
     */
    private void setupGraphKeywordMode() {
        // The graph keyword mode follows the user's switch each time this runs.
        layoutCore.setOpenGraphKeywordMode(KnowledgeEntityHelper.getInstance().isUserSwitchOn());
        // 设置章节图谱关键词回调
        layoutCore.setChapterGraphKeywordCallback(new WeakChapterGraphKeywordCallback(
                this));
    }

}
