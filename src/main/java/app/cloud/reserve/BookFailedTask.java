/*
 * Runs after a failed book request. It clears the loader's loading-books flag and, when a listener
 * is set, either reports failure because no books are stored or reloads the stored books with the
 * view's sort mode.
 */
package app.cloud.reserve;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.BasePresenter;

public class BookFailedTask implements Runnable {
    public final BookCallback callback;
    public final int count;

    public BookFailedTask(BookCallback callback, int count) {
        this.callback = callback;
        this.count = count;
    }

    @Override
    public void run() {
        CloudReserveLoader.setLoadingBooks(callback.loader, false);
        if (callback.listener != null) {
            // A count of 0 leaves nothing to show, so onFail is reported.
            if (count < 1) {
                callback.listener.onFail();
                // The show event with status unload is sent only when getNetTypeImmediately does
                // not return -1.
                if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) != -1) {
                    EventMapData eventMapData = new EventMapData();
                    eventMapData.page_type = "my_book";
                    eventMapData.page_name = "我的书籍";
                    eventMapData.page_key = "";
                    eventMapData.cli_res_type = "show";
                    ArrayMap eventMapDataTemp = new ArrayMap();
                    eventMapDataTemp.put("status", "unload");
                    eventMapData.ext = eventMapDataTemp;
                    Util.showEvent(eventMapData);
                }
            } else {
                BasePresenter presenter = callback.presenter;
                // The reload is skipped if the presenter or its view is gone.
                if (presenter != null && presenter.getView() != null) {
                    callback.loader.loadBooks(callback.presenter.getView().getSortMode(), callback.listener);
                }
            }
        }
    }
}
