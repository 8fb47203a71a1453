package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.alibaba.fastjson.JSON;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.batch.ui.SelectionsFragment;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.request.target.ZyImageTargetView;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.plugin.search.ClearInvalidBookListener;
import com.torbedor.iReader.plugin.search.LocalSearchBookInfo;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.voice.entity.ChapterBean;

import audio.fee.ClubFeeHelper;
import audio.fee.DownloadState;
import audio.fee.DownloadTask2;
import zalverel.action.ActionCallback;
import app.listen.AudioPlayManager;
import zalverel.account.LoginHelper;
import app.util2.JsonUtils;
import zalverel.push.PushDispatcher;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
* 插件调用宿主方法的接口类
*/
public class PluginRely
{
    /** 代理闹钟回调 **/
    @VersionCode(640)
    public static ArrayList<ProxyAlarmClockCallback> alarmClockCallbacks = new ArrayList<ProxyAlarmClockCallback>();

    @VersionCode(660)
    public static boolean needDrawStatusBarCover()
    {
        return zalverel.util3.StatusBarUtil.isLegacyMode();
    }

    @VersionCode(640)
    public interface OnOrderListener
    {
        void onSuccess(int bookId, int chapterId);
        void onFail(int bookId, int chapterId);
    }

    @VersionCode(7270000)
    public interface OnJustGetFeeResultListener extends OnOrderListener
    {
        void onNeedShowLogin(int bookId, int chapterId);
        void onNeedShowOrder(int bookId, int chapterId);
        void onCancel(int bookId, int chapterId);
        void onFailed(int bookId, int chapterId, Exception exception);
    }

    @VersionCode(640)
    public static void order(int type, int bookId, int chapterId, boolean isBatch, final OnOrderListener listener)
    {
        // A single chapter is wrapped into a one-element list, so chapterId 12 becomes [12].
        // fromPage is fixed to "detail".
        ArrayList<Integer> chapters = new ArrayList<Integer>();
        chapters.add(chapterId);
        order(type, bookId, "detail", chapters, false, isBatch, listener);
    }

    public static boolean isSupportAbi64()
    {
        // Only an architecture code of exactly 4 yields true. Every other code yields false.
        return PluginUtil.getCpuArchitecture() == 4;
    }

    @VersionCode(750)
    public static boolean isShowingPhoneTimeDialog() {
        return zalverel.phonetime.PhoneTimeDialogHelper.sShowing;
    }

    @VersionCode(730)
    public static boolean isTransparentStatusBarAble(Activity activity) {
        // Activities that are not ActivityBase always report false.
        if (activity instanceof ActivityBase) {
            return ((ActivityBase) activity).isTransparentStatusBarAble();
        }
        return false;
    }

    public static final <T> List<T> jsonToArray(String json, Class<T> clazz) throws JSONCodeException, JSONException {
        return JsonUtils.toList(json, clazz);
    }

    public static final <T> T jsonToObject(String json, Class<T> clazz) throws JSONCodeException, JSONException {
        return JsonUtils.toObject(json, clazz);
    }

    /**
     * The deprecated parsers call fastjson directly. jsonToArray and jsonToObject go through
     * JsonUtils instead.
     */
    @Deprecated
    public static final <T> List<T> parseArray(String json, Class<T> clazz) throws JSONCodeException, JSONException {
        return JSON.parseArray(json, clazz);
    }

    @Deprecated
    public static final <T> T parseObject(String json, Class<T> clazz) throws JSONCodeException, JSONException {
        return JSON.parseObject(json, clazz);
    }

    /**
     * 播放音频文件
     * @param url 播放的文件地址
     * */
    @VersionCode(7300000)
    public static void playAudioLocal(String url, boolean isPlayNow) {
        AudioPlayManager.getInstance().playUrl(url, isPlayNow);
    }

    public static void openWebView2Url(String url, int naviIndex, String rightStr) {
        zalverel.web.WebLauncher.openUrl(appendURLParam(url), rightStr);
    }

