/*
 * Posted to the main handler when the installed plugin fails isCompatible; calls onDismiss, then
 * onError.
 */
package dict.plugin;

/** 安装时异常的通知接口
 * ErrorNotifier
 */
public class ErrorNotifier implements Runnable {
	public final InstallTask task;
	public ErrorNotifier(InstallTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.callback.onDismiss();
		task.callback.onError();
	}
}
