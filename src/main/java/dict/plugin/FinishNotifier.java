/*
 * Posted when isInstall fails after install starts; calls onDismiss then onFinish on the main
 * thread.
 */
package dict.plugin;

public class FinishNotifier implements Runnable {
	public final InstallTask task;

	public FinishNotifier(InstallTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.callback.onDismiss();
		task.callback.onFinish();
	}
}
