package zalverel.download;

import com.torbedor.iReader.batch.model.DownloadData;

/**
 * The host of one book's downloaded chapters (DownloadAdapter2): told of ticks, deletes and of a
 * chapter the user opens.
 */
public interface DownloadActionListener {

    void onCheckedCountChanged(int count);

    void onAllCheckedChanged(boolean allChecked);

    /**
     * An audio chapter was tapped outside select mode: its id, and the ids of every chapter in the
     * list as a JSON array, e.g. (5, "[3,5,8]").
     */
    void onChapterBatchDelete(int chapterId, String chapterIds);

    /**
     * The delete entry of a row's menu was chosen.
     */
    void onDeleteItem(DownloadData data);

    /**
     * A comic chapter was tapped outside select mode.
     */
    void onPaintItemClick(int cartoonId, int paintId, int pageId);
}
