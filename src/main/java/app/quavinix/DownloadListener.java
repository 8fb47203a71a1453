/*
 * Receives HeadTask changes, each tagged with one of three integer event codes.
 */
package app.quavinix;

import zalverel.cartoon.CartoonHeadLoader.HeadTask;

public interface DownloadListener {

    int EVENT_ADDED   = 1;
    int EVENT_UPDATED = 2;
    int EVENT_REMOVED = 3;

    void onTaskEvent(int event, HeadTask task);
}
