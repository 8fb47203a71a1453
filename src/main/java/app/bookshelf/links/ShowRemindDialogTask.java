/*
 * Runs on the UI thread after a price-remind response. It matches the parsed prices to the
 * listener's shelf books, then loads the next batch if the request was batched.
 */
package app.bookshelf.links;

import com.torbedor.iReader.bookshelf.item.PriceRemindList;

public class ShowRemindDialogTask implements Runnable {

    public final PriceRemindHttpListener listener;
    public final PriceRemindList remindList;

    public ShowRemindDialogTask(PriceRemindHttpListener listener, PriceRemindList remindList) {
        this.listener = listener;
        this.remindList = remindList;
    }

    @Override
    public void run() {
        PriceRemindManager.runMatchShelfBooksWithPrices(this.listener.manager, this.listener.shelfBooks, this.remindList);
        if (this.listener.batchIndex >= 0) {
            PriceRemindManager.runLoadBatch(this.listener.manager, this.listener.batchIndex + 1);
        }
    }
}
