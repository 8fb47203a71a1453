/*
 * Drives the in-app upgrade flow. It fetches update metadata from the server and stores it in
 * shared preferences, decides when to prompt, downloads either the full APK or a diff through
 * FileDownloadManager, then patches, checks and installs the result. All methods are static and
 * share state only through SPHelper keys and download tasks keyed by file path, so a stored file
 * name must exist before any path-based call means anything. A check starts in checkForUpdate or
 * tryStartSilentDownload; requestUpdateInfo's answer goes to parseUpdateResponse, which always
 * ends in autoCheckDownload. The stored auto flag decides whether toasts and dialogs appear or the
 * flow stays silent.
 */
package app.hotfix;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.PatchUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.net.HttpChannel;

import dalvik.system.DexClassLoader;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.payment.WebJsBridge;
import app.download2.DownloadExtras;
import app.util2.StorageUtil;
import app.util2.StringUtils;
import app.util2.PackageUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every method rereads the preference keys below on each call, so a value
 * written by one call, such as parseUpdateResponse, is seen by the next.
 */
public class SoftUpdateManager {
    // 自动更新
    public static final String KEY_BY_AUTO = "SoftUpdateByAuto";
    /**
     * 当前运行环境的平台ID
     */
    public static final String KEY_DOWNLOAD_P2 = "SoftUpdateDownloadP2";
    /**
     * 当前运行环境的版本号
     */
    public static final String KEY_DOWNLOAD_P3 = "SoftUpdateDownloadP3";
    /**
     * 是否强制更新
     */
    public static final String KEY_DOWNLOAD_FORCE = "SoftUpdateDownloadForce";
    /**
     * 更新版本说明
     */
    public static final String KEY_DOWNLOAD_DES = "SoftUpdateDownloadDes";
    /**
     * 新apk的保存名字
     */
    public static final String KEY_DOWNLOAD_FILE_NAME = "SoftUpdateDownloadFileNAME";
    /**
     * 新的app版本号
     */
    public static final String KEY_DOWNLOAD_VERSION = "SoftUpdateDownloadVersion";
    /**
     * 提示时间，当前日期，精确到天
     */
    public static final String KEY_TIPS_TIME = "SoftUpdateTipstime";
    /**
     * 新版本下载地址
     */
    public static final String KEY_DOWNLOAD_URL = "SoftUpdateDownloadURL";
    /**
     * 新版本的patch地址。没有差分包会是""
     */
    public static final String KEY_DIFF_DOWNLOAD_URL = "SoftUpdateDiffDownloadURL";

    /**
     * APP新版本的包大小
     */
    public static final String KEY_APP_SIZE = "SoftUpdateAppSize";

    /**
     * Set from the response field IsWIFIAuth; together with auto mode it lets shouldSkipDownload
     * start a download on Wi-Fi by itself and sets the auto-download mark on new tasks.
     */
    public static final String KEY_WIFI_START_DOWNLOAD = "SoftUpdateWifiStartDownload";

    /**
     * 发起更新请求，弹出Loading，请求结束时关闭Loading
     */
    public static HttpChannel requestUpdateInfo() {
        // The channel is created before the dialog so the cancel listener below can reach it;
        // cancelling the dialog aborts the request.
        final HttpChannel channel = new HttpChannel();
        APP.showProgressDialog(APP.getString(R.string.request_software_update), new APP.OnCancelListener() {

            @Override
            public void onCancel(Object dialog) {
                // 取消请求
                if (channel != null)
                    channel.cancel();
            }
        }, null);
        // Only the error and finished-string events are handled; both hide the loading dialog
        // first so it does not stay up after the request ends.
        channel.setListener2(new HttpEventCallback() {

            @Override
            public void onHttpEvent(HttpRequest httpRequest, int what, Object obj) {
                switch (what) {
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        APP.hideProgressDialog();
                        onRequestFailed();
                        break;

                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        // 解析返回内容
                        String releaseUrl = (String) obj;
                        APP.hideProgressDialog();
                        // isAuto is false here, so the parse runs in manual mode and
                        // autoCheckDownload will show toasts or the already-updated dialog.
                        parseUpdateResponse(releaseUrl, false);
                        break;

                }
            }
        });
        // The request is asynchronous; the channel is returned at once so the caller can cancel
        // it, and results arrive only through the callback above.
        channel.getAsync(URL.appendURLParam(URL.getUpdateURl()));
        return channel;
    }

