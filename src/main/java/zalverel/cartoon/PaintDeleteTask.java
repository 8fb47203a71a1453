/*
 * Thread that deletes a book's downloaded cartoon chapters one at a time. For each chapter it
 * removes the chapter directory, the cached page entry and the edit selection, and refreshes the
 * download state. After the loop it saves the book's page cache and sends message 202 with the ids
 * actually deleted.
 */
package zalverel.cartoon;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.ArrayList;

import zalverel.cartoon2.CartoonDownloadHelper;
import app.quavinix.CartoonDownloadManager;
import app.quavinix.PaintHeadCache;

/**
 * 漫画章节删除任务
 *
 */
public class PaintDeleteTask extends Thread {

    public boolean cancelled;
    public String bookId;
    public ArrayList<Integer> chapterIds;

    public PaintDeleteTask(String bookId, ArrayList<Integer> chapterIds) {
        this.bookId = bookId;
        this.chapterIds = chapterIds;
        cancelled = false;
    }

    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public void run() {
        int size = chapterIds == null ? 0 : chapterIds.size();
        ArrayList<Integer> deleted = new ArrayList<>();
        // cancel is checked before each chapter, so a chapter in progress finishes, and the cache
        // save and message still follow with the ids done so far.
        for (int i = 0; i < size && !cancelled; i++) {
            int chapterId = chapterIds.get(i);
            String dir = PATH.getPaintPath(bookId, String.valueOf(chapterId));
            FILE.deleteFileSafe(new File(dir));
            PaintHeadCache.getInstance().removePage(bookId, chapterId);
            CartoonDownloadHelper.removeSelectedItem("Cartoon_Download_Edit", chapterId);
            CartoonDownloadManager.getInstance().updateTaskState(bookId, chapterId);
            deleted.add(chapterId);
        }
        PaintHeadCache.getInstance().save(bookId);
        // 通知已删除的章节
        APP.sendMessage(202, deleted);
    }
}