    public static void openWebView2UrlInNewWeb(String url, int naviIndex, String rightStr) {
        // The URL parameters are appended before the value is captured for the UI-thread runnable.
        url = appendURLParam(url);
        final String finalUrl = url;
        final String right = rightStr;
        Activity activity = APP.getCurrActivity();
        // With no current activity the call does nothing.
        if (activity == null) {
            return;
        }
        final Activity activity1 =activity;
        // The launch is posted to the UI thread, so callers may invoke this from any thread.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                APP.clearBookStatus();
                Intent intent = new Intent(activity1, ActivityWeb.class);
                intent.putExtra("url", finalUrl);
                intent.putExtra("naviIndex", naviIndex);
                intent.putExtra("rightStr", right);
                // The result arrives in the current activity under request code 4099.
                activity1.startActivityForResult(intent, 4099);
                Util.overridePendingTransition(activity1, R.anim.push_left_in, R.anim.push_left_out);
            }
        });
    }

    public static void openLocalBook(LocalSearchBookInfo localBook, ClearInvalidBookListener listener) {
        if (localBook == null) {
            return;
        }

        // An empty path means the book is looked up again by id. If that lookup returns null,
        // nothing is opened.
        if (TextUtils.isEmpty(localBook.mBookPath)) {
            localBook = getLocalBook(localBook.mBookId, "");
            if (localBook == null) {
                return;
            }
        }

        // A true result means the shelf helper has taken the book, and the method stops here. For
        // positive ids the path on the info object is also cleared.
        if (zalverel.openbook.OpenBookUtil.addBookToShelf(APP.getCurrActivity(),
                localBook.mBookId, localBook.mBookPath, localBook.mType)) {
            if (localBook.mBookId > 0) {
                localBook.mBookPath = null;
            }
            return;
        }

        Class<?> M = null;
        if (FileItem.isCHM(localBook.mType) || FileItem.isHTML(localBook.mType)) {
            M = Activity_BookBrowser_HTML.class;
        } else if (FileItem.isPDF(localBook.mType)) {
            final LocalSearchBookInfo bookInfo = localBook;

            // PDFs need the pluginwebdiff_pdf plugin. Without it the user is prompted to install
            // it and nothing is opened.
            if (!PluginManager.isInstall("pluginwebdiff_pdf")) {
                zalverel.menu.MenuHelper.getInstance().promptPluginInstall(APP.getCurrActivity());
                return;
            }
            // With a PDF update pending, this method only shows the dialog and returns; any
            // opening of the book then happens in the dialog callback.
            if (zalverel.slide.SlideManager.getInstance().isPdfUpdate()) {
                String s = APP.getString(R.string.tip_confirm_update_pdf);
                APP.showDialog(APP.getString(R.string.update_tip), s, R.array.alert_btn_d, new IDefaultFooterListener() {
                    @SuppressWarnings("rawtypes")
					@Override
                    public void onEvent(int which, Object data) {
                        // A button value of 1 closes the dialog without opening anything. 11
                        // starts the plugin PDF flow. Any other value loads the newest diff plugin
                        // and opens the book through it.
                        if (which == 1) {
                            return;
                        }
                        if (which == 11)
                        {
                            Plugin.startPluginPDF(APP.getCurrActivity());
                        } else {
                            try {
                                PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
                                // The activity class is looked up by name through the application
                                // class loader after the diff plugin is loaded. Any failure is
                                // only logged, so the book stays unopened.
                                Class M = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
                                zalverel.menu.MenuHelper.getInstance().openBook(APP.getCurrActivity(), bookInfo.mType, bookInfo.mBookPath, M);
                            } catch (Throwable e) {
                                LOG.E("log", e.getMessage());
                            }
                        }
                    }
                }, null);
                return;
            } else {
                try {
                    PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
                    // If the plugin load or the class lookup throws, the error is logged and the
                    // method returns before opening anything.
                    M = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
                } catch (Throwable e) {
                    LOG.E("log", e.getMessage());
                    return;
                }
            }
        } else if (FileItem.isOffice(localBook.mType)) {
            // Office files are handled entirely in this branch. The method returns whether or not
            // the plugin is installed.
            if (!PluginFactory.createPlugin("plugin_office").isInstall(0.0, false)) {
                zalverel.bookshelf.DeepLinkRouter.promptOfficePlugin();
            } else {
                app.docopen.DocOpenHelper.openBook(localBook.mBookPath, 4);
            }
            return;
        } else {
            // Any type that is not CHM, HTML, PDF or Office opens in the TXT reader.
            M = Activity_BookBrowser_TXT.class;
        }
        if (APP.getCurrActivity() != null) {
            try {
                // The soft keyboard is hidden before opening the book. Exceptions are logged and
                // swallowed so that opening still goes ahead.
                InputMethodManager imm = (InputMethodManager) APP.getCurrActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(APP.getCurrActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            } catch (Exception e) {
                LOG.E("log", e.getMessage());
            }
        }
        // M is never null here, because every branch that leaves it unset has already returned.
        zalverel.menu.MenuHelper.getInstance().openBook(APP.getCurrActivity(), localBook.mType, localBook.mBookPath, M);
    }

    public static void openHardwareAccelerated(View view) {
        Util.OpenHardwareAccelerated(view);
    }

    public static void onBackPress(BaseFragment fragment) {
        if (fragment != null) {
            // A null fragment is ignored.
            fragment.finish();
        }
    }

    /**
     * 跳转至搜索插件
     */
    @VersionCode(650)
    public static void launchSearchPlugin(Context context) {
        PluginFactory.launchSearchPlugin(context, 6);
    }

    @VersionCode(710)
    public static void launchVoiceDownloadPage(BaseFragment fragment, int bookId) {
        // A null fragment is ignored. Otherwise the selections page opens on the fragment's cover
        // manager with the book id.
        if (fragment == null) {
            return;
        }
        SelectionsFragment selectionsFragment = new SelectionsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("id", bookId);
        bundle.putString("title", "测试");
        bundle.putBoolean("hasCompleted", false);
        fragment.getCoverFragmentManager().startFragment(selectionsFragment, bundle);
    }

    @VersionCode(730)
    public static void overridePendingTransition() {
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    @VersionCode(7410100)
    public static void jumpToReadSetting(Activity activity) {
        // A null activity is ignored.
        if (activity == null) {
            return;
        }
        zalverel.settings.SettingNavigator.openReaderSetting(activity, "default");
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }
    /**
     * 听书的暂停逻辑
     * */
    @VersionCode(640)
    public static void pause() {
        IreaderApplication ireader = IreaderApplication.getInstance();
        // Pausing is sent as a service intent action. The intent goes to the running VoiceService,
        // or starts the service if it is not running.
        Intent intent = new Intent(ireader, VoiceService.class);
        intent.setAction("com.torbedor.ireader.voice.pause");
        ireader.startService(intent);
    }

    public static void login(Activity activity) {
        LoginHelper.startLoginNoCallback(activity);
    }

    @VersionCode(770)
    public static void jumpToMainPage(Activity activity, int navPosition) {
        // A navPosition outside 0 to tabCount - 1 is ignored silently, with no activity started.
        if (navPosition >= 0 && navPosition < MainTabConfig.tabCount) {
            Intent intent = new Intent(activity, ActivityBookShelf.class);
            intent.putExtra("navPosition", navPosition);
            activity.startActivity(intent);
        }
    }

    @VersionCode(7260000)
    public static void jumpToMine(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, ActivityBookShelf.class);
        // A caller-supplied bundle is modified: its navPosition is set to 4, overwriting any
        // earlier value, before it is copied into the intent.
        if (bundle != null) {
            bundle.putInt("navPosition", 4);
            intent.putExtras(bundle);
        } else {
            intent.putExtra("navPosition", 4);
        }
        activity.startActivity(intent);
    }

    @VersionCode(7260000)
    public static void jumpToVipChannel(Activity activity, String vipChannelTabKey) {
        Intent intent = new Intent(activity, ActivityBookShelf.class);
        // The VIP channel always opens at nav position 2, with the tab key passed through
        // unchanged.
        intent.putExtra("navPosition", 2);
        intent.putExtra("vipChannelTabKey", vipChannelTabKey);
        activity.startActivity(intent);
    }

    @VersionCode(7120000)
    public static void jumpToBookStore(Activity activity, String navBookStoreTabKey) {
        Intent intent = new Intent(activity, ActivityBookShelf.class);
        // The book store always opens at nav position 1, with the tab key passed through
        // unchanged.
        intent.putExtra("navPosition", 1);
        intent.putExtra("navBookStoreTabKey", navBookStoreTabKey);
        activity.startActivity(intent);
    }

    /**
     * 是否处于静默时段
     * **/
    @VersionCode(730)
    public static boolean isSilentTime()
    {
        return PushDispatcher.isSilent();
    }

    /**
     * 页面退出覆盖动画
     * **/
    public static void overridePendingTransitionWithAnim(Activity activity) {
        Util.overridePendingTransition(activity, R.anim.left_out_none, R.anim.push_right_out);
    }

    /**
     * 页面切换不使用动画
     * **/
    public static void overridePendingTransitionNoAnim(Activity activity)
    {
        Util.overridePendingTransition(activity, 0, 0);
    }

    /**
     * 获取代理回调
     * **/
    public static ArrayList getProxyAlarmClockCallbacks() {
        // This returns the shared static list itself, so changes made by the caller affect
        // alarmClockCallbacks.
        return alarmClockCallbacks;
    }

    @VersionCode(650)
    public static void oldEvent(String label, HashMap<String, String> params, boolean noCache)
    {
        BEvent.event(label, params, noCache);
    }

    @Deprecated
    @VersionCode(640)
    public static void netEvent(String label, ArrayMap<String, Object> params) {
        BEvent.eventObject(label, params);
    }

    public static void jumpIdea(ArrayMap<String, String> arrayMap) {
        // mUnique is copied even when absent, in which case it is null. Other keys that are absent
        // leave the NoteBook defaults. Numeric values that do not parse throw
        // NumberFormatException, and mEdit is true only for the text "true" in any case.
        NoteBook note = new NoteBook();
        note.mUnique = arrayMap.get("mUnique");
        if (arrayMap.get("mBookName") != null) {
            note.mBookName = arrayMap.get("mBookName");
        }

        if (arrayMap.get("mNotenums") != null) {
            note.mNotenums = Integer.parseInt(arrayMap.get("mNotenums"));
        }

        if (arrayMap.get("mMarknums") != null) {
            note.mMarknums = Integer.parseInt(arrayMap.get("mMarknums"));
        }

        if (arrayMap.get("mScaleNotenums") != null) {
            note.mScaleNotenums = Integer.parseInt(arrayMap.get("mScaleNotenums"));
        }

        if (arrayMap.get("mTotalNoteNum") != null) {
            note.mTotalNoteNum = Integer.parseInt(arrayMap.get("mTotalNoteNum"));
        }

        if (arrayMap.get("mLastUpdateTime") != null) {
            note.mLastUpdateTime = Long.parseLong(arrayMap.get("mLastUpdateTime"));
        }

        if (arrayMap.get("mBookType") != null) {
            note.mBookType = Integer.parseInt(arrayMap.get("mBookType"));
        }

        if (arrayMap.get("mReadpostion") != null) {
            note.mReadpostion = arrayMap.get("mReadpostion");
        }

        if (arrayMap.get("mReadpercent") != null) {
            note.mReadpercent = Float.parseFloat(arrayMap.get("mReadpercent"));
        }

        if (arrayMap.get("mEdit") != null) {
            note.mEdit = Boolean.parseBoolean(arrayMap.get("mEdit"));
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("NoteBook", note);
        // The note list page is started with request code 5.
        startActivityOrFragmentForResult(APP.getCurrActivity(), zalverel.route.FragmentRoute.buildUrl("BookNoteListFragment"), bundle,
                5, false);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     *  加载图片
     */
    @VersionCode(79000)
    public static void loadImage(ZyImageTargetView target, String url, int modelImgType, int defaultResourceId, Bitmap.Config bitmapConfig) {
        // A null target is ignored, and no load is started.
        if (target == null) {
            return;
        }
        ZyImageLoader.getInstance().get(target, url, modelImgType,defaultResourceId,bitmapConfig);
    }

    @VersionCode(710)
    public interface OnLoadBookInfoListener
    {
        void onFinish(int type, int bookId, String bookName);
        void onError(Exception exception);
    }

    @VersionCode(710)
    public interface OnChapterLoadListener
    {
        void onFinish(int bookId, int pageCount, String sortName, List list);
        void onError(Exception exception);
    }

    public interface JustGetFeeResultCallback extends ActionCallback<DownloadState>
    {
        void onNeedShowLogin(String msg);
        void onNeedShowOrder(String msg);
    }

    /**
     * 加载书籍信息
     */
    @VersionCode(710)
    public static void loadBookInfo(final int type, final int bookId, final int requestId, final OnLoadBookInfoListener listener)
    {
        zalverel.chapter.AlbumRepository.loadBookInfo(type, bookId, requestId, listener);
    }

    /**
     * 目录加载
     */
    @VersionCode(710)
    public static void loadChapterList(int contentType, int bookId, int startSortId, int pageCount, OnChapterLoadListener listener, int addType) {
        // Only content types 26 and 27 are loaded. For any other type the call returns without
        // ever calling the listener.
        if (contentType != 26 && contentType != 27) {
            return;
        }
        zalverel.chapter.AlbumRepository.loadChapterList(contentType, bookId, startSortId, pageCount, listener, addType);
    }

    /**
     * 听书播放服务
     */
    @VersionCode(710)
    public static void play(final int bookId, final String bookName, final int chapterId, final String chapterName, final int originPosition)
    {
        // While isRapidRepeat reports true, the play request is dropped without notice.
        if (isRapidRepeat()) {
            return;
        }

        ChapterBean task = new ChapterBean();
        task.mBookId = bookId;
        task.mBookName = bookName;
        task.mChapterId = chapterId;
        task.mChapterName = chapterName;
        task.mType = originPosition;
        task.percent = -1.0f;

        IreaderApplication ireader = IreaderApplication.getInstance();
        // The chapter travels to VoiceService inside the intent with showDialog set to false.
        Intent intent = new Intent(ireader, VoiceService.class);
        intent.putExtra("task", task);
        intent.putExtra("showDialog", false);
        intent.setAction("com.torbedor.ireader.voice.play");
        ireader.startService(intent);
    }

    public static boolean needFirstEditionPingBi()
    {
        return Util.needFirstEditionPingBi();
    }

    /**
     * 获取平台的key值
     */
    @VersionCode(750)
    public static String platformKey(String platform)
    {
        return zalverel.auth.AuthManager.getAppId(APP.getAppContext(), platform);
    }

    @VersionCode(640)
    public static void pauseBookClub() {
        ClubFeeHelper.getInstance().disableOrderCheck();
    }

    /**
     * 通知滑动状态变化
     */
    @VersionCode(730)
    public static void onScrollStateChanged(View view, int scrollState) {
        // A scroll state of 0 sends 920011. Every other state sends 920012.
        if (scrollState == 0) {
            APP.sendEmptyMessage(920011);
        } else {
            APP.sendEmptyMessage(920012);
        }
    }

    @VersionCode(7270000)
    public static void justGetFeeResult(Bundle bundle, final OnOrderListener listener) {
        // A null bundle returns without notifying the listener.
        if (bundle == null) {
            return;
        }

        // Missing bundle keys take the Bundle defaults: 0 for ints, false for isBatch, and null
        // for chapterIds and fromPage.
        final DownloadTask2 task = new DownloadTask2(bundle.getInt("type"),bundle.getBoolean("isBatch"),bundle.getInt("bookId"),bundle.getIntegerArrayList("chapterIds"),bundle.getString("fromPage"),bundle.getInt("action"),null);
        task.retryCount = -1;
        int nextChapterId = bundle.getInt("nextChapterId");
        // Every callback, success included, is forwarded only when the listener implements
        // OnJustGetFeeResultListener. A plain OnOrderListener gets nothing through this callback.
        // Results carry the task's book id and first chapter id.
        task.callback = new JustGetFeeResultCallback() {
            @Override
            public void onNeedShowLogin(String info) {
                if (listener instanceof OnJustGetFeeResultListener) {
                    ((OnJustGetFeeResultListener)listener).onNeedShowLogin(task.bookId, task.getFirstChapterId());
                }

            }

            @Override
            public void onNeedShowOrder(String info) {
                if (listener instanceof OnJustGetFeeResultListener) {
                    ((OnJustGetFeeResultListener)listener).onNeedShowOrder(task.bookId, task.getFirstChapterId());
                }
            }

            @Override
            public void onActionCancel(DownloadState state) {
                if (listener instanceof OnJustGetFeeResultListener) {
                    ((OnJustGetFeeResultListener)listener).onCancel(task.bookId, task.getFirstChapterId());
                }
            }

            @Override
            public void onActionFailed(DownloadState state) {
                if (listener instanceof OnJustGetFeeResultListener) {
                    ((OnJustGetFeeResultListener)listener).onFailed(task.bookId, task.getFirstChapterId(), state.error);
                }
            }

            @Override
            public void onActionSuccess(DownloadState downloadState) {
                if (listener instanceof OnJustGetFeeResultListener) {
                    listener.onSuccess(task.bookId, task.getFirstChapterId());
                }
            }
        };
        order(task,nextChapterId,listener);
    }

    @VersionCode(7320000)
    public static void liveWatchEvent(Map<String, String> params, boolean flag, EventConfig config) {
        BEvent.liveWatchEvent(params,flag,config);
    }

    @VersionCode(7320000)
    public static void liveFeedEvent(Map<String, String> params, boolean flag, EventConfig config) {
        BEvent.liveFeedEvent(params,flag,config);
    }
}
