/*
 * Reacts to download state changes by routing each download record, by its type, to plugin
 * installation, differential plugin patch merging, font registration, skin unpacking or APK
 * installation, and then notifying the UI and other listeners. The constructor restarts the
 * download notification service. onStateChanged is the listener entry point: when the status is 4
 * it broadcasts full progress, checks the file size and runs type-specific branches, some of which
 * return early. Otherwise it falls through to per-state handling and a shared round of handler
 * messages and broadcasts. The font, skin and plugin installers each act only when the record's
 * status is 4.
 */
package app.download2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.ServiceDownloadNC;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Font.FontException;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.PatchUtil;

import dict.plugin.PluginInstallManager;
import app.core.FontManager;
import app.util2.StringUtils;
import app.payment.WebJsBridge;
import app.hotfix.SoftUpdateManager;
import app.util2.PackageUtils;
import zalverel.account.AccountSync;
import zalverel.font.FontNameCodec;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PluginDownloadManager implements DownloadStateListener {

    public final LinkedHashMap<String, Integer> downloadOrder = null;

    /**
     * Runs submitted tasks one at a time, in submission order, on a single background thread.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Stops and then starts the notification service with the same intent, so it is restarted
     * fresh. Nothing happens without an app context, and any exception is only logged, so
     * construction still succeeds.
     */
    public PluginDownloadManager() {
        try {
            Context context = APP.getAppContext();
            if (context != null) {
                Intent intent = createServiceIntent(context);
                context.stopService(intent);
                context.startService(intent);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Builds a plugin from the file name and hands it with the record to the installer. Records
     * whose status is not 4, and names for which the factory returns null, are ignored.
     */
    private void onPluginDownloaded(FileDownloadInfor downloadInfor) {
        if (downloadInfor.mDownload_INFO.downloadStatus != 4) {
            return;
        }

        AbsPlugin absPlugin = PluginFactory.createPlugin(downloadInfor.mFileName);
        if (absPlugin != null) {
            PluginInstallManager.getInstance().installPlugin(absPlugin, downloadInfor);
        }
    }

    /**
     * 全局更新UI
     */
    public static final void notifyUiRefresh() {
        // The refresh is silently dropped when no current handler is set; otherwise message code
        // 10000 is queued on it.
        Handler handler = APP.getCurrHandler();
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage();
        msg.what = 10000;
        handler.sendMessage(msg);
    }

    /**
     * Only type 6 downloads the user started, not automatic ones, produce a broadcast carrying the
     * file path. Status 1 maps to the add action and every other status to cancel. The state
     * argument is not read.
     */
    private void sendDownloadBroadcast(FileDownloadInfor info, int state) {
        Context context = APP.getAppContext();
        if (context == null || info == null) {
            return;
        }
        if (info.mType == 6 && !info.mAutoDownload) {
            String action = "";
            if (info.mDownload_INFO.downloadStatus == 1) {
                action = "com.torbedor.iReader.download.add";
            } else {
                action = "com.torbedor.iReader.download.cancel";
            }
            Intent intent = new Intent(action);
            intent.putExtra("filePath", info.mDownload_INFO.filePathName);
            context.sendBroadcast(intent);
        }
    }

    /**
     * 下载监听消息
     */
    public static final void postDownloadMessage(FileDownloadInfor obj) {
        // Queues message code 99999 carrying the download record, or drops it when no current
        // handler exists.
        Handler handler = APP.getCurrHandler();
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage();
        msg.what = 99999;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    /**
     * Explicit intent naming the notification service and its action; the constructor uses it to
     * stop and then start that service.
     */
    public static final Intent createServiceIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, ServiceDownloadNC.class);
        intent.setAction("com.torbedor.iReader.Download.NTC");
        return intent;
    }

    /**
     * Registers a downloaded font once. After posting the download message, the codec reads the
     * font name from the file; if that name is not yet known, the typeface is added and its path
     * stored. Type 7 is stored with the unit-font flag 1 and other types with 0. A FontException
     * is logged and leaves the font unregistered.
     */
    private void installFont(FileDownloadInfor mFileInfo) {
        if (mFileInfo == null || mFileInfo.mDownload_INFO.downloadStatus != 4) {
            return;
        }
        postDownloadMessage(mFileInfo);
        String fontName = "";
        int isUnitFont = mFileInfo.mType == 7 ? 1 : 0;
        FontNameCodec codec = new FontNameCodec();
        try {
            fontName = codec.getFontName(mFileInfo.mDownload_INFO.filePathName);
            if (!FontManager.getInstance().hasFont(fontName)) {
                TypefaceManager.getInstance().addNewFont(mFileInfo.mDownload_INFO.filePathName);
                FontManager.getInstance().putFontPath(fontName, mFileInfo.mDownload_INFO.filePathName, isUnitFont);
            }
        } catch (FontException e) {
            LOG.e(e);
        }
    }

    /**
     * Moves the downloaded file into a directory derived from the show name, as zy.skin. If the
     * rename fails, the record is reset and re-queued with the download manager so it is fetched
     * again, and a failure toast is shown.
     */
    private void installSkin(FileDownloadInfor mFileInfo) {
        if (mFileInfo.mDownload_INFO.downloadStatus != 4) {
            return;
        }

        if (mFileInfo != null && FILE.isExist(mFileInfo.getFilePath())) {
            String filePath = FileDownloadConfig.getSkinUnzipDstPath(mFileInfo.mShowName) + File.separator;
            FILE.createDir(filePath);
            if (FILE.rename(mFileInfo.getFilePath(), filePath + "zy.skin")) {// 修改后缀
                APP.showToast(APP.getString(R.string.download_text_success));
            } else {
                mFileInfo.mDownload_INFO.reset();
                FileDownloadManager.getInstance().add(mFileInfo);
                APP.showToast(R.string.plugin_extract_fail);
            }
        }
    }

    /**
     * When the status is 4, types 17 and 8 end inside the first block after plugin handling, so
     * they skip the shared broadcasts below. Type 6 and other types continue to the state switch.
     */
    @Override
    public void onStateChanged(FileDownloadInfor info, int state) {
        if (info == null) {
            return;
        }

        if (info.mDownload_INFO.downloadStatus == 4) {
            // Set when merging a differential plugin patch produces no usable archive.
            boolean isSecurityError = false;
            Intent pluginDownloadIntent = new Intent("action_plugin_download");
            pluginDownloadIntent.putExtra("pluginId", info.mFileName);
            pluginDownloadIntent.putExtra("pluginVersion", info.mVersion);
            if (info.mDownload_INFO != null) {
                // For this status, progress is reported as 1.0 and the downloaded size as the
                // total size.
                pluginDownloadIntent.putExtra("downloadProgress", 1.0D);
                pluginDownloadIntent.putExtra("downloadSize", info.mDownload_INFO.fileTotalSize);
                pluginDownloadIntent.putExtra("totalSize", info.mDownload_INFO.fileTotalSize);
                pluginDownloadIntent.putExtra("status", 4);
            }
            ActionManager.sendBroadcast(pluginDownloadIntent);
            Context context = APP.getAppContext();
            // Missing extension data yields empty strings, which makes the callback post below
            // skip.
            String callbackUrl = info.mFileInforExt == null ? "" : info.mFileInforExt.get("callback_url");
            String appId = info.mFileInforExt == null ? "" : info.mFileInforExt.get("appId");
            String packageName = info.mFileInforExt == null ? "" : info.mFileInforExt.getApkPackageName();
            if (!StringUtils.isNullString(callbackUrl)) {
                DownloadExtras.postCallback(callbackUrl, appId, packageName, "download");
            }
            // A size mismatch against the expected total resets the record and ends all further
            // handling, including the later broadcasts. The toast appears only for downloads the
            // user started.
            long filesize = FILE.getSize(info.getFilePath());
            if (filesize != info.mDownload_INFO.fileTotalSize) {
                info.mDownload_INFO.reset();
                if (!info.mAutoDownload) {
                    APP.showToast(R.string.file_download_size_error);
                }

                return;
            }

            // Type 6 records whose extension reports isIreader trigger a self update, patching
            // when isDiffUpdate is present and otherwise installing or downloading the APK. Other
            // packages are installed only when isInstalled is true and the download was not
            // automatic.
            if (info.mType == 6) {
                if (info.mFileInforExt != null) {
                    LOG.I("LOG", "----ext.mFinshInstall:" + info.mFileInforExt.isIreader());
                    if (info.mFileInforExt.isIreader()) {
                        if (!TextUtils.isEmpty(info.mFileInforExt.get("isDiffUpdate"))) {
                            SoftUpdateManager.patchAndInstall(context);
                        } else {
                            SoftUpdateManager.installOrDownloadApk(context);
                        }
                    } else if (info.mFileInforExt.isInstalled() && !info.mAutoDownload) {
                        // 自动安装
                        PackageUtils.installApkFile(context, info.mDownload_INFO.filePathName);
                    }
                }
            } else if (info.mType == 17) {
                // Installs the plugin, then logs the done event with the show name as the plugin
                // ID.
                onPluginDownloaded(info);
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("pluginID", info.mShowName);
                BEvent.event("down_plugin_done", map);
                return;
            } else if (info.mType == 8) {// 插件apk下载时增加差分更新
                // Without isDiffUpdate the file is a full plugin package and goes straight to
                // installation below.
                if (info.mFileInforExt == null || TextUtils.isEmpty(info.mFileInforExt.get("isDiffUpdate"))) {// 非差分包走常规流程
                } else if (FILE.isExist(info.getFilePath()) && FILE.isExist(PluginUtil.getAPKPath(info.mFileName))) {// 合成插件
                    // Merges the patch with the existing APK into the zip path, then deletes the
                    // patch file whether or not the merge worked.
                    PatchUtil.patch(PluginUtil.getAPKPath(info.mFileName), PluginUtil.getZipPath(info.mFileName), info.getFilePath());
                    FILE.deleteFileSafe(new File(info.getFilePath()));
                    if (!FILE.isExist(PluginUtil.getZipPath(info.mFileName))) {
                        isSecurityError = true;
                    } else {// 合成后校验安装包
                        // The merged file must parse as an archive with application info;
                        // otherwise it is deleted and treated as a security error.
                        PackageManager pm = IreaderApplication.getInstance().getPackageManager();
                        PackageInfo packageInfo = pm.getPackageArchiveInfo(PluginUtil.getZipPath(info.mFileName), PackageManager.GET_META_DATA);
                        if (packageInfo == null || packageInfo.applicationInfo == null) {
                            FILE.deleteFileSafe(new File(PluginUtil.getZipPath(info.mFileName)));
                            isSecurityError = true;
                        }
                    }
                    // A failed merge is reported and installation is skipped.
                    if (isSecurityError) {
                        AccountSync.onPatchFailed(info);
                        return;
                    }
                }
                // Reached for full packages, for successful merges, and for differential downloads
                // whose patch or base APK file is absent.
                onPluginDownloaded(info);
                return;
            }
        }
        // Stays true except in state 1.
        boolean bSuccess = true;
        switch (state) {
            // Fonts are installed for types 1 and 7 and skins for type 2; each installer rechecks
            // the status itself.
            case 4:
                switch (info.mType) {
                    case 1:
                    case 7:
                        installFont(info);
                        break;
                    case 2:
                        installSkin(info);
                        break;
                    default:
                        break;
                }
                break;
            // Sends message code 910036 to the app and shows the network warning only for
            // downloads the user started.
            case 1:
                Message bMsg = Message.obtain();
                bMsg.what = 910036;
                APP.sendMessage(bMsg);
                if (!info.mAutoDownload) {
                    APP.showToast(R.string.download_net_error_tips);
                }

                bSuccess = false;
                break;
        }
        // Every path that reaches here, including states other than 4, notifies the handler, the
        // type 6 broadcast, the web bridge and a plugin download broadcast.
        postDownloadMessage(info);
        sendDownloadBroadcast(info, state);
        WebJsBridge.sendDownloadBroadcast(info, state);
        Intent intent = new Intent("action_plugin_download");
        intent.putExtra("actionSuccess", bSuccess);
        intent.putExtra("pluginId", info.mFileName);
        intent.putExtra("pluginVersion", info.mVersion);
        if (info.mDownload_INFO != null) {
            // Unlike the status 4 broadcast above, these values come from the record's live
            // progress fields.
            intent.putExtra("downloadProgress", info.mDownload_INFO.mPercentage);
            intent.putExtra("downloadSize", info.mDownload_INFO.downloadSize);
            intent.putExtra("totalSize", info.mDownload_INFO.fileTotalSize);
            intent.putExtra("status", info.mDownload_INFO.downloadStatus);
        }
        ActionManager.sendBroadcast(intent);
    }
}
