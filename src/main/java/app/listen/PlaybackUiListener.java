/*
 * Mirrors player and fee events into the playback notification held by PlayerNotifier. Every
 * update is wrapped in a Runnable passed to runOnUiThread, so these callbacks may be invoked from
 * any thread. Cancel, completion and media errors set the notification state to 0, and fee loading
 * sets LOADING. A state change updates or shows the notification, and a finished play task shows
 * it with state 0.
 */
package app.listen;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.voice.entity.ChapterBean;

import app.bookshelf.links.BookshelfSyncManager;
import app.util2.StringUtils;

public class PlaybackUiListener extends AbstractPlaybackListener {
    @Override
    public void onPlayerStateChanged(ChapterBean chapter, String bookName, int state) {
        this.notifyPlayerStateChanged(chapter, bookName, state);
    }

    @Override
    public void cancel(int drmStatus, int reason) {
        this.notifyUiState(0);
    }

    @Override
    public void loadFeeTasker(ChapterBean chapter) {
        this.notifyUiState(LoadingPlayerState.LOADING);
    }

    @Override
    public void loadPlayTaskerFinish(ChapterBean chapter, String token) {
        // The token argument goes where a book name is expected and is used only if the chapter
        // has no book name of its own.
        this.notifyPlayTaskLoaded(chapter, token, 0);
    }

    @Override
    public void onCompletion(ChapterBean chapter) {
        this.notifyUiState(0);
    }

    @Override
    public void onMediaError(int bookId, int feeType, Exception ex) {
        this.notifyUiState(0);
    }

    /**
     * 在主线程中刷新播放通知的状态
     *
     * @param chapter
     * @param newToken
     * @param state
     */
    private void notifyPlayerStateChanged(ChapterBean chapter, String newToken, int state) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlayerNotifier mgr = PlayerNotifier.getInstance();
                if (mgr == null || chapter == null) {
                    return;
                }
                // For the book already shown only the state changes; a different book gets a new
                // notification only in states 1 or 3, and other states for it are dropped.
                if (mgr.isSameBook(chapter.mBookId, chapter.mType)) {
                    // same album
                    mgr.updateState(state);
                } else if (state == 1
                        || state == 3) {
                    int bookId = chapter.mBookId;
                    String coverUrl = BookshelfSyncManager.getCoverUrl(chapter.mType, bookId);
                    // Here a non-blank caller-supplied name wins over the chapter's own name, the
                    // reverse of the preference in notifyPlayTaskLoaded.
                    String bookName = StringUtils.isBlank(newToken) ? chapter.mBookName : newToken;
                    mgr.showNotification(bookId, coverUrl, bookName, chapter.mChapterName, state,
                            chapter.mType);
                }
            }
        });
    }

    /**
     * 在主线程中显示章节的播放通知
     *
     * @param chapter
     * @param newBookName
     * @param state
     */
    private void notifyPlayTaskLoaded(ChapterBean chapter, String newBookName, int state) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int bookId = chapter.mBookId;
                String coverUrl = BookshelfSyncManager.getCoverUrl(chapter.mType, bookId);
                String bookName = StringUtils.isBlank(chapter.mBookName) ? newBookName : chapter.mBookName;
                String chapterName = chapter.mChapterName;
                PlayerNotifier mgr = PlayerNotifier.getInstance();
                mgr.showNotification(bookId, coverUrl, bookName, chapterName, state, chapter.mType);
            }
        });
    }

    private void notifyUiState(int state) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlayerNotifier.getInstance().updateState(state);
            }
        });
    }
}
