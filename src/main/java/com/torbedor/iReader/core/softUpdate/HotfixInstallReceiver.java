/*
 * Handles the result broadcast of a patch install. On success, it clears the saved update
 * preferences, but only when the reported path is the current update download path. On failure, it
 * runs a new automatic update check. In both cases, a non-empty path has any download entry in
 * status 5 set back to status 4, both for the path itself and for its diff path.
 */
package com.torbedor.iReader.core.softUpdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;

import app.hotfix.SoftUpdateManager;

public class HotfixInstallReceiver extends BroadcastReceiver
{
    /**
     * These keys are public and non-final; the sender must use the same action and extra names for
     * the broadcast to be recognised.
     */
    public static String EXTRA_FILE_PATH = "file_path";
    public static String ACTION_INSTALL_RESULT = "install_result";
    public static String EXTRA_RESULT = "result";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (HotfixInstallReceiver.ACTION_INSTALL_RESULT.equals(action))
        {
            FileDownloadInfor fileProperty;
            String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
            boolean result = intent.getBooleanExtra(EXTRA_RESULT, false);
            if (result)
            {
                // 补丁包安装成功就移除信息
                if (filePath != null && filePath.equals(SoftUpdateManager.getDownloadFilePath()))
                    SoftUpdateManager.clearUpdatePrefs();
            } else
            {
                // A failed install, or a missing result extra that defaults to false, triggers a
                // new download check.
                SoftUpdateManager.autoCheckDownload();
            }
            if (!TextUtils.isEmpty(filePath))
            {
//				补丁下载成功通知安装时要改变下载状态
                fileProperty = FileDownloadManager.getInstance().getProperty(filePath);
                if (fileProperty != null)
                {
                    DOWNLOAD_INFO info = fileProperty.mDownload_INFO;
                    if (info != null && info.downloadStatus == 5)
                        info.downloadStatus = 4;
                }
                // The same status 5 to 4 change is applied to the entry stored under the diff form
                // of the path that toDiffPath returns.
                fileProperty = FileDownloadManager.getInstance().getProperty(SoftUpdateManager.toDiffPath(filePath));
                if (fileProperty != null)
                {
                    DOWNLOAD_INFO info = fileProperty.mDownload_INFO;
                    if (info != null && info.downloadStatus == 5)
                        info.downloadStatus = 4;
                }
            }
        }
    }
}
