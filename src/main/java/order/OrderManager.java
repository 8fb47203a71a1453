package order;

import android.text.TextUtils;

import app.payment2.AutoOrderManager;
import app.payment2.ChapterDownloader;

/**
 * The order the fee page is showing: the current session of {@link AutoOrderManager}, whose
 * request answered with the order page.
 */
public class OrderManager {

    private static final OrderManager instance = new OrderManager();

    public static OrderManager getInstance() {
        return instance;
    }

    /** The order page of the current session, or null when there is none. */
    public CachedPage getPendingPage() {
        ChapterDownloader session = AutoOrderManager.getInstance().getCurrentSession();
        if (session == null || TextUtils.isEmpty(session.getResponseBody())) {
            return null;
        }
        return new CachedPage(session.getRequestUrl(), session.getResponseBody());
    }

    /** The order was paid: its session is kept to be finished. */
    public void onOrderSuccess() {
        AutoOrderManager.getInstance().markDirty();
    }

    /** The paid order is complete: its download goes on. */
    public void onOrderFinished() {
        AutoOrderManager.getInstance().saveIfDirty();
    }

    /** A paid order still waits to be finished. */
    public boolean isOrderPending() {
        return AutoOrderManager.getInstance().isDirty();
    }

    /** The order failed or was cancelled: its session is dropped. */
    public void clearOrder() {
        AutoOrderManager.getInstance().clearCurrent();
    }

    /** Forgets the current session without cancelling its request. */
    public void reset() {
        AutoOrderManager.getInstance().clearCurrentState();
    }
}
