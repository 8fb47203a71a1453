/*
 * Sends one of the reader's ideas to the cloud, either as a backup of an edited idea or as a
 * delete request. Both paths build a JSON payload, encrypt its UTF-8 bytes with CryptoUtil and
 * post them through an HttpChannel. The channel's error event and event 6 go through notifyFailure
 * and notifySuccess, which post the callback to the main looper through the handler made in the
 * constructor. A request is dropped with no callback at all when the URL or content is blank, the
 * book's mBookID is 0, or the idea has no remark.
 */
package zalverel.idea;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.cloud.model.BookSyncPayload;
import app.cloud.model.DeleteIdeasPayload;
import app.util2.CryptoUtil;
import app.util2.StringUtils;

public class IdeaUploader {
    public final String tag = "IdeaUploader";
    public BookItem bookItem;
    /**
     * Bound to the main looper, so onSuccess and onFailure always run on the main thread,
     * whichever thread raised the HTTP event.
     */
    public Handler handler;

    public IdeaUploader(BookItem bookItem) {
        this.bookItem = bookItem;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * A null callback means the caller wants no result, so nothing is posted.
     */
    private void postFailure(final UploadCallback callback) {
        if (callback == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure();
            }
        });
    }

    private void postSuccess(final UploadCallback callback) {
        if (callback == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    /**
     * Every early return here, and any exception caught below, ends the upload without calling
     * onSuccess or onFailure, so a caller must not wait on the callback.
     */
    private void uploadJson(String content, String url, final UploadCallback callback) {
        if (StringUtils.isBlank(url) || StringUtils.isBlank(content))
            return;
        if (bookItem.mBookID == 0)
            return;

        LOG.I(tag, content);
        try {
            byte[] bytes = CryptoUtil.encrypt(content.getBytes("UTF-8"));
            HttpChannel channel = new HttpChannel();
            channel.setListener2(new HttpEventCallback() {
                @Override
                public void onHttpEvent(HttpRequest identity, int event, Object state) {
                    // Only the error event and event 6 reach the callback; every other event is
                    // ignored.
                    switch (event) {
                        case PluginRely.HTTP_EVENT_ON_ERROR:
                            notifyFailure(IdeaUploader.this, callback);
                            break;

                        case 6:
                            notifySuccess(IdeaUploader.this, callback);
                            break;
                    }
                }
            });
            channel.postBytesIdentity(url, bytes);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * These static helpers let the anonymous HttpEventCallback reach the host's private posting
     * methods.
     */
    public static void notifyFailure(final IdeaUploader host, final UploadCallback callback) {
        host.postFailure(callback);
    }

    public static void notifySuccess(final IdeaUploader host, final UploadCallback callback) {
        host.postSuccess(callback);
    }

    /**
     * 同步用户想法 （单个想法）
     * <b>仅修改</b>，删除的请使用deleteIdea删除!
     */
    public void backupIdea(LocalIdeaBean bean, UploadCallback callback) {
        // Ideas of type 1 and ideas with an empty remark are never backed up.
        if (bean.getIdeaType() == 1) {
            return;
        }
        if (TextUtils.isEmpty(bean.remark)) {
            return;
        }
        BookSyncPayload.BookEntry book = new BookSyncPayload.BookEntry(bookItem);

        // Percent-anchored ideas go up as scale notes. Any other bean must be a BookHighLight, or
        // the cast throws ClassCastException.
        if (bean.isPercent()) {
            book.addScaleNote((PercentIdeaBean) bean);
        } else {
            book.addNote((BookHighLight) bean);
        }
        BookSyncPayload payload = new BookSyncPayload();
        payload.addBook(book);
        uploadJson(payload.getJSONObject().toString(), URL.appendURLParam(URL.URL_BACKUP), callback);
    }

    /**
     * 删除用户想法
     */
    public void deleteIdea(LocalIdeaBean bean, UploadCallback callback) {
        // A delete is sent only for an idea that has a remark, which matches the rule backupIdea
        // uses before it uploads.
        if (TextUtils.isEmpty(bean.getRemark())) {
            return;
        }
        DeleteIdeasPayload payload = new DeleteIdeasPayload(bean, bookItem);
        uploadJson(payload.getJSONObject().toString(), URL.appendURLParam(URL.URL_CLOUD_DEL), callback);
    }

    /**
     * 回调接口
     */
    public interface UploadCallback {
        void onSuccess();

        void onFailure();
    }
}
