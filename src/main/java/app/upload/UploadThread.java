/*
 * Runs a CacheUploader's execute on its own thread, started by the constructor.
 */
package app.upload;

public class UploadThread extends Thread {

	public CacheUploader task;

	public UploadThread(CacheUploader task) {
		this.task = task;
		this.start();
	}

	@Override
	public void run() {
		if (task != null) {
			task.execute();
		}
	}
}
