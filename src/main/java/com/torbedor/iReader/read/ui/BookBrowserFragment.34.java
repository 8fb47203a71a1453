package com.torbedor.iReader.read.ui;

import android.content.pm.ActivityInfo;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import com.torbedor.report.report.ReportField;
import zalverel.ad.LannoRiaHelper;
import app.tws.callback.TtsCallback;
import zalverel.cartoon.CartoonBookController;
import app.velvalor.ChapterDownloadManager;
import app.check.BookFileChecker;
import zalverel.c7JatnSX4O.ColorUtils2;
import app.magazine.ActionHandler;
import app.magazine.PageAdListener;
import zalverel.tts.TtsPlaybackController;
import zalverel.book.PlayInfoBean;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.chm.reader.BaseBookReader;
import zalverel.readtime.ReadTimeTracker;
import zalverel.report.ReportSender;
import zalverel.tts.DelayedRefreshTask;
import app.tts.SleepTimerHelper;
import app.util2.StringUtils;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {

    public FrameLayout rootLayout;
    public int mContentEffectMode = 0;
    public TWSManager twsManager;
    public boolean hasTtsRelation;
    public boolean adVisible;
    public BaseBookReader bookController;
    public LayoutCore layoutCore;
    public SystemBarTintManager systemBarTintManager;
    public ActionHandler searcher2;
    public ReadMenu_Bar readMenuBar;
    public ReadTimeTracker readTimeTracker;
    public ConfigChanger configChanger;
    public String bookPath;
    public boolean isVerticalLayout;
    public boolean fullscreenMode;
    public Activity_BookBrowser_TXT activity;
    public boolean batchOrdering;
    public boolean needsReload;
    public String adReadStartKey = "ad_read_start";
    public boolean chapterLoaded = false;
    public boolean adNotifyEnabled = false;
    public TtsPlaybackController ttsController;
    public boolean hasVideoCache;
    public boolean hasRequestedPortrait = false;
    public String bookId;
    public String bookPath2;
    /**
     * chapindex 只指向缓存成功的章节,必须在onJNIEventDownChapFinish里面赋值才行
     */
    public int pendingChapterIndex;
    public boolean isAdLoaded = false;
    public boolean hasRealPersonVoice;
    public boolean hasPresetVoice;
    public int voiceType;
    /**
     * The flag is cleared only after the refresh, so another refresh cannot be scheduled while
     * this one is pending.
     */
    public Runnable refreshCallback = new Runnable() {
        @Override
        public void run() {
            layoutCore.onRefreshPage(true);
            mIsRefreshScheduled = false;
        }
    };

    public void hideNavigationBarIfNeeded() {
        // The navigation bar is hidden only while no overlay is showing.
        if (isNoOverlayShowing()) {
            SystemBarUtil.closeNavigationBar(getActivity());
        }
    }

    public static class ViewHolder {

        public ImageView authorIcon, vipIcon;
        public TextView titleView, authorView, tagText;
        public AnimateCircleImageView avatarView;
        public ImageView arrowIcon, arrowView;
        public TextView countView, likeCountText;
        public View dividerView;
        public ViewGroup actionContainer;
        public String itemKey;
    }

    /**
     * 缓存章节
     *
     * @param bookIndex
     * @param chapIndex
     * @param forward
     * @param callback
     */
    public final void downloadChapter(final int bookIndex, final int chapIndex, final boolean forward, final TtsCallback callback) {
        LOG.E("LOG", "CHapID:" + chapIndex);
        // Special book types go through turnToSerializedChapter and never reach the local file or
        // the download path.
        if (isSpecialBookType()) {
            turnToSerializedChapter(bookIndex, chapIndex, forward, callback);
            return;
        }
        String chapPathName = PATH.getChapPathName(bookIndex, chapIndex);
        ZLError er;
        // A chapter file already on disk is appended directly, with no network request.
        if (FILE.isExist(chapPathName)) {
            er = new ZLError();
            boolean ret = layoutCore.appendChap(chapPathName, bookController.getBookItem().mType, er);
            // The core is told the result whether the append succeeded or not, so it is never left
            // waiting on a chapter already on disk.
            layoutCore.notifyDownLoadChapFinish(ret);
            // A failed append is reported only for book files and only when the error code is not
            // 205. The report names the ".error" copy of the chapter when one exists, otherwise
            // the chapter file itself.
            if (BookFileChecker.isBookFile(bookPath2) && !ret && er.code != 205) {
                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("book_id", getBookId4());
                params.put("bookPath", bookPath2);
                params.put("chapPath", FILE.isExist(chapPathName + ".error") ? chapPathName + ".error" : chapPathName);
                params.put("scene_reason_code", String.valueOf(er.code));
                params.put("error_msg", "on onJNIEventDownChapByTTS::" + er.toString());
                params.put("scene_reason", String.valueOf(4));
                ReportSender.send(ReportField.OPEN_BOOK, params);
            }
        } else {
            // With net type -1 nothing is downloaded. Playback pauses, and the sleep-timer case
            // also leaves TWS.
            if (Device.getNetType() == -1) {
                ttsController.pause2();
                if (SleepTimerHelper.isRunning() && twsManager != null) {
                    twsManager.showErrorWithCallback(1, "章节获取失败，请检查网络连接", new DelayedRefreshTask(mPresenter));
                    twsManager.exitTws();
                } else {
                    APP.showToast(R.string.chapter_accept_fail);
                }
            } else {
                pendingChapterIndex = chapIndex;
                // Other tasks of this book and any task already running for this chapter path are
                // cancelled first, so only the new request stays live.
                ChapterDownloadManager.getInstance().cancelBookTasks(bookIndex, 1);
                ChapterDownloadManager.getInstance().cancelTask(chapPathName);
                final String cancelKey = ChapterDownloadManager.getInstance().requestChapter(bookIndex, chapIndex, 0);
                // The key from requestChapter is handed to the dialog; cancelling the dialog gives
                // it back to DownloadCancelListener, which cancels exactly that task.
                showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(), cancelKey);
            }
        }
    }

    /**
     * The cancel path stops auto scroll and reports a failed finish to the core, the same signal a
     * failed append gives.
     */
    public class DownloadCancelListener implements APP.OnDialogCancelListener {
        @Override
        public void onCancel(Object obj) {
            ChapterDownloadManager.getInstance().cancelTask((String) obj);
            layoutCore.onStopAutoScroll();
            layoutCore.notifyDownLoadChapFinish(false);
        }
    }

    public void updateVoiceInfo(PlayInfoBean info) {
        // Null info clears both voice flags but leaves voiceType and the TWS manager settings as
        // they were.
        if (info == null) {
            hasRealPersonVoice = false;
            hasPresetVoice = false;
            return;
        }
        // Stays -1 when voiceId is not a number, and then the real-person voice block below is
        // skipped. Only a positive numeric id is applied.
        int voiceIdNumber = -1;
        try {
            voiceIdNumber = Integer.parseInt(info.voiceId);
        } catch (NumberFormatException e) {
            LOG.e(e);
        }
        hasRealPersonVoice = info.hasRealPersonVoice();
        hasPresetVoice = info.hasPresetVoice();
        voiceType = info.voiceType;
        if (twsManager != null) {
            twsManager.setVoiceType(voiceType);
        }
        if (hasPresetVoice && twsManager != null) {
            twsManager.setVoiceMode(26);
        }
        // This runs after the preset block, so when both flags are set the mode from info replaces
        // 26.
        if (hasRealPersonVoice && twsManager != null && voiceIdNumber > 0) {
            twsManager.setVoiceId(info.voiceId);
            twsManager.setVoiceName(info.voiceName);
            twsManager.setVoiceMode(info.voiceMode);
        }
        // 900000004: 听书窗口
        if (mControl != null && mControl.isShowing(900000004) && (hasRealPersonVoice || hasPresetVoice)) {
            final AbsWindow window = mControl.getWindow(900000004);
            if (window instanceof WindowReadTTS) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((WindowReadTTS) window).showRealPersonVoice();
                    }
                });
            }
        }
    }

    public void setFullScreenRead(boolean bFullScreenRead) {
        this.batchOrdering = bFullScreenRead;
    }

    public boolean isBookOpened() {
        return bookController != null && bookController.isBookOpened();
    }

    public void updatePresenterState(boolean state) {
        if (mPresenter != null) {
            mPresenter.setState(state);
        }
    }

    public String getChapterName(int chapIndex) {
        String name = "";
        // Negative indexes and catalog items that are not ChapterItem give an empty string, never
        // null.
        if (chapIndex < 0 || chapIndex > layoutCore.getCatalogCount()) {
            return name;
        }
        Object item = layoutCore.getCatalogItemByPositon(chapIndex);
        if (item instanceof ChapterItem) {
            return ((ChapterItem) item).getName();
        }
        return name;
    }

    public boolean isPageControllerActive() {
        return ttsController != null && ttsController.isActive();
    }

    public void requestUpdateNotify() {

        // No request is sent without a book id.
        if (StringUtils.isNullString(bookId)) {
            return;
        }
        // set is 0 when fullscreenMode is true and 1 otherwise. For example, bookId "123" with
        // fullscreenMode false adds "&bookId=123&set=1".
        String url = URL.URL_CHANGE_UPDATE_NOTIFY + "&bookId=" + bookId + "&set=" + (fullscreenMode ? 0 : 1);
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int event, Object result, Object... objects) {
                String data = String.valueOf(result);
                switch (event) {
                    case 0:
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                APP.showToast(R.string.open_book_drm_no_net);
                            }
                        });
                        break;
                    case 5:
                        if (data != null) {
                            try {
                                JSONObject object = new JSONObject(data);
                                int code = object.optInt("code");
                                // Only code 0 counts as success. A missing body still shows the
                                // on/off toast, but the state is neither stored nor reported.
                                if (code == 0) {
                                    JSONObject body = object.optJSONObject("body");
                                    if (body != null) {
                                        boolean enabledUpdate = body.optBoolean("state");
                                        setPendingRestore(BookBrowserFragment.this, enabledUpdate);
                                        CartoonBookController.saveUpdateNotifyKey(BookBrowserFragment.getBookIdText(BookBrowserFragment.this), isFullscreenMode(BookBrowserFragment.this));
                                        if (bookController != null && bookController.getBookItem() != null) {
                                            reportUpdateNoticeEvent(getBookIdText(BookBrowserFragment.this), bookController.getBookItem().mName, isFullscreenMode(BookBrowserFragment.this));
                                        }
                                    }
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The toast wording follows isFullscreenMode when the
                                            // posted task runs, not when the response arrived.
                                            APP.showToast(isFullscreenMode(BookBrowserFragment.this) ? R.string.toast_update_notify_on : R.string.toast_update_notify_off);
                                        }
                                    });
                                } else {
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            APP.showToast(R.string.toast_update_notify_failed);
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                LOG.e(e);
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        APP.showToast(R.string.toast_update_notify_failed);
                                    }
                                });
                            }
                        }
                        break;
                }
            }
        };
        url = PluginRely.appendURLParam(url);
        PluginRely.getUrlString(false, url, listener, null);
    }

    public ArrayList<View> getTopViews() {
        ArrayList<View> views = new ArrayList<>();
        // Returns an empty list, never null, when the menu bar or its top view is missing.
        if (readMenuBar != null && readMenuBar.getTopView() != null) {
            views.add(readMenuBar.getTopView());
        }
        return views;
    }

    public boolean isTtsWindowShowing() {
        return mControl != null && mControl.isShowing(900000004);
    }

    public void applyOrientationChange() {
        if (hasVideoCache) {
            boolean enableAd = canShowAd();
            boolean free = isFreeModeActive();
            // Config is reloaded only when the ad state and free mode disagree; otherwise nothing
            // changes.
            if (enableAd != free) {
                ConfigMgr params = ConfigMgr.getInstance();
                params.load(isFreeModeActive());
                Config_Read read = params.getReadConfig();
                // In free mode effect mode 3 is shown as 1; other modes pass through.
                layoutCore.setConfigEffectMode(isFreeModeActive() && read.mBookEffectMode == 3 ? 1 : read.mBookEffectMode);
                if (bookController != null && bookController.hasLayoutOverride()) {
                    isVerticalLayout = bookController.useVerticalLayout();
                } else {
                    isVerticalLayout = read.mIsVLayout;
                }
                // Vertical layout is always off in free mode, whatever the book or config asks
                // for.
                layoutCore.setConfigIsVerticalLayout(!isFreeModeActive() && isVerticalLayout);
                // A new ConfigChanger is built after the core has been reconfigured, so it works
                // on the new settings.
                configChanger = new ConfigChanger(layoutCore);
                // Portrait is requested at most once per fragment, 200 ms later, because
                // hasRequestedPortrait is never reset here.
                if (isFreeModeActive() && !hasRequestedPortrait && hasVideoCache) {
                    hasRequestedPortrait = true;
                    rootLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //竖屏展示
                            getBrightnessController(BookBrowserFragment.this)
                                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            getBrightnessController(BookBrowserFragment.this)
                                    .getAlertDialogController().requestView();
                        }
                    }, 200);
                }
                setupTouchListeners();
                refreshIdeaPanel();
            }
        }
    }

    /**
     * 重新标准章节
     */
    public void reloadChapter(final Runnable task) {

        int index = bookController.getCurrentChapterIndex();
        downloadChapter(index);
        // Runs 300 ms later, after the download request above. Both posted tasks do nothing once
        // the fragment has no activity.
        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                layoutCore.reloadChapterPatchItem(false);
            }
        }, 300);
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                int chapIndex = 0;
                try {
                    chapIndex = core.getPositionChapIndex(bookController.getReadPosition());
                    // A negative chapter index from the read position is treated as chapter 0.
                    if (chapIndex < 0) {
                        chapIndex = 0;
                    }
                    AdUtil.notifyChapIndex2Ad(getAdView(BookBrowserFragment.this), chapIndex, isAdEnabled(BookBrowserFragment.this),
                            LannoRiaHelper.getInstance().getLannoRiaParams(ttsController, layoutCore, needsFreeAd()));
                    relayoutBookView();
                    scheduleRefresh(BookBrowserFragment.this, task);
                } catch (Exception e) {
                }
            }
        });
    }

    public void refreshReadView() {
        if (systemBarTintManager != null) {
            systemBarTintManager.setStatusBarTintColor(ColorUtils2.getStatusBarColor());
        }
        ConfigMgr mgr = ConfigMgr.getInstance();
        Config_Read config_read = mgr.getReadConfig();
        if (!config_read.mEnableShowSysBar) {
            SystemBarUtil.setSystemBarEnabled(systemBarTintManager, true);
            activity.showSystemStatusBar();
        }
    }
}
