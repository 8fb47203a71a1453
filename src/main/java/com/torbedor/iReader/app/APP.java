package com.torbedor.iReader.app;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Toast;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.extension.dialog.ListenerDialogEvent;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.Add2BookListDialogHelper;
import com.torbedor.net.ConnectivityChangeReceiver;
import com.torbedor.net.HttpChannel;

import app.booklist.BooklistInfo;
import app.booklist.ResultCallback;
import app.booklist2.BookListManager;
import app.booklist2.PagedResult;
import app.monitor.MonitorLogWriter;
import zalverel.booklist.AddToBookListCallback;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.sdk.SdkInitializer;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide helper: the current activity and its handler, toasts, dialogs and progress dialogs,
 * resources and the state flags that the screens share.
 */
public final class APP {

    public static final String TAG = "APP";

    /** Message sent to the current handler to open a book (see IreaderApplication.BookOpenHandler). */
    public static final int MSG_OPEN_BOOK = 110;

    // ---- listeners of the progress dialog: each gets onCancel with the param given on show ----

    public interface ProgressDialogListener {
        void onCancel(Object param);
    }

    public interface OnProgressCancelListener extends ProgressDialogListener {
    }

    public interface OnDialogCancelListener extends ProgressDialogListener {
    }

    public interface OnCancelListener extends ProgressDialogListener {
    }

    public interface ProgressCancelListener extends ProgressDialogListener {
    }

    public interface ProgressDialogCallback extends ProgressDialogListener {
    }

    public interface OnCancelCallback extends ProgressDialogListener {
    }

    public interface CancelCallback extends ProgressDialogListener {
    }

    public interface Callback extends ProgressDialogListener {
    }

    public interface AlertDialogInterface extends ProgressDialogListener {
    }

    public interface OnDialogEventListener extends ProgressDialogListener {
    }

    public interface DialogListener extends ProgressDialogListener {
    }

    public interface DialogCancelListener extends ProgressDialogListener {
    }

    public interface ProgressDialogCancelListener extends ProgressDialogListener {
    }

    // ---- shared state ----

    public static volatile boolean mCalledOnCreate = false;
    public static boolean appIsLock = false;
    public static boolean isWeixinOpen = false;
    public static boolean is2Web = false;
    public static boolean isInMultiWindowMode = false;
    public static boolean isInMultiWindowBottom = false;
    public static boolean isScreenPortrait = true;
    public static boolean sIsFontground = false;
    public static boolean isFirstLaunchAfterInstall = false;
    public static boolean isFirstStart = false;
    public static boolean isLoadTTS = false;
    public static boolean isTTSReInstall = false;
    public static boolean isNeedKillProcess = false;
    public static boolean isStartBookShelf = false;
    public static boolean isSelectBookActivityTop = false;
    public static boolean mIsSeeVideo = false;
    public static boolean mIsWifiPlay = false;
    public static boolean mIsNorrevoStartAppPushSuccess = false;
    public static boolean mNeedRefreshReadTime = false;
    public static boolean mWarmNeedLanuch = false;
    public static boolean closeCircleConfig = false;
    public static long mBackGroundTime = 0;
    public static long mFrontGroundTime = 0;
    public static Handler mBookShelfHandler;
    public static BroadcastReceiver receiver;
    public static BroadcastReceiver screenFitlerReceiver;
    public static Activity welcomeActivity;
    public static ArrayList<String> mSearchKeys;

    public static Application mApplication;
    public static Activity mCurrActivity;
    public static Handler mCurrHandler;
    public static Handler mMainHandler;
    public static boolean mInited = false;
    public static boolean mSwitchUser = false;
    public static boolean mEnableScrollToLeft = true;
    public static boolean mEnableScrollToRight = true;
    public static String mCurrBookPath;
    public static int mCurrBookStatus = 0;
    public static Object mReDownloadBookItem;
    public static MonitorLogWriter mMonitorLogWriter;
    public static ConnectivityChangeReceiver mConnectivityReceiver;
    public static WebView mTimerWebView;

