/*
 * Receives a price-remind response for a list of shelf books. Events -1 and 0 post
 * IncrementRemindCountTask. Event 5 with a String body is parsed on the delivering thread and
 * posted as ShowRemindDialogTask, which matches prices to the books. A non-negative batchIndex
 * makes either task continue with the next batch; other events and non-string bodies are dropped.
 */
package app.bookshelf.links;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.PluginRely;

import java.util.List;

public class PriceRemindHttpListener implements PluginRely.IPluginHttpListener {

    public final PriceRemindManager manager;
    public final List shelfBooks;
    public final int batchIndex;

    public PriceRemindHttpListener(PriceRemindManager manager, List shelfBooks, int batchIndex) {
        this.manager = manager;
        this.shelfBooks = shelfBooks;
        this.batchIndex = batchIndex;
    }

    @Override
    public <T> void onHttpEvent(int event, Object data, Object... params) {
        switch (event) {
            case -1:
            case 0:
                IreaderApplication.getInstance().runOnUiThread(new IncrementRemindCountTask(this));
                return;
            case 5:
                if (data != null && (data instanceof String)) {
                    IreaderApplication.getInstance().runOnUiThread(new ShowRemindDialogTask(this, PriceRemindManager.runParsePriceRemindList(this.manager, (String) data)));
                    return;
                }
                return;
            default:
                return;
        }
    }
}
