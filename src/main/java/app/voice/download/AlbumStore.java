package app.voice.download;

import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;

import java.util.List;

/**
 * 听书专辑/章节存储接口。
 * 统一管理专辑信息、章节列表、音频 URL、token 等资源的读写与清理，
 * 底层存储介质不对上层暴露。
 */
public interface AlbumStore {

    // ======================== 专辑管理 ========================

    /**
     * 从文件加载专辑。
     *
     * <p><b>语义：</b>查文件 → 读 → 标 timeStamp → 回写文件刷时间 →
     * 回调 onSuccess。解析失败回调 onFailure；文件不存在或内容为空时直接回调 onSuccess。</p>
     */
    void loadAlbumInfo(String ablumId, BatchDownloaderManager.CompletionCallback callback);

    /**
     * 删除专辑目录与章节列表文件，并清除播放器中该专辑的章节。
     */
    void deleteAlbum(String ablumId);

    // ======================== 音频 token/url ========================

    /**
     * Get the cached album asset (token + URL) for a chapter.
     *
     * @param albumId album ID
     * @param audioId audio/chapter ID
     * @return cached asset, or null if not found
     */
    AlbumAssetBean getAlbumAsset(int albumId, int audioId);

    /**
     * Save an album asset (token + URL) to storage.
     *
     * @param albumAsset the asset to save;
     *                   if null, does nothing
     */
    void saveAlbumAsset(AlbumAssetBean albumAsset);

    // ======================== 音频数据 ========================

    /**
     * Check if the audio data file exists for a chapter.
     *
     * @param albumId album ID
     * @param audioId audio/chapter ID
     * @return true if the audio data file exists
     */
    boolean hasChapterFile(int albumId, int audioId) throws Exception;

    /**
     * Filter a list of chapter IDs to only those that have audio files present.
     *
     * @param albumId album ID
     * @param chapterIds chapter IDs to filter
     * @return subset of chapterIds that have audio files
     */
    List<Integer> filterExistingChapters(int albumId, List<Integer> chapterIds);

    /**
     * Delete audio data file, token file, and temp file for a single chapter.
     */
    void deleteChapterFiles(String albumId, int chapterId);

    /**
     * 将旧存储格式的数据迁移到新存储格式中。<br/>
     * 注意，这是一个重量级的IO操作，需要遍历整个下载目录。
     */
    @Deprecated
    void migrateOldData();

}
