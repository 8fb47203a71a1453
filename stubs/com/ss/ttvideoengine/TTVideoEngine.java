// Stand-in for the Volcengine video engine (com.ss.ttvideoengine), which no public registry serves:
// the engine plays and preloads nothing here.
package com.ss.ttvideoengine;

public class TTVideoEngine {

    /**
     * No preload task is ever queued here, so there is none to cancel.
     */
    public static void cancelAllPreloadTasks() {
    }
}
