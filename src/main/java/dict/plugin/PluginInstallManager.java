/*
 * Installs and uninstalls plugins off the calling thread, reporting status through the download
 * info object, toasts, posted download messages and an "action_plugin_install" broadcast.
 * pendingTasks, keyed by plugin id plus "install" or "uninstall", drops a second request for the
 * same plugin and action while one runs. The key is added under the class lock before the work
 * starts and is removed in a finally block. Install work runs on a new Thread; uninstall work runs
 * on TaskExecutor, with an optional progress dialog posted to the application handler.
 */
package dict.plugin;

import android.content.Intent;
import android.support.v4.util.ArrayMap;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;

import app.download2.PluginDownloadManager;
import zalverel.slide.SlideManager;
import zalverel.task.TaskExecutor;

public class PluginInstallManager
{
    /**
     * Created lazily by getInstance under the class lock.
     */
    public static PluginInstallManager instance;
    /**
     * Values are placeholder objects and only key presence matters; every access shown is made
     * under the PluginInstallManager class lock.
     */
    public ArrayMap<String, Object> pendingTasks = new ArrayMap<String, Object>();

    public static PluginInstallManager getInstance()
    {
        if (instance == null) {
            synchronized (PluginInstallManager.class) {
                if (instance == null) {
                    instance = new PluginInstallManager();
                }
            }
        }

        return instance;
    }

    public void installPlugin(final AbsPlugin plugin, final FileDownloadInfor fileInfo)
    {
        // Null arguments are ignored without any status change.
        if (null == plugin || null == fileInfo) {
            return;
        }

        synchronized (PluginInstallManager.class) {
            // A running install for the same plugin makes this call a no-op.
            if (pendingTasks.get(plugin.pluginId + "install") != null) {
                return;
            }
            pendingTasks.put(plugin.pluginId + "install", new Object());
        }

        // Status 4 is set and posted before the background work starts, and set again on success
        // before the second post.
        fileInfo.mDownload_INFO.downloadStatus = 4;

        PluginDownloadManager.postDownloadMessage(fileInfo);

        new Thread()
        {
            @Override
            public void run()
            {
                try {
                    // Install proceeds only when the zip for this file name exists at the path
                    // PluginUtil.getZipPath gives.
                    boolean fileDownloaded= FILE.isExist(PluginUtil.getZipPath(fileInfo.mFileName));
                    if (fileDownloaded) {
                        if (plugin.install()) {
                            fileInfo.mDownload_INFO.downloadStatus = 4;

                            // Types 4 and 5 skip the toast and the type 1 handling but still get
                            // the post and the success broadcast.
                            if (plugin.getType() != 4 && plugin.getType() != 5) {
                                if (!PluginUtil.isHotFix(plugin.pluginId)) {
                                    String msg = fileInfo.mShowName + APP.getResources().getString(R.string.install_success);
                                    APP.showToast(msg);
                                }

                                if (plugin.getType() == 1) {
                                    // 记录PDF插件的版本
                                    SPHelperTemp.getInstance().seFloat("pdf_new_plug_version", (float) plugin.getCurrVersion());
                                    SlideManager.getInstance().checkPdfPlugin();
                                }
                            }

                            PluginDownloadManager.postDownloadMessage(fileInfo);

                            // 发送广播
                            Intent intent = new Intent("action_plugin_install");
                            intent.putExtra("pluginId", plugin.pluginId);
                            intent.putExtra("pluginVersion", plugin.getCurrVersion());
                            intent.putExtra("actionSuccess", true);
                            ActionManager.sendBroadcast(intent);

                        } else {
                            handleInstallFailure(plugin, fileInfo);
                        }
                    } else {
                        // When the file is missing, web plugins only have their download
                        // cancelled; they get no failure status, toast or broadcast.
                        if (PluginUtil.isWebPlugin(fileInfo.mFileName)) {
                            FileDownloadManager.getInstance().cancel(fileInfo.getFilePath(), true);
                        }else
                        {
                            handleInstallFailure(plugin, fileInfo);
                        }
                    }
                } catch (Exception e) {
                    // Any exception from install or the reporting steps is reported as a failed
                    // install.
                    handleInstallFailure(plugin, fileInfo);
                } finally {
                    synchronized (PluginInstallManager.class) {
                        // Removing the key in finally lets a later install request for this plugin
                        // proceed even after a failure.
                        pendingTasks.remove(plugin.pluginId + "install");
                    }
                }

            }
        }.start();

    }

