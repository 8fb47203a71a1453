package zalverel.history;

import com.torbedor.iReader.read.Book.BookItem;

import zalverel.http2.HttpEventCallback;

public abstract class ShareSource {
    public Listener listener6;
    public HttpEventCallback bookLoader;
    public String url2;
    public String title;
    public String path2;

    public ShareSource(String url) {
        this.url2 = url;
    }

    public void setListener(Listener listener) {
        listener6 = listener;
    }

    public abstract void load(BookItem book, String path, int flags);

    /**
     * setListener stores this callback. onSuccess receives a title and onError a message.
     */
    public interface Listener {
        void onSuccess(String title);

        void onError(String msg);
    }
}
