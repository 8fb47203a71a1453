/*
 * Callback with one method for a successful load and one for a failed one.
 */
package app.magazine;

public interface LoadCallback {
	public void onSuccess();
	public void onFail();
}
