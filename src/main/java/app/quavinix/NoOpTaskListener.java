/*
 * Implements AlbumStore with no storage behind it: lookups find nothing, and saves, deletes,
 * migration and loading do nothing.
 */
package app.quavinix;

import app.voice.download.AlbumStore;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;

import java.util.List;

public class NoOpTaskListener implements AlbumStore {
    @Override
    public AlbumAssetBean getAlbumAsset(int albumId, int chapterId) {
        return null;
    }

    @Override
    public List<Integer> filterExistingChapters(int albumId, List<Integer> chapterIds) {
        // Returns null rather than an empty list, so callers must check for null before iterating.
        return null;
    }

    @Override
    public boolean hasChapterFile(int albumId, int chapterId) throws Exception {
        // Never throws despite the throws clause; every chapter counts as absent.
        return false;
    }

    @Override
    public void saveAlbumAsset(AlbumAssetBean asset) {

    }

    @Override
    public void migrateOldData() {

    }

    @Override
    public void deleteChapterFiles(String albumId, int chapterId) {

    }

    @Override
    public void deleteAlbum(String albumId) {

    }

    /**
     * The callback is never invoked, so a caller waiting for completion gets no answer.
     */
    @Override
    public void loadAlbumInfo(String albumId, final BatchDownloaderManager.CompletionCallback callback) {

    }

}
