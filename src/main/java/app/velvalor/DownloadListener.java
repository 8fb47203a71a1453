/*
 * Callback interface with one method each for success, failure and cancellation.
 */
package app.velvalor;

public interface DownloadListener {

    void onSuccess();

    void onFailure();

    void onCancel();

}
