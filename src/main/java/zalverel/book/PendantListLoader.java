package zalverel.book;

import com.torbedor.iReader.app.IreaderApplication;

import zalverel.bean.PendantListHolder;

/**
 * Loads the pendant list of a book (the VIP toast and the like) from the promotion server, which
 * is not reachable in this build: every load answers an empty list on the main thread.
 */
public class PendantListLoader {

    public interface PendantListListener {
        void onSuccess(PendantListHolder holder);

        void onLoadFail();
    }

    private final PendantListListener listener;

    public PendantListLoader(PendantListListener listener) {
        this.listener = listener;
    }

    public void load(String bookId) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess(new PendantListHolder());
                }
            }
        });
    }
}
