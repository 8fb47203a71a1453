/*
 * Parses a JSON array of chapters on its own thread, stamps each chapter with the loader's
 * bookType and bookId, and marks chapters that are already downloaded as finished. The list
 * reaches the listener through ListDeliverTask, or ErrorDeliverTask when parsing gives null. Both
 * are posted to the application handler. After posting, the task asks AlbumRepository for chapters
 * from chapterStart.
 */
package app.voice.download;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.net.HttpChannel;

import zalverel.chapter.AlbumRepository;

import java.util.List;

public class ChapterLoadTask implements Runnable {

    public final String json;
    public final PluginRely.OnChapterLoadListener listener;
    public final OnlineAlbumLoader loader;
    public final int chapterStart;

    public ChapterLoadTask(OnlineAlbumLoader loader, String raw, PluginRely.OnChapterLoadListener l, int chapterStart) {
        this.loader = loader;
        this.json = raw;
        this.listener = l;
        this.chapterStart = chapterStart;
    }

    @Override
    public void run() {
        final List<ChapterBean> list = JSON.parseArray(json, ChapterBean.class);
        if (list != null) {
            for (ChapterBean item : list) {
                // These fields must be set before the isDownloaded check, because that check reads
                // them.
                item.mType = loader.bookType;
                item.mBookId = loader.bookId;
                if (BatchDownloaderManager.instance().isDownloaded(item.mBookId, item.mChapterId, item.mType)) {
                    item.mStatus = DownloadStatus.FINISH;
                }
            }
            // The listener is called from the application handler and not from this worker thread.
            IreaderApplication.getInstance().getHandler().post(new ListDeliverTask(this, list));
        } else {
            IreaderApplication.getInstance().getHandler().post(new ErrorDeliverTask(this));
        }
        // Runs after both the success and the failure post, with no listener attached and the
        // CACHE_ELSE_NET request type.
        AlbumRepository.requestChapters(loader.bookType, loader.bookId, chapterStart, 0, null,
                HttpChannel.CacheMode.CACHE_ELSE_NET.getRequstType());
    }
}
