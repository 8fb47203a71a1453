/*
 * Restarts TTS playback at a stored chapter and position through a weakly held manager, so a
 * queued task does not keep the manager alive. If the manager has been collected, run does
 * nothing.
 */
package app.tts;

import com.torbedor.iReader.read.Tws.TWSManager;

import java.lang.ref.WeakReference;

public class ChapterRefreshTask implements Runnable {
    public int chapterIndex;
    public int position;
    public boolean forceLoad;
    public WeakReference<TWSManager> managerRef;

    public ChapterRefreshTask(int chapterIndex, int position, boolean forceLoad, TWSManager manager) {
        this.chapterIndex = chapterIndex;
        this.position = position;
        this.forceLoad = forceLoad;
        this.managerRef = new WeakReference<>(manager);
    }

    @Override
    public void run() {
        // The field values are read when the task runs, so changing them before it runs changes
        // what is started.
        if (managerRef != null && managerRef.get() != null) {
            managerRef.get().startPlayback(chapterIndex, position, forceLoad);
        }
    }
}
