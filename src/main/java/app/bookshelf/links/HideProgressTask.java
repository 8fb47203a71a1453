/*
 * Handles a failed price detail request on the UI thread. A batched listener moves delivery on to
 * the next batch index, and an unbatched one just hides the progress dialog.
 */
package app.bookshelf.links;

import com.torbedor.iReader.plugin.PluginRely;

public class HideProgressTask implements Runnable {

    public final PriceRemindDialogListener listener;

    public HideProgressTask(PriceRemindDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (this.listener.batchIndex >= 0) {
            PriceRemindManager.runDeliverBatchResult(this.listener.manager, this.listener.batchIndex + 1);
        } else {
            PluginRely.hideProgressDialog();
        }
    }
}
