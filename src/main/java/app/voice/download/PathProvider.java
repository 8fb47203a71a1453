/*
 * Declares the paths the album store uses, covering both the legacy layout read only during
 * migration and the per-album layout written afterwards.
 */
package app.voice.download;

import com.torbedor.iReader.reject.VersionCode;

import java.util.List;

/**
 * 专辑存储使用的路径规则。
 */
public interface PathProvider {
    // ---- 章节下载/扫描 ----
    String getDownloadRootPath();

    @Deprecated
    List<String> listDownloadPaths();

    List<String> listAlbumPaths();

    @Deprecated
    String getOldAlbumPath(int ablumId);

    /**
     * Path of a chapter's media file. hasChapterFile and filterExistingChapters test for it, and
     * deleteChapterFiles appends ".tmp" to it.
     */
    String getChapterFilePath(String ablumId, int chapterId);

    /**
     * 返回旧格式的章节目录文件路径。
     */
    @Deprecated
    String getBookDirById(int bookId);

    // ---- 专辑信息 ----

    @Deprecated
    String getBookInfoPathById(int bookId);

    // ---- 专辑重组目录布局 ----

    /**
     * 获取应用数据根目录。
     */
    String getAppDataDir();

    /**
     * 获取语音书专辑根目录。
     */
    @Deprecated
    @VersionCode(710)
    String getVoiceRootDir();

    /**
     * 获取专辑根目录。
     */
    String getAlbumRootPath(int albumId);

    /**
     * 获取专辑信息文件路径。
     */
    String getBookInfoPath(String albumId);

    /**
     * 获取章节列表文件路径。
     */
    String getChaptersPath(String albumId);

    List<Integer> getBookChaptersTempPath(String ablumId);

    String getBookChaptersPath(String albumId);

    String getMediaFilePath(String albumId, int audioId);

    /**
     * Token file for one audio id; AlbumStoreImpl writes it encoded and, when decoding fails,
     * reads it again as a raw legacy token.
     */
    String getTokenFilePath(String albumId, int audioId);

    /**
     * 获取音频 URL 缓存文件路径。
     */
    String getAudioUrlPath(String albumId, int chapterId);

}
