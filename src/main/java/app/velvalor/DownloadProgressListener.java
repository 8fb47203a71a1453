/*
 * Callback that reports a download's progress as a DownloadTaskInfo together with a boolean flag.
 */
package app.velvalor;

public interface DownloadProgressListener {

    public void onEventProgress(DownloadTaskInfo info, boolean bStatusChanged);

}
