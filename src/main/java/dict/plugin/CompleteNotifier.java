/*
 * Posted when InstallTask finds the manifest download in another status; calls onFinish only,
 * without onDismiss.
 */
package dict.plugin;

/** 安装完成的通知接口
 * CompleteNotifier
 */
public class CompleteNotifier implements Runnable {
	public final InstallTask task;
	public CompleteNotifier(InstallTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.callback.onFinish();
	}
}
