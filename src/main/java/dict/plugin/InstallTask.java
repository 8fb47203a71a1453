/*
 * Runs one install-and-load pass on a worker thread, posting every callback to the application's
 * main handler. It first defers to an active manifest download, then, if the platform is not ready
 * to load, installs and checks compatibility, and finally loads the plugin class. On a network
 * that is neither none nor Wi-Fi it asks first, unless the user already agreed.
 */
package dict.plugin;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.plugin.PlatForm;

/** 安装任务
 * InstallTask
 */
public class InstallTask implements Runnable {
	public final PluginInstaller installer;
	public final InstallCallback callback;
	public final PlatForm formObj;
	public InstallTask(PluginInstaller installerargs, InstallCallback callbackargs, PlatForm formObjargs) {
		installer = installerargs;
		callback = callbackargs;
		formObj = formObjargs;
	}

	public void run() {
		// Reset so that loadPluginClass calls onDismiss only when this pass has shown the
		// installing state.
		PluginInstaller.setInstalling(installer, false);
		final Plug_Manifest manifest = installer.getManifest();
		if (null != manifest && manifest.cfgName != null) {
			FileDownload task = FileDownloadManager.getInstance().getTask(FileDownloadConfig.getDownloadFullPath(manifest.cfgName));
			if (null != task) {
				DOWNLOAD_INFO info = task.mFileProperty.mDownload_INFO;
				if (null != info) {
					int downloadStatus = info.downloadStatus;
					// Any status other than 4, 0 or 3 ends the pass with onFinish, and neither
					// install nor load is run.
					if (4 != downloadStatus && 0 != downloadStatus && 3 != downloadStatus) {
						if (null != callback) {
							IreaderApplication.getInstance().getHandler().post(new CompleteNotifier(this));
						}
						return;
					}
				}
			}
		}

		if (!formObj.isReadyLoad()) {
			// Set before onInstallStart is posted; it stays true through loading so that onDismiss
			// later closes that state.
			PluginInstaller.setInstalling(installer, true);
			if (null != callback) {
				IreaderApplication.getInstance().getHandler().post(new InstallingNotifier(this));
			}
			if (!installer.isInstall(0.0, true)) {
				if (null != callback) {
					IreaderApplication.getInstance().getHandler().post(new FinishNotifier(this));
				}
				return;
			}

			if (!installer.isCompatible()) {
				if (null != callback) {
					IreaderApplication.getInstance().getHandler().post(new ErrorNotifier(this));
				}
				return;
			}
		}

		// With no network or on Wi-Fi the plugin loads directly; on other networks the dialog is
		// shown first unless APP.mIsWifiPlay was already set by accepting it.
		if (Device.getNetType() != DeviceInfor.NET_TYPE_NONE && Device.getNetType() != DeviceInfor.NET_TYPE_WIFI) {
			if (!APP.mIsWifiPlay) {
				IreaderApplication.getInstance().getHandler().post(new WifiDialogRunnable(this));
			} else {
				if (!PluginInstaller.loadPlugin(installer, formObj, callback)) {
					;
				}
			}
		} else {
			if (!PluginInstaller.loadPlugin(installer, formObj, callback)) {
				;
			}
		}
	}
}
