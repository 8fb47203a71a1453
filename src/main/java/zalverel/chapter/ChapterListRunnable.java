package zalverel.chapter;

import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.List;

/**
 * Hands a loaded chapter list to the listener of its ChapterLoadHandler, on the thread it is posted
 * to: the book, how many chapters came, and the chapters.
 */
public class ChapterListRunnable implements Runnable {

    public final ChapterLoadHandler handler;
    public final String response;
    public final List<ChapterBean> chapters;

    public ChapterListRunnable(ChapterLoadHandler handler, String response, List<ChapterBean> chapters) {
        this.handler = handler;
        this.response = response;
        this.chapters = chapters;
    }

    @Override
    public void run() {
        if (handler.listener != null) {
            // The list response names no sort order, so none is passed.
            handler.listener.onFinish(handler.bookId, chapters.size(), null, chapters);
        }
    }
}