    private APP() {
    }

    // ---- application ----

    public static void onApplicationAttachBaseContext(Application app) {
        mApplication = app;
        // The base resources are the ones the application hands out until a plugin swaps them.
        if (app instanceof IreaderApplication) {
            IreaderApplication ireader = (IreaderApplication) app;
            Resources res = ireader.getBaseContext().getResources();
            ireader.mOrgResources = res;
            if (IreaderApplication.getNowResources() == null) {
                IreaderApplication.setNowResources(res);
            }
        }
    }

    public static void onApplicationCreated(Application app) {
        mApplication = app;
        mMainHandler = new Handler(Looper.getMainLooper());
        // EnvConfig.initEnv has set the bases by now, so the endpoints are built on them.
        URL.initUrls();
        isScreenPortrait = app.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        mInited = true;
    }

    public static boolean isInited() {
        return mInited;
    }

    public static Context getAppContext() {
        IreaderApplication app = IreaderApplication.getInstance();
        if (app != null) {
            Context context = app.getAppContext();
            return context != null ? context : app;
        }
        return mApplication;
    }

    public static Resources getResources() {
        IreaderApplication app = IreaderApplication.getInstance();
        if (app != null) {
            return app.getResources();
        }
        return mApplication.getResources();
    }

    public static String getString(int resId) {
        return getResources().getString(resId);
    }

    /**
     * Resolves a "@string/name" reference to the string of that name; anything else, or a name
     * with no string, gives def.
     */
    public static String getString(String ref, String def) {
        if (ref == null || !ref.startsWith("@string/")) {
            return def;
        }
        int id = getResources().getIdentifier(ref.substring("@string/".length()), "string", getPackageName());
        if (id == 0) {
            return def;
        }
        return getResources().getString(id);
    }

    public static String getPackageName() {
        return getAppContext().getPackageName();
    }

    public static int getPreferenceMode() {
        return Context.MODE_PRIVATE;
    }

    public static LayoutInflater getLayoutInflater(Context context) {
        return LayoutInflater.from(context != null ? context : getAppContext());
    }

    public static void getMetrics(DisplayMetrics metrics) {
        metrics.setTo(getResources().getDisplayMetrics());
    }

    public static boolean isMainProcess() {
        return getPackageName().equals(getProcessName());
    }

    public static String getProcessName() {
        if (IreaderApplication.mProcessName == null) {
            IreaderApplication.mProcessName = IreaderApplication.getCurProcessName(getAppContext());
        }
        return IreaderApplication.mProcessName;
    }

    // ---- current activity and handler ----

    public static Activity getCurrActivity() {
        return mCurrActivity;
    }

    /** The activity in front; its handler takes the messages until a page sets its own. */
    public static void setCurrActivity(Activity activity) {
        mCurrActivity = activity;
        mCurrHandler = null;
    }

    /** A fragment's message helper takes the messages while it is resumed. */
    public static void setCurrHandler(Handler handler) {
        mCurrHandler = handler;
    }

    public static Handler getMainHandler() {
        if (mMainHandler == null) {
            mMainHandler = new Handler(Looper.getMainLooper());
        }
        return mMainHandler;
    }

    /**
     * The handler of the page or screen in front; without one, the application's handler, which
     * opens books, and then the main looper.
     */
    public static Handler getCurrHandler() {
        if (mCurrHandler != null) {
            return mCurrHandler;
        }
        if (mCurrActivity instanceof ActivityBase && ((ActivityBase) mCurrActivity).getHandler() != null) {
            return ((ActivityBase) mCurrActivity).getHandler();
        }
        IreaderApplication app = IreaderApplication.getInstance();
        if (app != null && app.getHandler() != null) {
            return app.getHandler();
        }
        return getMainHandler();
    }

    public static void sendMessage(Message msg) {
        getCurrHandler().sendMessage(msg);
    }

    public static void sendMessage(int what, Object obj) {
        Handler handler = getCurrHandler();
        handler.sendMessage(handler.obtainMessage(what, obj));
    }

