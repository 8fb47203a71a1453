/*
 * Runs on the UI thread after a price detail response. It merges the parsed prices into the
 * listener's shelf books, then either moves on to the next batch index or, for an unbatched
 * request, hides the progress dialog.
 */
package app.bookshelf.links;

import com.torbedor.iReader.bookshelf.item.PriceRemindList;
import com.torbedor.iReader.plugin.PluginRely;

public class ShowDialogAfterRemindTask implements Runnable {

    public final PriceRemindDialogListener listener;
    public final PriceRemindList remindList;

    public ShowDialogAfterRemindTask(PriceRemindDialogListener listener, PriceRemindList remindList) {
        this.listener = listener;
        this.remindList = remindList;
    }

    @Override
    public void run() {
        PriceRemindManager.runMergeDetailPrices(this.listener.manager, this.listener.shelfBooks, this.remindList);
        if (this.listener.batchIndex >= 0) {
            PriceRemindManager.runDeliverBatchResult(this.listener.manager, this.listener.batchIndex + 1);
        } else {
            PluginRely.hideProgressDialog();
        }
    }
}
