/*
 * Handles the buttons of the non-Wi-Fi prompt: index 1 or 12 dismisses through the callback, 11
 * sets APP.mIsWifiPlay so later tasks skip the prompt and then loads the plugin, and any other
 * index is ignored.
 */
package dict.plugin;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

/** 非Wifi网络提示对话框的按钮监听
 * WifiDialogListener
 */
public class WifiDialogListener implements IDefaultFooterListener {
	public final WifiDialogRunnable runnable;
	public WifiDialogListener(WifiDialogRunnable runnableargs) {
		runnable = runnableargs;
	}

	@Override
	public void onEvent(int index, Object obj) {
		if (index == 1 || index == 12) {
			if (null != runnable.task.callback) {
				runnable.task.callback.onDismiss();
			}
		} else if (index == 11) {
			APP.mIsWifiPlay = true;
			if (!PluginInstaller.loadPlugin(runnable.task.installer, runnable.task.formObj, runnable.task.callback)) {
				;
			}
		}
	}
}
