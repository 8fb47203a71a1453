/*
 * Receives each HTTP event code and its message forwarded by an upload task.
 */
package app.backup;

public interface UploadListener {

	public void onUploadEvent(int event, Object msg);
}
