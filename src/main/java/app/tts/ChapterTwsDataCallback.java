/*
 * Answers the native side's request for a chapter's TWS data by passing it to a weakly held
 * manager. Once that manager has been collected, it returns null instead of a list, so the caller
 * must handle null.
 */
package app.tts;

import com.torbedor.iReader.JNI.engine.JNITwsJsonData;
import com.torbedor.iReader.JNI.ui.JNIChapterTWSDataCallback;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.tools.LOG;

import java.lang.ref.WeakReference;
import java.util.List;

public class ChapterTwsDataCallback implements JNIChapterTWSDataCallback {

    public WeakReference<TWSManager> managerRef;

    public ChapterTwsDataCallback(TWSManager manager) {
        managerRef = new WeakReference<>(manager);
    }

    @Override
    public List<JNITwsJsonData> loadChapterTWSData(int chapterIndex) {
        if (managerRef != null && managerRef.get() != null) {
            LOG.D("TWSManager", "loadChapterTWSData...");
            // The manager's list is returned as it is, with no copy or filtering here.
            return managerRef.get().getChapterJsonData(chapterIndex);
        }
        return null;
    }
}