    /**
     * In manual mode the answer is always true. In auto mode a prompt is held back only when the
     * stored tip date equals today's and the update is not forced: if recordTipShown ran earlier
     * today and Force was false the result is false until the date changes, while a forced update
     * prompts on every call.
     */
    public static boolean shouldPromptUpdate() {
        if (!SoftUpdateManager.isAutoUpdate()) {
            return true;
        } else {
            int value = SPHelper.getInstance().getInt(KEY_TIPS_TIME, 0);
            int currTip = DATE.currDate();
            // 自动更新，弹窗逻辑需要判断是否强制更新。 强制更新每次进入弹框。非强制更新一天一次
            if (value == currTip && !SPHelper.getInstance().getBoolean(KEY_DOWNLOAD_FORCE, false)) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Whether the update prompt is on screen; with reset the mark is cleared too.
     */
    public static boolean isUpdateDialogShowing(boolean reset) {
        // The flag is a static field on ShelfDialog, so it is process-wide rather than tied to one
        // dialog instance.
        boolean showing = ShelfDialog.showing;
        if (reset) {
            ShelfDialog.showing = false;
        }
        return showing;
    }

    /**
     * 从fragment 里面弹窗版本更新提示框
     *
     * @param fragment
     */
    public static final void showUpdateDialog(BaseFragment fragment) {
        if (null == fragment) {
            return;
        }
        String desString = SPHelper.getInstance().getString(KEY_DOWNLOAD_DES, "");
        // Writing today's date before showing is what makes shouldPromptUpdate suppress another
        // non-forced prompt for the rest of the day.
        recordTipShown();
        ShelfDialog dialog = new ShelfDialog(fragment);
        String content = desString;
        // The stored version string becomes the dialog title and the stored Updateinfo JSON text
        // its body.
        String version = SPHelper.getInstance().getString(KEY_DOWNLOAD_VERSION, "");
        String title = version;
        dialog.show(fragment.getActivity(), content, title);
    }

    /**
     * 差分包的文件名称
     */
    public static final String toDiffPath(String downloadFilePathName) {
        // Gives the same result as getDiffFilePath when passed getDownloadFilePath(); "/x/a.apk"
        // becomes "/x/a.apk.diff", so both downloads share one directory and base name.
        return downloadFilePathName + ".diff";
    }

    public static void autoCheckDownload() {
        // Stale metadata from another platform or build is cleared before anything below reads it.
        resetIfVersionChanged();
        boolean hasUpdateInfo = hasUpdateInfo();
        boolean isAutoUpdate = isAutoUpdate();
        if (hasUpdateInfo) {

            String downloadPath = getDownloadFilePath();
            FileDownloadInfor info = FileDownloadManager.getInstance().getProperty(downloadPath);
            String diffFilePathName = getDiffFilePath();

            FileDownloadInfor diffInfo = FileDownloadManager.getInstance().getProperty(diffFilePathName);
            // A running download of either the full APK or the diff counts as busy (status 1, the
            // value treated as downloading elsewhere); only manual mode tells the user.
            if ((info != null && info.mDownload_INFO.downloadStatus == 1)
                    || (diffInfo != null && diffInfo.mDownload_INFO.downloadStatus == 1)) {
                if (!isAutoUpdate) {
                    APP.showToast(R.string.soft_update_downloading_status);
                }
            } else {
                // Both gates must pass before message 1111113 is sent: the daily/forced prompt
                // rule, and shouldSkipDownload, which may itself start a Wi-Fi download and
                // thereby suppress the message.
                if (shouldPromptUpdate()) {
                    if (!shouldSkipDownload()) {
                        APP.sendEmptyMessage(1111113);
                    }
                }
            }
        } else {
            // With no stored metadata, a manual check closes the loading dialog and reports the
            // app is current, while an automatic one stays silent.
            if (!isAutoUpdate) {
                APP.hideProgressDialog();
                showAlreadyUpdatedDialog();
            }
        }
    }

    /**
     * 已经是最新版本弹框
     */
    public static void showAlreadyUpdatedDialog() {
        APP.showDialog_OK(APP.getString(R.string.tanks_tip), APP.getString(R.string.updated), null, null);
    }

    /**
     * 安装APK,需要检查是否apk可用
     *
     * @param context
     */
    public static void installPendingUpdate(Context context) {
        // 安装下载的apk
        if (FILE.isExist(getDownloadFilePath())) {
            // A complete APK on disk wins over a diff and is installed without the archive check
            // used for a patched file.
            PackageUtils.installApkFile(context, getDownloadFilePath());
        } else if (FILE.isExist(toDiffPath(getDownloadFilePath()))) {
            // The installed APK at getPackageCodePath is the base the diff is applied to; the
            // output is written to the full download path.
            PatchUtil.patch(context.getPackageCodePath(), getDownloadFilePath(), toDiffPath(getDownloadFilePath()));
            // 差分包合并好之后。删除差分包
            FILE.deleteFileSafe(new File(toDiffPath(getDownloadFilePath())));
            // 校验安装合并后的apk是否可用。不可用删除
            PackageManager pm = IreaderApplication.getInstance().getPackageManager();
            // Parsing the archive's package info is the validity check: a null result or missing
            // applicationInfo means the merged file cannot be read as a package, so it is deleted
            // instead of being handed to the installer.
            PackageInfo packageInfo = pm.getPackageArchiveInfo(getDownloadFilePath(), PackageManager.GET_META_DATA);
            if (packageInfo == null || packageInfo.applicationInfo == null) {
                // 差分更新的Apk不可用。会报错“解析包时出现问题”
                FILE.deleteFileSafe(new File(getDownloadFilePath()));
            } else {
                PackageUtils.installApkFile(context, getDownloadFilePath());
            }
        }
    }

    /**
     * 请求失败操作
     */
    public static void showNetErrorTip() {
        APP.showToast(R.string.tip_net_error);
    }

    /**
     * Unlike installPendingUpdate, it assumes a diff is present, and when the merged file fails
     * the check it falls back to a full download.
     */
    public static final void patchAndInstall(Context context) {
        final String downloadApkP = getDownloadFilePath();
        final String diffP = toDiffPath(downloadApkP);
        PatchUtil.patch(context.getPackageCodePath(), downloadApkP, diffP);
        // 差分包合并好之后。删除差分包
        FILE.deleteFileSafe(new File(diffP));
        // 校验安装合并后的apk是否可用。不可用删除
        PackageManager pm = IreaderApplication.getInstance().getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(downloadApkP, PackageManager.GET_META_DATA);
        if (packageInfo != null && packageInfo.applicationInfo != null) {
            boolean isAutoDownload = false;
            FileDownloadInfor diffInfo = FileDownloadManager.getInstance().getProperty(diffP);
            // The auto-download mark is taken from the diff's task record; an automatic diff goes
            // back through autoCheckDownload so the usual prompt rules decide what happens,
            // instead of opening the installer directly.
            if (diffInfo != null && diffInfo.mAutoDownload) {
                isAutoDownload = true;
            }
            if (isAutoDownload) {
                // 自动下载的补丁包，重新走检查更新流程
                autoCheckDownload();
                return;
            }
            int status = getDownloadStatus(context);
            if (status == -1) {
                APP.showToast(R.string.update_apk_error);
                return;
            }
            PackageUtils.installApkFile(context, downloadApkP);
        } else {
            // 合并包不可用，删除合并包，取消下载任务后重新下载完整包

            FILE.deleteFileSafe(new File(downloadApkP));
            FileDownloadManager.getInstance().cancel(diffP, true);
            FileDownloadManager.getInstance().cancel(downloadApkP, true);
            startDownload(false);
        }
    }

    /**
     * 检查是否需要提示更新
     * 需要更新返回true，不需要更新返回false
     *
     * @param showMsg 是否发送更新提示消息
     */
    public static final boolean tryStartSilentDownload(boolean showMsg) {

        // Auto mode is stored before any check so shouldPromptUpdate applies the once-a-day rule
        // and shouldSkipDownload may start a Wi-Fi download.
        setAutoUpdate(true);
        resetIfVersionChanged();
        boolean hasUpdateInfo = hasUpdateInfo();
        if (!hasUpdateInfo) {
            return false;
        }
        // Returns false while either the full APK or the diff is being downloaded.
        if(isDownloading()){
            return false;
        }
        // 判断是否需要提示更新
        if (shouldPromptUpdate()) {
            // 判断是否需要跳过下载
            if (!shouldSkipDownload()) {
                // showMsg only controls whether message 1111113 is sent; the return value still
                // reports that a prompt is due, so a caller passing false can show its own UI.
                if (showMsg) {
                    APP.sendEmptyMessage(1111113);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Same flow as showUpdateDialog but with no fragment: the dialog is built with null and shown
     * through showFromActivity.
     */
    public static final void showUpdateDialogForActivity(Activity activity) {
        String desString = SPHelper.getInstance().getString(KEY_DOWNLOAD_DES, "");
        recordTipShown();
        ShelfDialog dialog = new ShelfDialog(null);
        String content = desString;
        String version = SPHelper.getInstance().getString(KEY_DOWNLOAD_VERSION, "");
        String title = version;
        dialog.showFromActivity(activity, content, title);

    }

    /**
     * Dispatches on getDownloadStatus: -1 shows an error toast, 1 reports the download in
     * progress, 4 installs (or patches then installs) the pending package, and any other value
     * starts a download after storage and network checks.
     */
    public static void handleUpdateClick(Context context) {
        int status = getDownloadStatus(context);
        if (status == -1) {
            APP.showToast(R.string.update_apk_error);
            return;
        }
        switch (status) {
            case 1:
                APP.showToast(R.string.update_downloading_msg);
                break;
            case 4:
                installPendingUpdate(context);
                break;
            default:
                // Both storage checks run up front, but the card check is reported first, so with
                // no SD card the user sees that error even if space is also short.
                boolean sdStatus = StorageUtil.isSdcardAvailable();
                boolean enoughSpace = StorageUtil.hasEnoughFreeSpace();
                if (!sdStatus) {
                    APP.showToast(R.string.tip_sdcard_error);
                    return;
                }
                // 存储空间不足
                if (!enoughSpace) {
                    APP.showToast(R.string.storage_not_min_freeSpcae);
                    return;
                }
                if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
                    // 网络错误
                    APP.showToast(R.string.tip_net_error);
                    return;
                }
                APP.showToast(R.string.soft_update_start_download);
                // A user-started download is marked manual, so the new task's auto-download mark
                // is false, and passing true prefers the diff when one is stored.
                setAutoUpdate(false);
                startDownload(true);
                break;
        }
    }

    /**
     * 清理apk下载任务
     */
    public static void clearDownloadedTasks() {
        try {
            // Preferences are cleared before the task loop, so even if listing or cancelling
            // throws, the stored metadata is already gone and hasUpdateInfo turns false.
            clearUpdatePrefs();
            // 取消下载，删除apk包
            ArrayList<FileDownloadInfor> list = FileDownloadManager.getInstance().getFilePropertys(6);
            if (list != null && list.size() > 0) {
                for (FileDownloadInfor info : list) {
                    // iReader自身的更新包，删除文件并取消下载
                    DownloadExtras extras = info.mFileInforExt;
                    // Only tasks whose extras report isIreader() are touched; other entries
                    // returned by getFilePropertys(6) stay in place.
                    if (extras == null || !extras.isIreader()) {
                        continue;
                    }
                    String filePathName = info.mDownload_INFO.filePathName;
                    FILE.delete(filePathName);
                    FileDownloadManager.getInstance().cancel(filePathName, true);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * The auto mark comes from the full APK's task: an automatic download goes back through
     * autoCheckDownload, otherwise the file is installed directly without the archive check done
     * after patching.
     */
    public static final void installOrDownloadApk(Context context) {
        // 自动下载的安装包重新走检查更新流程，否则安装已下载的包
        String downloadApkP = SoftUpdateManager.getDownloadFilePath();
        FileDownloadInfor info = FileDownloadManager.getInstance().getProperty(downloadApkP);
        boolean isAutoDownload = false;
        if (info != null && info.mAutoDownload) {
            isAutoDownload = true;
        }
        if (isAutoDownload) {
            autoCheckDownload();
            return;
        }
        int status = SoftUpdateManager.getDownloadStatus(context);
        if (status == -1) {
            APP.showToast(R.string.update_apk_error);
            return;
        }
        PackageUtils.installApkFile(context, downloadApkP);
    }

    /**
     * Writing "0" for the stored platform and version makes the next resetIfVersionChanged see a
     * mismatch, unless the current values are themselves "0", so it clears tasks again and stores
     * the real ids. clearDownloadedTasks clears the prefs too, so they are emptied twice here.
     */
    public static void resetUpdateState() {
        SPHelper.getInstance().setString(KEY_DOWNLOAD_P2, "0");
        SPHelper.getInstance().setString(KEY_DOWNLOAD_P3, "0");
        clearUpdatePrefs();
        clearDownloadedTasks();
    }

    /**
     * 是否wifi下自动开始下载，这里其实只管wifi的开关
     */
    public static boolean isWifiAutoDownload() {
        return SPHelper.getInstance().getBoolean(KEY_WIFI_START_DOWNLOAD, false);
    }

    public static void onRequestFailed() {
        showNetErrorTip();
    }

    /**
     * Empties every key hasUpdateInfo reads, so afterwards it returns false and
     * getDownloadFilePath returns "". The auto flag, tip date and platform/version keys are left
     * as they are.
     */
    public static void clearUpdatePrefs() {
        SPHelper.getInstance().setBoolean(KEY_WIFI_START_DOWNLOAD, false);
        SPHelper.getInstance().setBoolean(KEY_DOWNLOAD_FORCE, false);
        SPHelper.getInstance().setString(KEY_DOWNLOAD_VERSION, "");
        SPHelper.getInstance().setString(KEY_DOWNLOAD_DES, "");
        SPHelper.getInstance().setString(KEY_DOWNLOAD_FILE_NAME, "");
        SPHelper.getInstance().setString(KEY_DOWNLOAD_URL, "");
        SPHelper.getInstance().setString(KEY_APP_SIZE, "");
        SPHelper.getInstance().setString(KEY_DIFF_DOWNLOAD_URL, "");
    }

    public static final boolean isForceUpdate() {
        return SPHelper.getInstance().getBoolean(KEY_DOWNLOAD_FORCE, false);
    }

    public static final String getDiffFilePath() {
        // With no stored file name this yields the bare string ".diff".
        return getDownloadFilePath() + ".diff";
    }

    /**
     * True only when version and file name are non-empty and at least one of the full or diff URL
     * is present; version "5", file "a.apk", an empty full URL and a set diff URL still count as
     * an update.
     */
    public static boolean hasUpdateInfo() {
        boolean result = false;
        String version = SPHelper.getInstance().getString(KEY_DOWNLOAD_VERSION, "");
        String updateUrl = SPHelper.getInstance().getString(KEY_DOWNLOAD_URL, "");
        String diff = SPHelper.getInstance().getString(KEY_DIFF_DOWNLOAD_URL, "");
        String fName = SPHelper.getInstance().getString(KEY_DOWNLOAD_FILE_NAME, "");
        if (!StringUtils.isNullString(version)
                && ((!StringUtils.isNullString(updateUrl) || !StringUtils.isNullString(diff))) && !StringUtils.isNullString(fName)) {
            result = true;
        }
        return result;
    }

    /**
     * 是否自动更新
     *
     * @return true够成自动更新，false不构成
     */
    public static boolean isAutoUpdate() {
        return SPHelper.getInstance().getBoolean(KEY_BY_AUTO, false);
    }

    /**
     * 下载状态
     *
     * @return 安装包已存在时为4（下载完成），否则为下载任务的状态，无任务或任务已完成但文件不存在时为0
     */
    public static final int getDownloadStatus(Context context) {
        // Tasks and files left from another platform or build are removed before the status is
        // read.
        resetIfVersionChanged();
        String downloadApkP = getDownloadFilePath();
        // A file on disk means 4 whatever the task record says. Otherwise the task's status is
        // used, 0 when there is no task, and a task reporting 4 whose file is gone becomes 0 so
        // the caller downloads again.
        int status = 4;
        if (!FILE.isExist(downloadApkP)) {
            // 如果任务队列中已经完成,且文件不存在，则状态设置为重走下载流程
            FileDownloadInfor info = FileDownloadManager.getInstance().getProperty(downloadApkP);
            status = 0;
            if (info != null) {
                status = info.mDownload_INFO.downloadStatus;
            }
            if (status == 4 && !FILE.isExist(downloadApkP)) {
                status = 0;
            }

        }
        return status;
    }

    /**
     * 是否跳过下载：正在下载，或在wifi下已开始自动下载时跳过
     *
     * @return true 跳过，false 不跳过
     */
    public static boolean shouldSkipDownload() {
        // 正在下载不做操作
        if (isDownloading()) {
            return true;
        }
        // wifi下自动更新，且安装包不存在时开始下载
        if (isAutoUpdate() && isWifiAutoDownload()
                && !FILE.isExist(getDownloadFilePath()) && (Device.getNetType() == DeviceInfor.NET_TYPE_WIFI)) {
            // Side effect: this starts a silent Wi-Fi download and returns true, so callers skip
            // their own prompt. It needs auto mode, the Wi-Fi flag, no full APK on disk and a
            // current Wi-Fi connection; passing true asks for the diff when one is stored.
            startDownload(true);
            return true;
        }
        return false;
    }

    /**
     * 检查下载包版本
     *
     * @param downloadPath
     */
    public static boolean isDownloadedVersionNewer(Context context, String downloadPath) {
        // Starts as true, so only a missing file, a signature mismatch or a version not higher
        // returns false; an exception while loading is logged and leaves true.
        boolean ret = true;
        try {
            String dexInternalStoragePath = context.getApplicationInfo().dataDir;// 内部存储路径
            if (!FILE.isExist(downloadPath)) {
                return false;
            }
            // Signatures are compared before any class from the APK is loaded.
            if (!hasInstalledSignatures(context, downloadPath)) {
                return false;
            }
            // Loads the downloaded APK's classes with a DexClassLoader that writes optimized
            // output to the app's data directory and has the system class loader as parent, so the
            // APK's own Device class is read rather than the running one.
            DexClassLoader classloader = new DexClassLoader(downloadPath, dexInternalStoragePath, null, ClassLoader
                    .getSystemClassLoader());
            Class<?> clazz = classloader.loadClass("com.torbedor.iReader.app.Device");
            Object instance = clazz.newInstance();
            // getField finds only public fields. The string value is parsed as an int and compared
            // with the running build's value: 120 from the APK against 121 here gives 120 <= 121,
            // so the update state is reset, the file deleted and false returned.
            Field field = clazz.getField("APP_UPDATE_VERSION");
            String value = (String) field.get(instance);
            int newVersion = Integer.parseInt(value);
            int lastVersion = Integer.parseInt(Device.APP_UPDATE_VERSION);
            if (newVersion <= lastVersion) {
                // 低于或等于本版本的删除
                resetUpdateState();
                FILE.delete(downloadPath);
                ret = false;
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
        return ret;
    }

    private static boolean hasInstalledSignatures(Context context, String apkPath) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed == null || installed.signatures == null) {
                return false;
            }
            // Compared as sets, so order and duplicates do not matter, but the two sets must match
            // exactly; an installed package with more or fewer signatures fails.
            return new HashSet<>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }

    /**
     * Accepts only a bare name: "a.apk" passes, while ".", "..", "../a.apk" or "dir/a.apk" fail
     * because File.getName keeps just the last path part.
     */
    private static boolean isPlainFileName(String name) {
        return !".".equals(name) && !"..".equals(name) && name.equals(new File(name).getName());
    }

    /**
     * 下载APK的路径
     */
    public static final String getDownloadFilePath() {
        String fileName = SPHelper.getInstance().getString(KEY_DOWNLOAD_FILE_NAME, "");
        // Without a stored name the result is "", which callers pass on as is to FILE.isExist and
        // to task lookups.
        if (StringUtils.isNullString(fileName)) {
            return "";
        }
        return FileDownloadConfig.getDownloadFullPathFix(fileName);
    }

    /**
     * isAuto is stored first, so this call sets the auto or manual mode for the rest of the flow;
     * the method always ends in autoCheckDownload, whether the response held an update, "ok", or
     * failed to parse.
     */
    public static final void parseUpdateResponse(String releaseUrl, boolean isAuto) {
        setAutoUpdate(isAuto);
        LOG.E("LOG", "onParser msg:" + releaseUrl + " isAuto:" + isAuto);
        // ok 表示 没有最新的应用
        if (!StringUtils.isNullString(releaseUrl) && !releaseUrl.equalsIgnoreCase("ok")) {
            try {
                JSONObject object = new JSONObject(releaseUrl);
                String version = object.optString("VesionId", "");
                String appFileName = object.optString("FileName", "");
                if (TextUtils.isEmpty(appFileName)) {
                    // A missing FileName falls back to a name built from the version, e.g. version
                    // "7" gives "ireader_7.apk"; with an empty version it is "ireader_.apk".
                    appFileName = "ireader_" + version + ".apk";
                }
                String updateUrl = object.optString("UpdateUrl", "");
                String diffUrl = object.optString("diffFileUrl", "");// 差分包地址
                // A blank full-update URL, or a file name with path parts, fails the whole
                // response even when a diff URL is given; the thrown JSONException is caught below
                // and nothing new is stored.
                boolean isOK = !StringUtils.isBlank(updateUrl) && !StringUtils.isBlank(appFileName)
                        && isPlainFileName(appFileName);
                if (!isOK) {
                    throw new JSONException("---JSON Parser Fail---");
                }
                JSONArray mUpdateinfo = object.optJSONArray("Updateinfo");
                String fileName = FileDownloadConfig.getDownloadFullPath(appFileName);
                boolean isForce = object.optBoolean("Force", false);
                boolean isWifiAutoDownload = object.optBoolean("IsWIFIAuth", false);
                String size = object.optString("PackageSize", "");
                String beforeName = SPHelper.getInstance().getString(KEY_DOWNLOAD_FILE_NAME, "");
                if (!StringUtils.isNullString(beforeName)) {
                    if (beforeName.equals(fileName)) {
                        // 与上次保存的文件一致时重置更新状态
                        resetUpdateState();
                    }
                }
                // The new values are written only after validation passed.
                SPHelper.getInstance().setBoolean(KEY_WIFI_START_DOWNLOAD, isWifiAutoDownload);
                SPHelper.getInstance().setBoolean(KEY_DOWNLOAD_FORCE, isForce);
                SPHelper.getInstance().setString(KEY_DOWNLOAD_FILE_NAME, appFileName);
                SPHelper.getInstance().setString(KEY_DOWNLOAD_VERSION, version);
                // Updateinfo is kept as its JSON array text, which the dialogs show as content; a
                // missing array stores "".
                SPHelper.getInstance().setString(KEY_DOWNLOAD_DES, mUpdateinfo == null ? "" : mUpdateinfo.toString());
                SPHelper.getInstance().setString(KEY_DOWNLOAD_URL, updateUrl);
                SPHelper.getInstance().setString(KEY_DIFF_DOWNLOAD_URL, diffUrl);
                SPHelper.getInstance().setString(KEY_APP_SIZE, size);
                // Existing update tasks get their auto mark refreshed from the mode and Wi-Fi flag
                // just stored.
                updateDownloadTasksAuto();
            } catch (Exception e) {
                LOG.e(e);
                // 解析失败，走更新失败的操作
                resetIfVersionChanged();
            }
        } else {
            // 没有更新，走更新失败的操作
            resetIfVersionChanged();
        }
        autoCheckDownload();
    }

    public static boolean isDownloading() {
        String downloadPath = getDownloadFilePath();
        FileDownloadInfor info = FileDownloadManager.getInstance().getProperty(downloadPath);
        String diffPath = getDiffFilePath();
        FileDownloadInfor diffInfo = FileDownloadManager.getInstance().getProperty(diffPath);
        // Unlike the other busy checks in this class, this one also tolerates a task whose
        // mDownload_INFO is null.
        if ((info != null && info.mDownload_INFO != null && info.mDownload_INFO.downloadStatus == 1)
                || (diffInfo != null && diffInfo.mDownload_INFO != null && diffInfo.mDownload_INFO.downloadStatus == 1)) {
            return true;
        }
        return false;
    }

    public static void setAutoUpdate(boolean isAuto) {
        SPHelper.getInstance().setBoolean(KEY_BY_AUTO, isAuto);
    }

    public static final void recordTipShown() {
        SPHelper.getInstance().setInt(KEY_TIPS_TIME, DATE.currDate());
    }

    /**
     * 运行环境的平台ID或版本号变化后，清理更新信息和下载任务
     */
    public static void resetIfVersionChanged() {
        // Both stored values default to "0", so on first run they differ from the current ids
        // (unless those are "0"), and that first call stores the ids and clears any tasks.
        String p2 = SPHelper.getInstance().getString(KEY_DOWNLOAD_P2, "0");
        String p3 = SPHelper.getInstance().getString(KEY_DOWNLOAD_P3, "0");
        String currentP2 = Device.PLATFORM_ID;
        String currentP3 = Device.APP_UPDATE_VERSION;
        boolean result = (currentP3.equals(p3) && currentP2.equals(p2));
        if (!result) {
            SPHelper.getInstance().setString(KEY_DOWNLOAD_P2, currentP2);
            SPHelper.getInstance().setString(KEY_DOWNLOAD_P3, currentP3);
            clearDownloadedTasks();
        }
    }

    /**
     * 按当前自动更新设置，更新已有更新包任务的自动下载标记
     */
    public static void updateDownloadTasksAuto() {
        try {
            // The mark is true only when the last check was automatic and Wi-Fi auto-download is
            // on; saveTask persists each changed record.
            boolean isAuto = isAutoUpdate() && isWifiAutoDownload();
            ArrayList<FileDownloadInfor> list = FileDownloadManager.getInstance().getFilePropertys(6);
            if (list != null && list.size() > 0) {
                for (FileDownloadInfor info : list) {
                    DownloadExtras extras = info.mFileInforExt;
                    if (extras == null || !extras.isIreader()) {
                        continue;
                    }
                    info.mAutoDownload = isAuto;
                    String filePathName = info.mDownload_INFO.filePathName;
                    FileDownloadManager.getInstance().saveTask(filePathName);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * 开始下载任务
     *
     * @param userDiff 是否走差分包下载
     */
    public static final void startDownload(boolean userDiff) {
        String filePath = getDownloadFilePath();
        FileDownloadInfor infor = FileDownloadManager.getInstance().getProperty(filePath);
        // Only the full-APK task's status is checked here before a new task is added.
        if (infor != null && infor.mDownload_INFO.downloadStatus == 1) {
            //正在下载不作操作
            return;
        }
        String appSize = SPHelper.getInstance().getString(SoftUpdateManager.KEY_APP_SIZE, "");
        String downloadUrl = SPHelper.getInstance().getString(SoftUpdateManager.KEY_DOWNLOAD_URL, "");
        String diff = SPHelper.getInstance().getString(SoftUpdateManager.KEY_DIFF_DOWNLOAD_URL, "");
        DownloadExtras downloadExtras = new DownloadExtras();
        // With userDiff and a stored diff URL, the task downloads to the ".diff" path from the
        // diff URL, and the full URL is kept in the extras under "updateURL" with "isDiffUpdate"
        // set; otherwise the full APK is fetched to the download path.
        if (userDiff && !TextUtils.isEmpty(diff)) {
            // 下载差分包
            downloadExtras.put("isDiffUpdate", "true");
            downloadExtras.put("updateURL", downloadUrl);
            downloadUrl = diff;
            filePath = getDiffFilePath();
        }
        String txtIntroduceStr = SPHelper.getInstance().getString(SoftUpdateManager.KEY_DOWNLOAD_DES, "");
        String version = SPHelper.getInstance().getString(SoftUpdateManager.KEY_DOWNLOAD_VERSION, "");
        // The version string doubles as appId for the report URL and the extras.
        String appId = version;
        String appFileName = SPHelper.getInstance().getString(SoftUpdateManager.KEY_DOWNLOAD_FILE_NAME, "");
        boolean isAuto = isAutoUpdate() && isWifiAutoDownload() ? true : false;
        String appStatu = WebJsBridge.getApkReportDownloadUrl(appId);
        String apkName = APP.getString(com.qq.e.R.string.app_name);
        infor = new FileDownloadInfor(6, filePath, downloadUrl, "", appFileName, appSize, 0.0, apkName, true);
        infor.mAutoDownload = isAuto;
        downloadExtras.setAll(appStatu, "", appId, -1, true, true, false);
        downloadExtras.put("appId", appId);
        infor.mFileInforExt = downloadExtras;
        infor.mIntroduce = txtIntroduceStr;
        FileDownloadManager.getInstance().add(infor);
        // The task is started by its own file path, which is the diff path when a diff was chosen.
        FileDownloadManager.getInstance().start(infor.mDownload_INFO.filePathName);

    }

    /**
     * 注意：网络请求是需要时间的，不是实时的，因此这个方法不返回结果，也不要立即判断是否有版本更新
     */
    public static final void checkForUpdate() {
        resetIfVersionChanged();
        String downloadPath = getDownloadFilePath();
        FileDownloadInfor info = FileDownloadManager.getInstance().getProperty(downloadPath);
        // Only the full APK's task is checked for a running download before a manual check starts.
        if (info != null && info.mDownload_INFO.downloadStatus == 1) {
            APP.showToast(R.string.soft_update_downloading_status);
            return;
        }
        // Manual mode is stored before either branch, so autoCheckDownload and the later parse
        // (which also passes false) show their messages.
        setAutoUpdate(false);
        if (SoftUpdateManager.hasUpdateInfo()) {
            autoCheckDownload();
        } else {
            if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
                // 网络错误
                showNetErrorTip();
                return;
            }
            // With no stored metadata and a network present the server is asked; the answer
            // arrives later through parseUpdateResponse.
            requestUpdateInfo();
        }
    }
}
