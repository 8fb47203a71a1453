package app.maintab.recommend;

import com.torbedor.iReader.DB.SPHelper;

/**
 * Selection and sort state of the local file list. On the Wi-Fi transfer client the list picks
 * files to upload; otherwise it picks files to import. Sort modes are kept across visits.
 */
public class LocalBookPresenter {

    public static final String KEY_SORT_STATE = "local_book_sort_state_";
    /** The key of the file list's own sort mode. */
    public static final int SORT_KEY_LIST = 1;

    public boolean wifiClient;

    public LocalBookPresenter(boolean wifiClient) {
        this.wifiClient = wifiClient;
    }

    public boolean isWifiClient() {
        return wifiClient;
    }

    /** The sort mode stored under key, 0 when the list was never sorted. */
    public int getSortState(int key) {
        return SPHelper.getInstance().getInt(KEY_SORT_STATE + key, 0);
    }

    public void setSortMode(int sortMode) {
        SPHelper.getInstance().setInt(KEY_SORT_STATE + SORT_KEY_LIST, sortMode);
    }
}
