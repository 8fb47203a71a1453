package zalverel.book;

import com.torbedor.iReader.app.IreaderApplication;

import java.util.ArrayList;
import java.util.List;

import zalverel.bean.pendant.BuyInfo;
import zalverel.bean.pendant.FloatMessage;
import zalverel.bean.pendant.PendantData;
import zalverel.bean.pendant.PendantExtra;

/**
 * Loads the pendants of a book: the promotion widgets the server places on reading pages (buy
 * offer, pendant, extra offer, floating messages). They are ads; no ad service is reachable in
 * this build, so every load answers, on the main thread, that the book has none.
 */
public class PendantLoader {

    public interface PendantListener {
        void onPendantsLoaded(BuyInfo buyInfo, PendantData pendant, PendantExtra extra, List<FloatMessage> messages);

        void onLoadFail();
    }

    private final PendantListener listener;

    public PendantLoader(PendantListener listener) {
        this.listener = listener;
    }

    public void load(String bookId) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPendantsLoaded(null, null, null, new ArrayList<FloatMessage>());
                }
            }
        });
    }
}
