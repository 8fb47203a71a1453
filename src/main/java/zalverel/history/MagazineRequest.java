package zalverel.history;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

/**
 * Downloads the recommendations of a magazine issue's cover page (a zip) to a file; the listener
 * hears the book's path when it has come, or when it failed.
 */
public class MagazineRequest extends ShareSource {

    public MagazineRequest(String url) {
        super(url);
    }

    /** version is the one the book has now; the server answers with a newer one, if any. */
    @Override
    public void load(final BookItem book, String path, int version) {
        savePath = path;
        HttpChannel channel = new HttpChannel();
        bookLoader = new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int event, Object data) {
                if (loadListener == null) {
                    return;
                }
                if (event == 7) {
                    loadListener.onSuccess(book.mFile);
                } else if (event == PluginRely.HTTP_EVENT_ON_ERROR) {
                    loadListener.onError(book.mFile);
                }
            }
        };
        channel.setListener2(bookLoader);
        channel.downloadFile(URL.appendURLParam(buildUrl(book, version)), path);
    }

    public String buildUrl(BookItem book, int version) {
        return url + "&bid=" + book.mBookID + "&ver=" + version;
    }
}
