/*
 * Declares what a download task exposes: start, pause, cancel and reset controls, request headers
 * and params, progress counts and tagged extra values.
 */
package app.task;

import java.util.HashMap;

public interface DownloadTask2 {

    void reset();

    boolean isRunning();

    void setHeaders(HashMap<String, String> headers);

    void setParams(HashMap<String, Object> params);

    void setProgress(int count, int max);

    Object getExtra(String tag);

    void start();

    void pause();

    void cancel();


}
