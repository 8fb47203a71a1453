/*
 * Posted just after InstallTask marks the installer as installing; calls onInstallStart on the
 * main thread.
 */
package dict.plugin;

public class InstallingNotifier implements Runnable {
	public final InstallTask task;

	public InstallingNotifier(InstallTask task) {
		this.task = task;
	}

	@Override
    public void run() {
		task.callback.onInstallStart();
	}
}
