/*
 * Holds a url, title and save path for an abstract book source: subclasses implement load, and
 * setListener stores a Listener whose callbacks take a title on success and a message on error.
 */
package zalverel.history;

import com.torbedor.iReader.read.Book.BookItem;

import zalverel.http2.HttpEventCallback;

public abstract class ShareSource {
    public Listener loadListener;
    public HttpEventCallback bookLoader;
    public String url;
    public String title;
    public String savePath;

    public ShareSource(String url) {
        this.url = url;
    }

    public void setListener(Listener listener) {
        loadListener = listener;
    }

    public abstract void load(BookItem book, String path, int flags);

    public interface Listener {
        void onSuccess(String title);

        void onError(String msg);
    }
}
