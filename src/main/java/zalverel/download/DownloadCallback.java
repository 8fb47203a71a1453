package zalverel.download;

import com.torbedor.iReader.batch.model.DownloadData;

/**
 * The host of the downloaded-books list (DownloadAdapter): told of ticks, deletes and of a book
 * the user opens.
 */
public interface DownloadCallback {

    /**
     * The delete entry of a row's menu was chosen.
     */
    void onDeleteItem(DownloadData data);

    /**
     * A row was tapped outside edit mode: the book id, its name and its type (26, 27 audio, 28
     * comic).
     */
    void openItem(String id, String name, int type, boolean isPlay);

    void onCheckedCountChanged(int count);

    void onAllCheckedChanged(boolean allChecked);
}
