/*
 * Asks the cloud server to delete books by posting their ids as a bookIds form body, and reports
 * the outcome through DeleteCallback. Every report passes the stored bookIds and bookUnique back
 * with a code: 5 when the response string arrives, and 0 on an HTTP error or when there are no ids
 * to send.
 */
package zalverel.cloud;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

public class BookDeleter {
    public String bookIds;
    public String bookUnique;

    public HttpChannel channel;
    public DeleteCallback callback;
    public BookDeleter(String book_ids,String book_unique){
        bookIds = book_ids;
        bookUnique = book_unique;
    }

    public void cancel(){
        if(channel != null){
            channel.cancel();
        }
        channel = null;
    }

    public void delete(DeleteCallback cb){
        callback = cb;

        LOG.I("tryDelete", "tryDelete mBookIds:" + bookIds);
        // Null or empty ids end here with code 0 and no request, so channel stays null.
        if(bookIds == null || bookIds.length() == 0){
            if(callback != null){
                callback.onDeleteResult(0, bookIds, bookUnique);
            }
            return;
        }

        channel = new HttpChannel();
        channel.setListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int event, Object param) {
                // Only the finish-string and error events reach the callback; any other event is
                // ignored.
                switch (event) {
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        if (callback != null) {
                            callback.onDeleteResult(5, bookIds, bookUnique);
                        }

                        break;
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        if (callback != null) {
                            callback.onDeleteResult(0, bookIds, bookUnique);
                        }

                        break;
                }
            }
        });
        try {
            String url = URL.appendURLParam(URL.URL_CLOUD_DELBOOK);
            channel.postBytes(url, ("bookIds=" + bookIds).getBytes("UTF-8"));
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public interface DeleteCallback{
        void onDeleteResult(int code, String bookUrl, String bookUnique);
    }
}
