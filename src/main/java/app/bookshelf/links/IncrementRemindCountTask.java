/*
 * Handles a failed price-remind request on the UI thread: a batched listener starts loading the
 * next batch, and an unbatched one does nothing.
 */
package app.bookshelf.links;

public class IncrementRemindCountTask implements Runnable {

    public final PriceRemindHttpListener listener;

    public IncrementRemindCountTask(PriceRemindHttpListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (this.listener.batchIndex >= 0) {
            PriceRemindManager.runLoadBatch(this.listener.manager, this.listener.batchIndex + 1);
        }
    }
}
