/*
 * Receives the result of a chapter-list load for one book and chapter. It either hands the list to
 * PluginRely as a playlist and starts playback, or shows error status 3. Every outcome, including
 * errors, clears the manager's loading flag.
 */
package com.torbedor.iReader.read.Tws;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.List;

public class TWSManager$ChapterLoadListener implements PluginRely.OnChapterLoadListener {
    public final int bookId;

    public final String chapterId;

    public final TWSManager manager;

    public TWSManager$ChapterLoadListener(TWSManager manager, String chapterId, int bookId) {
        this.manager = manager;
        this.chapterId = chapterId;
        this.bookId = bookId;
    }

    @Override
    public void onError(Exception e) {
        PluginRely.showToast("加载音频失败，请稍后再试");
        TWSManager.setChapterListLoading(this.manager, false);
        // The error view is given a retry callback that repeats the same load with this listener's
        // ids.
        this.manager.showErrorWithCallback(3, "", new TWSManager$ChapterLoadListener$RetryRunnable(this));
    }

    @Override
    public void onFinish(int maxChapterId, int chapterIndex, String bookId, List data) {
        if (data == null || data.isEmpty()) {
            TWSManager.showErrorStatus(this.manager, 3);
            TWSManager.setChapterListLoading(this.manager, false);
            return;
        }
        // The chapter count is recorded from the list size even when the checks below then reject
        // the list.
        TWSManager.setChapterCount(this.manager, data.size());
        Object firstChapterObj = data.get(0);
        // Playback starts only when maxChapterId equals the value of TWSManager.getBookId and the
        // first element is a ChapterBean.
        if (maxChapterId == TWSManager.getBookId(this.manager) && (firstChapterObj instanceof ChapterBean)) {
            PluginRely.setPlaylist(data, this.chapterId);
            TWSManager.playTwsFromManager(this.manager);
        } else {
            TWSManager.showErrorStatus(this.manager, 3);
        }
        TWSManager.setChapterListLoading(this.manager, false);
    }
}
