/*
 * Keeps an insertion-ordered map of zip downloads keyed by file path, where a book's path is the
 * chapter directory plus the book id and .z. Every public instance method is synchronized on the
 * manager. deleteAndStart removes the file on disk and restarts a queued task for that book,
 * cancelTask cancels and drops a task then starts the first remaining one, and removeTask drops a
 * task without starting another.
 */
package app.velvalor;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.ebk3.VelvaLorZipDownload;
import com.torbedor.iReader.tools.FILE;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class VelvaLorZipManager {
    public static VelvaLorZipManager instance;
    public LinkedHashMap<String, VelvaLorZipDownload> velvaLorTasks = new LinkedHashMap<>();

    public static VelvaLorZipManager getInstance() {
        VelvaLorZipManager manager = instance;
        if (manager == null) {
            synchronized (VelvaLorZipManager.class) {
                return instance = new VelvaLorZipManager();
            }
        }
        return manager;
    }

    public synchronized void deleteAndStart(int bookID) {
        // Book id 0 is ignored; otherwise the file is deleted even when no task is queued for it.
        if (bookID == 0) {
            return;
        }
        String path = PATH.getChapDir() + bookID + ".z";
        FILE.delete(path);
        if (!this.velvaLorTasks.containsKey(path)) {
            return;
        }
        this.velvaLorTasks.get(path).start();
    }

    public synchronized void addChapterCache(int bookID, String uri) {
        // An empty uri or a path already in the map is skipped.
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        String path = PATH.getChapDir() + bookID + ".z";
        if (this.velvaLorTasks.containsKey(path)) {
            return;
        }
        new VelvaLorZipDownload().init(uri, path, 0, true);
    }

    public synchronized void cancelTask(String taskKey) {
        if (TextUtils.isEmpty(taskKey)) {
            return;
        }
        if (this.velvaLorTasks.containsKey(taskKey)) {
            this.velvaLorTasks.get(taskKey).cancel();
        }
        // The key is removed even if it was unknown, and the next task starts regardless.
        this.velvaLorTasks.remove(taskKey);
        startNext();
    }

    public synchronized void removeTask(String taskKey) {
        if (TextUtils.isEmpty(taskKey)) {
            return;
        }
        if (this.velvaLorTasks.containsKey(taskKey)) {
            this.velvaLorTasks.remove(taskKey);
        }
    }

    public synchronized void startNext() {
        if (this.velvaLorTasks.isEmpty()) {
            return;
        }
        // Starts only the oldest remaining entry, the first in insertion order.
        Iterator<Map.Entry<String, VelvaLorZipDownload>> it = this.velvaLorTasks.entrySet().iterator();
        if (it.hasNext()) {
            VelvaLorZipDownload obj = it.next().getValue();
            obj.start();
        }
    }
}
