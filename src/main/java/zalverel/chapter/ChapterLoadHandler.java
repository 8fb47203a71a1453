/*
 * HTTP callback that turns a chapter-list response into chapter objects for one book and passes
 * the result, or an error, to a listener. On a successful string response it parses the chapters
 * and fills in each chapter's book id, type and local file path. It then caches the raw response
 * under cacheKey and posts the list to the application handler. Parse or cache failures and
 * request errors are posted to the listener's onError instead, and any other event is ignored.
 */
package zalverel.chapter;

import android.accounts.NetworkErrorException;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.entity.ChapterBean;

import app.voice.download.DownloadMigrator;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import java.util.List;

import org.json.JSONException;

/**
 * HTTP回调：解析并加载章节列表
 * 事件5为请求成功，事件0为请求失败
 */
public final class ChapterLoadHandler implements HttpEventCallback {
    public final PluginRely.OnChapterLoadListener listener;
    public final int bookId;
    public final int type;
    public final String cacheKey;

    public ChapterLoadHandler(int bookId, int type, String cacheKey, PluginRely.OnChapterLoadListener listener) {
        this.bookId = bookId;
        this.type = type;
        this.cacheKey = cacheKey;
        this.listener = listener;
    }

    @Override
    public void onHttpEvent(HttpRequest task, int event, Object obj) {
        switch (event) {
            case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                try {
                    // A non-string payload, a parse failure, an empty list or a cache write
                    // failure all land in the catch below and reach onError.
                    String response = (String) obj;
                    List<ChapterBean> chapters = AlbumRepository.parseChapters(response);
                    if (chapters == null || chapters.size() == 0) {
                        // An empty or null list is turned into an exception so it follows the same
                        // error path as a parse failure.
                        throw new JSONException("\u7ae0\u8282\u4e2a\u6570\u4e3a0");
                    }

                    // 为每个章节设置书籍ID、类型和文件路径
                    for (ChapterBean chapter : chapters) {
                        if (chapter != null) {
                            chapter.mBookId = bookId;
                            chapter.mType = type;
                            // The path manager is chosen by type, and the path is keyed by the
                            // book id as a string plus the chapter id.
                            chapter.mFilePath = DownloadMigrator.getInstance()
                                    .getPathManager(type)
                                    .getChapterFilePath(String.valueOf(bookId), chapter.mChapterId);
                        }
                    }
                    // Cached only after parsing succeeded and the chapters were filled in, so a
                    // response that fails those steps is not stored.
                    AlbumRepository.saveChapterCache(cacheKey, response);

                    IreaderApplication.getInstance().getHandler().post(
                            new ChapterListRunnable(this, response, chapters)
                    );
                } catch (Exception exception) {
                    LOG.e(exception);
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The listener is null-checked on the handler thread, so a handler
                            // built without a listener only logs the failure.
                            if (listener != null) listener.onError(exception);
                        }
                    });
                }
                break;
            case PluginRely.HTTP_EVENT_ON_ERROR:
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            // A network type of -1 reports a NetworkErrorException, and any other
                            // value reports a plain Exception, so the listener can tell the two
                            // cases apart by exception type.
                            if (PluginRely.getNetType() == -1) {
                                listener.onError(new NetworkErrorException("\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5\u662f\u5426\u6b63\u5e38"));
                            } else {
                                listener.onError(new Exception("\u7ae0\u8282\u8bf7\u6c42\u9519\u8bef"));
                            }
                        }
                    }
                });
                break;
        }
    }


}