    private void handleInstallFailure(final AbsPlugin plugin, final FileDownloadInfor fileInfo)
    {
        // Status drops to 0, or to 7 when the newest known version counts as an update for this
        // plugin.
        fileInfo.mDownload_INFO.downloadStatus = 0;

        if (plugin.hasUpdate(PluginUtil.getPluginNewestVersion(plugin.pluginId))) {
            fileInfo.mDownload_INFO.downloadStatus = 7;
        }

        // Web plugins fail without a toast but still get the post and the broadcast.
        if (!PluginUtil.isWebPlugin(fileInfo.mFileName)) {
            APP.showToast(R.string.install_fail);
        }
        PluginDownloadManager.postDownloadMessage(fileInfo);

        // 发送安装失败广播
        Intent intent = new Intent("action_plugin_install");
        intent.putExtra("pluginId", plugin.pluginId);
        intent.putExtra("pluginVersion", plugin.getCurrVersion());
        intent.putExtra("actionSuccess", false);
        ActionManager.sendBroadcast(intent);
    }

    public void uninstallPlugin(final AbsPlugin plugin, final FileDownloadInfor fileInfo)
    {
        // Always shows the progress dialog.
        uninstallPluginWithProgress(plugin, fileInfo, true);
    }

    /**
     * Uses a key separate from install, so an install and an uninstall of the same plugin do not
     * block each other.
     */
    public void uninstallPluginWithProgress(final AbsPlugin plugin, final FileDownloadInfor fileInfo, final boolean showProgress)
    {

        if (plugin == null || fileInfo == null) {
            return;
        }
        synchronized (PluginInstallManager.class) {
            if (pendingTasks.get(plugin.pluginId + "uninstall") != null) {
                return;
            }
            pendingTasks.put(plugin.pluginId + "uninstall", new Object());
        }

        if (showProgress) {
            // The dialog is posted to the application handler, since the caller may not be on the
            // UI thread.
            IreaderApplication.getInstance().getHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    APP.showProgressDialog(APP.getString(R.string.plugin_uninstalling));

                }
            });
        }

        TaskExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    // On success the download record under the plugin id's path is cancelled; on
                    // failure only a toast is shown.
                    if (plugin.uninstall()) {
                        // 删除下载信息
                        String filePath = FileDownloadConfig.getDownloadFullPath(plugin.pluginId);
                        FileDownloadManager.getInstance().cancel(filePath, true);
                    } else {
                        String mess = APP.getString(R.string.uninstall_failed);
                        APP.showToast(mess);
                    }
                } catch (Exception e) {

                } finally {
                    // The key is cleared and the dialog is hidden on every outcome, including when
                    // no dialog was shown; the status post happens on the handler after that.
                    synchronized (PluginInstallManager.class) {
                        pendingTasks.remove(plugin.pluginId + "uninstall");
                    }
                    IreaderApplication.getInstance().getHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            APP.hideProgressDialog();
                            PluginDownloadManager.postDownloadMessage(fileInfo);
                        }
                    });
                }
            }
        });
    }

    public boolean isInstalling(final AbsPlugin plugin)
    {
        synchronized (PluginInstallManager.class) {
            // Checks only the install key, under the same lock the install path uses.
            return pendingTasks.get(plugin.pluginId + "install") != null;
        }
    }

}
