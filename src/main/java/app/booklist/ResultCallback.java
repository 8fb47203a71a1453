/*
 * Reports the outcome of an operation: a result code on success, or a failure with no details.
 */
package app.booklist;

public interface ResultCallback {
	void onSuccess(int resultCode);

	void onError();
}
