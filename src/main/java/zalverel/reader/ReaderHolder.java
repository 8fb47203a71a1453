package zalverel.reader;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.task.ReadDuration;

/**
 * The reader in front, as the app's foreground and background switches see it: while the app is
 * in the background, the open book's reading time does not run.
 */
public class ReaderHolder {

    private static final ReaderHolder instance = new ReaderHolder();

    public static ReaderHolder getInstance() {
        return instance;
    }

    /** True while the current activity is the reader with a book open. */
    public static boolean isActive() {
        return instance.currentReadDuration() != null;
    }

    /** The app came to the front: the reading time runs again. */
    public void resume() {
        ReadDuration duration = currentReadDuration();
        if (duration != null) {
            duration.start();
        }
    }

    /** The app went to the background: the reading time stops. */
    public void pause() {
        ReadDuration duration = currentReadDuration();
        if (duration != null) {
            duration.pause();
        }
    }

    private ReadDuration currentReadDuration() {
        if (!(APP.getCurrActivity() instanceof Activity_BookBrowser_TXT)) {
            return null;
        }
        BookBrowserFragment fragment = ((Activity_BookBrowser_TXT) APP.getCurrActivity()).mBrowserFragment;
        return fragment == null ? null : BookBrowserFragment.getReadDuration(fragment);
    }
}
