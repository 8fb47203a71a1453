/*
 * Receives the price detail response for a set of shelf books and hands the outcome to the UI
 * thread. Events -1 and 0 post HideProgressTask. Event 5 with a String body is parsed here, on the
 * thread that delivered the event, and the result is posted with ShowDialogAfterRemindTask. A
 * batchIndex below zero marks an unbatched request; otherwise the posted task continues with
 * batchIndex + 1. Other events and non-string bodies are dropped.
 */
package app.bookshelf.links;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.item.PriceRemindList;
import com.torbedor.iReader.plugin.PluginRely;

import java.util.List;

public class PriceRemindDialogListener implements PluginRely.IPluginHttpListener {

    public final PriceRemindManager manager;
    public final List shelfBooks;
    public final int batchIndex;

    public PriceRemindDialogListener(PriceRemindManager manager, List shelfBooks, int batchIndex) {
        this.manager = manager;
        this.shelfBooks = shelfBooks;
        this.batchIndex = batchIndex;
    }

    @Override
    public <T> void onHttpEvent(int event, Object data, Object... params) {
        switch (event) {
            case -1:
            case 0:
                IreaderApplication.getInstance().runOnUiThread(new HideProgressTask(this));
                return;
            case 5:
                if (data != null && (data instanceof String)) {
                    PriceRemindList remindList = PriceRemindManager.runParsePriceRemindList(this.manager, (String) data);
                    IreaderApplication.getInstance().runOnUiThread(new ShowDialogAfterRemindTask(this, remindList));
                    return;
                }
                return;
            default:
                return;
        }
    }
}
