/*
 * Clears cached data on its own thread. The constructor prepares the thread and a FileUtils
 * cleaner, and start() runs run() there: it posts a tip, empties the given cache path and the
 * internal cache directory, deletes the book data directory and sends message 900 to the handler.
 * cancel() sets the cleaner's cancelled flag, which run resets to false before clearing begins.
 */
package zalverel.settings;

import android.os.Handler;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;

import app.download.BookDataManager;
import app.file.FileUtils;

public class CacheClearTask implements Runnable {

    public Handler handler;
    public String cachePath;
    public Thread worker;
    public FileUtils cleaner;

    public CacheClearTask(Handler handler, String cachePath) {
        this.handler = handler;
        this.cachePath = cachePath;
        this.cleaner = new FileUtils();
        // The thread is created once, so start() may be called only once; a second Thread.start
        // throws IllegalThreadStateException.
        this.worker = new Thread(this);
    }

    public void start() {
        worker.start();
    }

    public synchronized void cancel() {
        if (cleaner != null) {
            cleaner.setCancelled(true);
        }
    }

    @Override
    public void run() {
        // The tip is posted through APP, but only when a handler was supplied, so a handler-less
        // task runs silently.
        if (handler != null) {
            APP.sendMessage(3, APP.getString(R.string.tip_hint_cache_clean));
        }
        BEvent.event("mu0506");
        cleaner.setCancelled(false);
        cleaner.clearDirectory(cachePath, false);
        cleaner.clearDirectory(PATH.getCacheDirInternal(), false);
        BookDataManager.deleteTwsDataDir();
        // tell the presenter that cleaning has finished
        if (handler != null) {
            handler.sendEmptyMessage(900);
        }
    }
}