    public static void sendMessage(int what, int arg1, int arg2) {
        Handler handler = getCurrHandler();
        handler.sendMessage(handler.obtainMessage(what, arg1, arg2));
    }

    public static void sendMessage(int what, Object obj, Bundle data) {
        Handler handler = getCurrHandler();
        Message msg = handler.obtainMessage(what, obj);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    public static void sendEmptyMessage(int what) {
        getCurrHandler().sendEmptyMessage(what);
    }

    public static void sendEmptyMessage(int what, long delayMillis) {
        getCurrHandler().sendEmptyMessageDelayed(what, delayMillis);
    }

    public static void removeMessage(int what) {
        getCurrHandler().removeMessages(what);
    }

    private static void runOnUi(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            getMainHandler().post(r);
        }
    }

    // ---- activities and services ----

    public static void startActivity(Intent intent) {
        Activity activity = mCurrActivity;
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getAppContext().startActivity(intent);
        }
    }

    public static void startActivityForResult(Intent intent, int requestCode) {
        Activity activity = mCurrActivity;
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            startActivity(intent);
        }
    }

    public static boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return getAppContext().bindService(service, conn, flags);
    }

    public static void unbindService(ServiceConnection conn) {
        getAppContext().unbindService(conn);
    }

    /**
     * Returns false when no app on the device can open the address.
     */
    public static boolean openURLByBrowser(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            LOG.E(TAG, "no browser for " + url);
            return false;
        }
    }

    // ---- toasts ----

    public static void showToast(String msg) {
        showToast((CharSequence) msg);
    }

    public static void showToast(final CharSequence msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        runOnUi(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getAppContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(int resId) {
        showToast(getString(resId));
    }

    // ---- progress dialog of the current activity ----

    public static void showProgressDialog(String msg) {
        showProgressDialog(msg, null, null);
    }

    public static void showProgressDialog(String msg, ProgressDialogListener listener) {
        showProgressDialog(msg, listener, null);
    }

    public static void showProgressDialog(final String msg, final ProgressDialogListener listener, final Object param) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (mCurrActivity instanceof ActivityBase && !mCurrActivity.isFinishing()) {
                    ((ActivityBase) mCurrActivity).showProgressDialog(msg, listener, param);
                }
            }
        });
    }

    public static void hideProgressDialog() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (mCurrActivity instanceof ActivityBase) {
                    ((ActivityBase) mCurrActivity).hideProgressDialog();
                }
            }
        });
    }

    /** Cancels the dialog, so its listener gets onCancel. */
    public static void cancelProgressDialog() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (mCurrActivity instanceof ActivityBase) {
                    ((ActivityBase) mCurrActivity).cancelProgressDialog();
                }
            }
        });
    }

    /** Drops the cancel listener of the current progress dialog. */
    public static void removeOnDialogEventListener() {
        if (mCurrActivity instanceof ActivityBase) {
            ((ActivityBase) mCurrActivity).setDialogListener(null);
        }
    }

    // ---- alert dialogs of the current activity ----

    private static AlertDialogController getDialogController() {
        if (mCurrActivity instanceof ActivityBase && !mCurrActivity.isFinishing()) {
            return ((ActivityBase) mCurrActivity).getAlertDialogController();
        }
        return null;
    }

    /**
     * Shows message and title with the buttons of btnArrayRes; listener gets each button's event
     * with data.
     */
    public static void showDialog(final String title, final String msg, final int btnArrayRes,
                                  final IDefaultFooterListener listener, final Object data) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                AlertDialogController controller = getDialogController();
                if (controller == null) {
                    return;
                }
                controller.setListenerResult(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object obj) {
                        if (listener != null) {
                            listener.onEvent(which, data);
                        }
                    }
                });
                controller.showDialog(mCurrActivity, msg, title, btnArrayRes);
            }
        });
    }

    /**
     * The older listener form: which 1 with arg0 TRUE for the confirm button and FALSE for the
     * others, arg1 the data, arg2 the event code.
     */
    public static void showDialog(String title, String msg, int btnArrayRes,
                                  final ListenerDialogEvent listener, final Object data) {
        showDialog(title, msg, btnArrayRes, new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object obj) {
                if (listener != null) {
                    listener.onEvent(1, Boolean.valueOf(which == AlertDialogController.EVENT_RIGHT), obj, which);
                }
            }
        }, data);
    }

    public static void showDialog(String title, String msg, IDefaultFooterListener listener, Object data) {
        showDialog(title, msg, R.array.alert_btn_d, listener, data);
    }

    public static void showDialog(String msg, int btnArrayRes, IDefaultFooterListener listener, Object data) {
        showDialog("", msg, btnArrayRes, listener, data);
    }

    public static void showDialog(String msg, IDefaultFooterListener listener, Object data) {
        showDialog("", msg, R.array.alert_btn_d, listener, data);
    }

    /**
     * Like showDialog; cancelable false keeps the dialog up on back and on touches outside.
     */
    public static void showDialog_custom(final String title, final String msg, final int btnArrayRes,
                                         final IDefaultFooterListener listener, final boolean cancelable, final Object data) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                AlertDialogController controller = getDialogController();
                if (controller == null) {
                    return;
                }
                controller.setListenerResult(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object obj) {
                        if (listener != null) {
                            listener.onEvent(which, data);
                        }
                    }
                });
                controller.showDialog(mCurrActivity, DefaultView.getDefaultContent(msg, null), title, btnArrayRes,
                        cancelable, cancelable);
            }
        });
    }

    /** A dialog with the one "I know" button. */
    public static void showDialog_OK(String title, String msg, IDefaultFooterListener listener, Object data) {
        showDialog(title, msg, R.array.open_notebook_error_i_know, listener, data);
    }

    /**
     * Shows the dialog on the given activity rather than the current one.
     */
    public static void showDialogCompat(final Activity activity, final String title, final String msg, final int btnArrayRes,
                                        final IDefaultFooterListener listener, final Object data) {
        if (!(activity instanceof ActivityBase)) {
            showDialog(title, msg, btnArrayRes, listener, data);
            return;
        }
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                AlertDialogController controller = ((ActivityBase) activity).getAlertDialogController();
                controller.setListenerResult(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object obj) {
                        if (listener != null) {
                            listener.onEvent(which, data);
                        }
                    }
                });
                controller.showDialog(activity, msg, title, btnArrayRes);
            }
        });
    }

    public static void showDialogCompat(Activity activity, String title, String msg, int btnArrayRes,
                                        IDefaultFooterListener listener) {
        showDialogCompat(activity, title, msg, btnArrayRes, listener, null);
    }

    // ---- book lists ----

    /**
     * Loads the user's first page of book lists and then shows the dialog that adds the books to
     * one of them.
     */
    public static void showAdd2BookListDialog(final String[] bookIds, final ResultCallback callback) {
        showAdd2BookListDialog(mCurrActivity, false, bookIds, callback);
    }

    public static void showAdd2BookListDialog(Context context, boolean showTips, String id, String[] ids,
                                              final AddToBookListCallback callback) {
        String[] bookIds = ids != null && ids.length > 0 ? ids : new String[]{id};
        showAdd2BookListDialog(context, showTips, bookIds, new ResultCallback() {
            @Override
            public void onSuccess(int resultCode) {
                if (callback != null) {
                    callback.onSuccess(resultCode);
                }
            }

            @Override
            public void onError() {
                if (callback != null) {
                    callback.onError();
                }
            }
        });
    }

    private static void showAdd2BookListDialog(final Context context, final boolean showTips, final String[] bookIds,
                                               final ResultCallback callback) {
        if (context == null) {
            return;
        }
        showProgressDialog(getString(R.string.tip_loading));
        BookListManager.getInstance().fetchMyBookList(3, 1, 10, "", new BookListManager.FetchBookListCallback() {
            @Override
            public void onFetchMyBookListError(int code, String msg) {
                hideProgressDialog();
                showToast(TextUtils.isEmpty(msg) ? getString(R.string.tip_net_error) : msg);
                if (callback != null) {
                    callback.onError();
                }
            }

            @Override
            public void onFetchMyBookListSuccess(final PagedResult<BooklistInfo[]> result) {
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        BooklistInfo[] lists = result != null ? result.data : null;
                        boolean hasMore = result != null && 1 + 10 <= result.total;
                        new Add2BookListDialogHelper(context, showTips, lists, bookIds, hasMore, callback);
                    }
                });
            }
        });
    }

    // ---- book opening ----

    /**
     * Records the book that is being opened (status 3) or downloaded to be opened (status 2),
     * until clearBookStatus.
     */
    public static synchronized void setCurrBook(String bookPath, int status) {
        mCurrBookPath = bookPath;
        mCurrBookStatus = status;
    }

    public static synchronized void clearBookStatus() {
        mCurrBookPath = null;
        mCurrBookStatus = 0;
    }

    /** False while the same book is already on its way to the reader. */
    public static synchronized boolean canBookOpen(String bookPath) {
        return mCurrBookStatus == 0 || bookPath == null || !bookPath.equals(mCurrBookPath);
    }

    public static synchronized boolean canBookAppend(String bookPath) {
        return canBookOpen(bookPath);
    }

    /** Keeps the book whose file failed to open, so it can be downloaded again. */
    public static void setReDownloadBookItem(Object bookItem) {
        mReDownloadBookItem = bookItem;
    }

    // ---- paging gestures ----

    public static void setEnableScrollToLeft(boolean enable) {
        mEnableScrollToLeft = enable;
    }

    public static boolean getEnableScrollToLeft() {
        return mEnableScrollToLeft;
    }

    public static void setEnableScrollToRight(boolean enable) {
        mEnableScrollToRight = enable;
    }

    public static boolean getEnableScrollToRigh() {
        return mEnableScrollToRight;
    }

    /**
     * Image loading into the list pauses while it flings; listener, when given, gets the scroll
     * events as well.
     */
    public static void setPauseOnScrollListener(AbsListView listView, final AbsListView.OnScrollListener listener) {
        if (listView == null) {
            return;
        }
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_FLING) {
                    com.bumptech.glide.Glide.with(view.getContext()).pauseRequests();
                } else {
                    com.bumptech.glide.Glide.with(view.getContext()).resumeRequests();
                }
                if (listener != null) {
                    listener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (listener != null) {
                    listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    public static void setPauseOnScrollListener(AbsListView listView) {
        setPauseOnScrollListener(listView, null);
    }

    // ---- user switching ----

    public static void setSwitchUser(boolean switchUser) {
        mSwitchUser = switchUser;
    }

    public static boolean isSwitchUser() {
        return mSwitchUser;
    }

    // ---- start-up ----

    public static void initBEvent() {
        BEvent.init(getAppContext());
    }

    /**
     * WebView may not be touched from two processes with one data directory on P and later: other
     * processes get their own suffix.
     */
    public static void initWebViewThread() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName();
            if (processName != null && !getPackageName().equals(processName)) {
                try {
                    WebView.setDataDirectorySuffix(processName.replace(':', '_'));
                } catch (Exception e) {
                    LOG.E(TAG, "setDataDirectorySuffix: " + e);
                }
            }
        }
    }

    /** Installs the plugins that ship in the assets. */
    public static void initPlugin() {
        PluginManager.installAssetPluginOnThread();
    }

    /** Start-up work that needs no screen, run on the welcome screen's thread. */
    public static void initAPPOnWelcome() {
        Device.init();
        DeviceInfor.setURL(getAppContext());
        isFirstStart = !SPHelperTemp.getInstance().getBoolean("app_has_started", false);
        if (isFirstStart) {
            SPHelperTemp.getInstance().setBoolean("app_has_started", true);
        }
    }

    /** Start-up work that may run late, on the welcome screen's thread. */
    public static void initOnThread() {
        getMonitorQueueHandler();
    }

    /** Starts the ad SDKs. */
    public static void initAdManager() {
        SdkInitializer.init(IreaderApplication.getInstance());
    }

    /** The server switch for third-party splash ads. */
    public static boolean enableThirdAdNotConsideringTime() {
        return SPHelper.getInstance().getBoolean("thirdAdSwitch", false);
    }

    /**
     * Whether now falls in the hours the server allows third-party splash ads, given as
     * "HH:mm-HH:mm" ranges separated by commas; no hours set allows any time.
     */
    public static boolean isInThirdTime() {
        String showTime = SPHelperTemp.getInstance().getString("7.7thirdAdShowTime", "");
        if (TextUtils.isEmpty(showTime)) {
            return true;
        }
        Calendar now = Calendar.getInstance();
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        for (String range : showTime.split(",")) {
            String[] ends = range.trim().split("-");
            if (ends.length != 2) {
                continue;
            }
            int start = toMinutes(ends[0]);
            int end = toMinutes(ends[1]);
            if (start < 0 || end < 0) {
                continue;
            }
            if (start <= end ? (minutes >= start && minutes <= end) : (minutes >= start || minutes <= end)) {
                return true;
            }
        }
        return false;
    }

    private static int toMinutes(String hhmm) {
        String[] parts = hhmm.trim().split(":");
        try {
            int h = Integer.parseInt(parts[0].trim());
            int m = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
            return h * 60 + m;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Since N the connectivity broadcast reaches only receivers registered at run time.
     */
    public static void registerBroadcastReceiversIfAboveAndroidN(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mConnectivityReceiver == null) {
            mConnectivityReceiver = new ConnectivityChangeReceiver();
            context.getApplicationContext().registerReceiver(mConnectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /** The writer thread of the monitor log, started on first use. */
    public static synchronized MonitorLogWriter getMonitorQueueHandler() {
        if (mMonitorLogWriter == null) {
            mMonitorLogWriter = new MonitorLogWriter();
            mMonitorLogWriter.start();
        }
        return mMonitorLogWriter;
    }

    /**
     * Asks the server for the extra information (category, tags and the like) of the books with
     * these comma-separated ids, and keeps each entry of the reply in the extra table.
     */
    public static void fetchBooksExtraInfo(String bookIds) {
        if (TextUtils.isEmpty(bookIds)) {
            return;
        }
        HttpChannel channel = new HttpChannel();
        channel.setListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest req, int event, Object data) {
                if (event != PluginRely.HTTP_EVENT_ON_FINISH_STRING || !(data instanceof String)) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject((String) data);
                    if (json.optInt("code", -1) != 0) {
                        return;
                    }
                    JSONArray body = json.optJSONArray("body");
                    if (body == null) {
                        return;
                    }
                    for (int i = 0; i < body.length(); i++) {
                        JSONObject item = body.optJSONObject(i);
                        if (item != null) {
                            DBAdapter.getInstance().insertBookExtraInfo(item);
                        }
                    }
                } catch (JSONException e) {
                    LOG.e(e);
                }
            }
        });
        channel.get(URL.appendURLParam(URL.URL_BOOK_EXTRA_INFO + bookIds));
    }

    // ---- web views ----

    private static WebView getTimerWebView() {
        if (mTimerWebView == null) {
            mTimerWebView = new WebView(getAppContext());
        }
        return mTimerWebView;
    }

    /** Timers are global to every WebView of the process. */
    public static void pauseWebViewTimers() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                getTimerWebView().pauseTimers();
            }
        });
    }

    public static void resumeWebViewTimers() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                getTimerWebView().resumeTimers();
            }
        });
    }

    // ---- exit ----

    /** Leaves the app: the behaviour log is closed and every activity finishes. */
    public static void onAppExit() {
        BEvent.exit(0);
        if (mCurrActivity != null) {
            mCurrActivity.finishAffinity();
        }
        mCurrActivity = null;
        mCurrHandler = null;
        if (isNeedKillProcess) {
            killProcessWhenExit();
        }
    }

    public static void killProcessWhenExit() {
        getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                killProcess();
            }
        }, 500);
    }

    public static void killProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
}
