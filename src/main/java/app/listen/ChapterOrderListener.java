/*
 * Declares, as abstract methods added to PluginRely.OnOrderListener, the hooks a subclass must
 * supply for a chapter's order flow. These cover retry, paid, order, login and pay required,
 * dismissal, login cancel, ready, free, locked, preview, status change, stop and progress.
 */
package app.listen;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.voice.entity.ChapterBean;

import audio.fee.DownloadTask2;

public abstract class ChapterOrderListener implements PluginRely.OnOrderListener {

    public abstract void onRetry();

    public abstract void onChapterPaid(ChapterBean chapter);

    public abstract void onOrderRequired(DownloadTask2 task, ChapterBean chapter);

    public abstract void onLoginRequired(DownloadTask2 task, ChapterBean chapter);

    public abstract void onPayRequired(DownloadTask2 task, ChapterBean chapter);

    public abstract void onDismiss();

    public abstract void onLoginCancel();

    public abstract void onChapterReady(ChapterBean chapter);

    /**
     * The only hook that returns a value: whether the given fee type, book and chapter may be
     * played.
     */
    public abstract boolean checkPlayable(int feeType, int bookId, int chapterId);

    public abstract void onChapterFree(ChapterBean chapter);

    public abstract void onChapterLocked(ChapterBean chapter);

    public abstract void onStatusChanged(int event);

    public abstract void onPlayStop();

    public abstract void onProgressUpdate(int vClubId, int positon);

    public abstract void onChapterPreview(ChapterBean chapter);
}
