/*
 * Implements the album store on plain files, taking every path from the pathProvider field. Token
 * and URL files are written through Util.encrypt by saveAlbumAsset and read back through the same
 * call by getAlbumAsset; if that read or parse throws, getAlbumAsset treats the token file as raw
 * text instead. migrateOldData drives scanBookItems, which reads each legacy album info and
 * chapter catalog and rewrites the catalog through migrateChapters; it then writes one new album
 * info file per album. Each new-format write goes through writeJsonFile, which also trims the
 * target directory, while loadAlbumInfo runs on TaskExecutor and reports through its callback.
 */
package app.voice.download;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.MediaBookItem;
import com.torbedor.iReader.voice.entity.MediaChapterItem;
import com.torbedor.iReader.voice.entity.MediaDataResult;

import zalverel.cache.CacheTrimmer;
import app.player.entry.ChapterXmlParser;
import zalverel.task.TaskExecutor;
import app.listen.AudioPlayManager;
import app.util2.JsonUtils;
import app.util2.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * 基于文件系统的 AlbumStore 实现。
 *
 * <p>路径层委托 {@link #pathProvider}。</p>
 */
public class AlbumStoreImpl implements AlbumStore {

    public static final String LOG_TAG = "iVr0541b2r";

    /**
     * Size and count limits given to every CacheTrimmer built here, together with the ".a" suffix;
     * writeJsonFile and loadAlbumInfo use the same pair.
     */
    public static final int CACHE_MAX_SIZE = 1000;

    public static final int CACHE_MAX_COUNT = 10;

    /**
     * Public and replaceable; every path in this class except the album root in deleteAlbum comes
     * from it, so one provider must answer both the legacy and the new locations for migration to
     * find and remove files.
     */
    public PathProvider pathProvider = new TingStorePaths();

    public MediaDataResult mediaDataResult;

    public static Object LOCK = new Object();

    /**
     * 从文件读取章节目录列表
     */
    @Deprecated
    private List<MediaChapterItem> readChapterList(String filePath, int freeChapterNum)
            throws JSONCodeException, JSONException {
        // Returns null both for a missing file and for a parse failure; scanBookItems treats
        // either case as "skip this album".
        if (!FILE.isExist(filePath)) return null;
        List<MediaChapterItem> result = null;
        try {
            String fileContent = FILE.read(filePath);
            result = ChapterXmlParser.parseChapters(fileContent, freeChapterNum);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            // A catalog that fails to parse is deleted, so a later scan finds it missing and skips
            // the album again.
            FILE.delete(filePath);
        }
        return result;
    }

    // ======================== 迁移辅助方法 ========================

    /**
     * List<MediaBookItem> → List<VoiceAlbumInfo>
     */
    private List<VoiceAlbumInfo> toVoiceAlbumInfos(List<MediaBookItem> items) {
        // Builds one VoiceAlbumInfo per item, in order. mPicUrl fills both the picture and cover
        // fields, and the chapter count becomes a string. The album type is fixed at 26, the same
        // value migrateChapters sets on every chapter.
        List<VoiceAlbumInfo> infos = new ArrayList<>();
        for (MediaBookItem item : items) {
            VoiceAlbumInfo info = new VoiceAlbumInfo();
            info.mVoiceAlbumId = item.mBookId;
            info.mAlbumName = item.mBookName;
            info.mTotalPrograms = String.valueOf(item.mChapterCount);
            info.mAuthor = item.mAuthor;
            info.mPicUrl = item.mPicUrl;
            info.mPlayer = item.mPlayer;
            info.mCoverPic = item.mPicUrl;
            info.count = item.count;
            info.storageSpace = item.storageSpace;
            info.mAlbumType = String.valueOf(26);
            infos.add(info);
        }
        return infos;
    }

    /**
     * List<MediaChapterItem> → 新格式章节列表文件
     */
    private void migrateChapters(int bookId, String bookName, List<MediaChapterItem> chapterItems) {
        List<ChapterBean> chapters = new ArrayList<>();
        for (MediaChapterItem item : chapterItems) {
            ChapterBean chapter = new ChapterBean();
            chapter.mBookId = bookId;
            chapter.mChapterId = item.mChapterId;
            chapter.mChapterName = item.mChapterName;
            chapter.mBookName = bookName;
            chapter.mType = 26;
            chapter.mDuration = item.getDuration();
            chapter.isFree = item.mIsFree ? 1 : 0;
            chapter.mSize = String.valueOf(item.mSize);
            chapters.add(chapter);
        }
        // Wraps the chapter array in a response-shaped envelope: code 0, msg "success", and the
        // list under body.detail.programList.
        String content = "{\"code\":0,\"msg\":\"success\",\"body\":{\"commonHeader\":\"\",\"detail\":{\"pageInfo\":{},\"programList\":"
                + JSON.toJSONString(chapters)
                + "}}}";
        String oldDir = pathProvider.getBookDirById(bookId);
        String newPath = pathProvider.getBookChaptersPath(String.valueOf(bookId));
        // Deletes the legacy catalog at oldDir and then writes the new chapter list, so after this
        // call the album's chapters exist only in the new format.
        writeJsonFile(oldDir, newPath, content);
        LOG.D(LOG_TAG, "迁移节目信息 " + JSON.toJSONString(chapters));
    }

    /**
     * 从旧专辑信息文件读取专辑信息
     *
     * @param albumInfoDir 旧专辑信息文件路径
     * @return 读取到的专辑信息
     */
    @Deprecated
    private MediaBookItem readBookItem(String albumInfoDir) {
        // Returns null for a missing file, empty content or a JSON parse error; the error is only
        // logged, and scanBookItems skips such albums.
        File albumInfoFile = new File(albumInfoDir);// 旧专辑信息文件
        if (!albumInfoFile.exists()) return null;
        String oldJson = FILE.read(albumInfoDir);
        if (TextUtils.isEmpty(oldJson)) return null;
        MediaBookItem mediaBookItem = null;
        try {
            mediaBookItem = PluginRely.jsonToObject(oldJson, MediaBookItem.class);
        } catch (JSONCodeException | JSONException e) {
            LOG.E("log", e.getMessage());
        }
        return mediaBookItem;
    }

    /**
     * 将数据写到指定文件里面
     */
    @Deprecated
    public static void writeJsonFile(String dir, String newPath, String fileContent) {
        // Order matters: the old file is deleted first, then the target's directory is created and
        // the file is written. Only after that is the directory trimmed with the class limits.
        FILE.deleteFileSafe(dir); // 删除旧文件
        //缓存淘汰
        File srcDir = FILE.createDirWithFile(newPath);
        FILE.writeFile(fileContent.getBytes(), newPath);
        CacheTrimmer trimmer = new CacheTrimmer(srcDir,".a", CACHE_MAX_SIZE, CACHE_MAX_COUNT);
        trimmer.trim();
    }

    /**
     * 扫描旧存储路径下的所有有效专辑信息
     */
    @Deprecated
    private List<MediaBookItem> scanBookItems() throws Exception {
        // Works in two passes. The first maps each album directory name under the download root to
        // the chapter ids taken from its ".abk" file names. The second migrates each album's
        // catalog and fills in count and storageSpace from those ids.
        List<MediaBookItem> mediaBookItems = new ArrayList<>();
        String downloadPath = pathProvider.getDownloadRootPath();
        if (!FILE.isDirExist(downloadPath)) return mediaBookItems;
        File dirDownload = new File(downloadPath);
        Map<Integer, List<Integer>> abkFile = new LinkedHashMap<>();
        File[] downloadAlbum = dirDownload.listFiles();
        for (File file : downloadAlbum) {
            String albumPath = file.getAbsolutePath();
            if (!FILE.isDirExist(albumPath)) continue;
            File[] albumDir = file.listFiles();
            List<Integer> chapters = new ArrayList<>();
            for (File chapter : albumDir) {
                String chapterPath = chapter.getAbsolutePath();
                if (FILE.isExist(chapterPath) && !StringUtils.isNullString(chapter.getName())) {
                    if (chapter.getName().endsWith(".abk")) {//映射关系
                        // The id is the file name up to the last dot, so "45.abk" gives 45. A
                        // non-numeric prefix throws NumberFormatException, which ends the whole
                        // scan and is caught in migrateOldData.
                        int chapterId = Integer.parseInt(chapter.getName().substring(0, chapter.getName().lastIndexOf(".")));
                        chapters.add(chapterId);
                    }
                }
            }
            if (!StringUtils.isNullString(file.getName())) {
                // Directory names must parse as integers. The LinkedHashMap keeps albums in
                // directory-listing order.
                abkFile.put(Integer.parseInt(file.getName()), chapters);
            }
        }
        if (abkFile.isEmpty()) return mediaBookItems;
        Set<Map.Entry<Integer, List<Integer>>> entries = abkFile.entrySet();
        for (Map.Entry<Integer, List<Integer>> entry : entries) {
            String oldDir = pathProvider.getBookInfoPathById(entry.getKey());
            //读取旧数据
            MediaBookItem mediaBookItem = readBookItem(oldDir);
            if (mediaBookItem == null) continue;
            //读取旧章节
            List<MediaChapterItem> oldCatalog = readChapterList(pathProvider.getBookDirById(mediaBookItem.mBookId), mediaBookItem.mFreeChapterNum);
            if (oldCatalog == null) continue;
            //写入新章节
            migrateChapters(mediaBookItem.mBookId, mediaBookItem.mBookName, oldCatalog);
            List<Integer> itemList = entry.getValue();
            // Sums the media file lengths for the ids found. File.length gives 0 for a missing
            // file, so files of 1000 and 2500 bytes plus one missing file give 3500.
            long storageSpace = 0L;
            for (int ii : itemList) {
                String path = pathProvider.getChapterFilePath(String.valueOf(mediaBookItem.mBookId), ii);
                File file = new File(path);
                storageSpace += file.length();
            }
            // count is the number of ".abk" entries found, not the size of the migrated catalog.
            mediaBookItem.count = entry.getValue().size();
            mediaBookItem.storageSpace = storageSpace;
            mediaBookItems.add(mediaBookItem);
        }
        return mediaBookItems;
    }

    // ==================== 音频 token/url ====================

    @Override
    public AlbumAssetBean getAlbumAsset(int ablumId, int chapterId) {
        AlbumAssetBean assets = null;
        String tokenPath= null;
        String urlPath = null;
        Exception readError;
        try {
            // New-format read: Util.encrypt turns the token file back into JSON for an
            // AlbumAssetBean. A bean whose album or audio id differs from the request yields null,
            // and the URL file is decoded the same way.
            tokenPath = pathProvider.getTokenFilePath(String.valueOf(ablumId), chapterId);
            urlPath = pathProvider.getAudioUrlPath(String.valueOf(ablumId), chapterId);
            String tokenJson = FILE.read(tokenPath);
            String jsonString = Util.encrypt(tokenJson);
            assets = JsonUtils.parseObject(jsonString, AlbumAssetBean.class);
            if (assets == null) return null;
            if (assets.mAlbumId != ablumId) return null;
            if (assets.mAudioId != chapterId) return null;
            assets.mUrl = Util.encrypt(FILE.read(urlPath));
            return assets;
        } catch (Exception ex) {
            readError = ex;
            LOG.E("log", ex.getMessage());
        }

        // 旧版数据处理
        if (!TextUtils.isEmpty(tokenPath) && FILE.isExist(tokenPath)) {
            try {
                assets = new AlbumAssetBean();
                assets.mToken = FILE.read(tokenPath);
                assets.mAlbumId = ablumId;
                assets.mAudioId = chapterId;
                assets.mTokenType = "3";
                if (assets.mAlbumId != ablumId) return null;
                if (assets.mAudioId != chapterId) return null;
                if (!TextUtils.isEmpty(urlPath) && FILE.isExist(urlPath)) {
                    assets.mUrl = FILE.read(urlPath);
                }
            } catch (Exception e) {
                LOG.E("log", readError.getMessage());
            }
        }

        return assets;
    }

    @Override
    public List<Integer> filterExistingChapters(int ablumId, List<Integer> chapterIds) {
        // Keeps input order and duplicates. Only the chapter media file is checked, not the token
        // or URL files.
        List<Integer> ids = new ArrayList<>();
        for (int chapterId : chapterIds) {
            String path = pathProvider.getChapterFilePath(String.valueOf(ablumId), chapterId);
            if (FILE.isExist(path)) {
                ids.add(chapterId);
            }
        }
        return ids;
    }

    @Override
    public void deleteChapterFiles(String ablumId, int chapterId) {
        final String mediaFilePath = pathProvider.getChapterFilePath(ablumId, chapterId);
        final String tokenFilePath = pathProvider.getTokenFilePath(ablumId, chapterId);
        // The temporary file name is the media path with ".tmp" appended, so "a/1" becomes
        // "a/1.tmp".
        final String mediaTempFilePath = mediaFilePath + ".tmp";
        FILE.delete(mediaFilePath);
        FILE.delete(tokenFilePath);
        FILE.delete(mediaTempFilePath);
    }

    /**
     * 扫描下载路径下的旧数据，并写入新格式的专辑信息与章节列表。
     */
    @Override
    public void migrateOldData() {
        try {
            List<MediaBookItem> mediaBookItems = scanBookItems();
            // Nothing is written when the scan finds no album with both a readable info file and a
            // readable catalog.
            if (mediaBookItems.isEmpty()) return;
            //根据原来专辑信息进行生成
            List<VoiceAlbumInfo> vais = toVoiceAlbumInfos(mediaBookItems);
            for (VoiceAlbumInfo info : vais) {
                // Each new info file replaces the legacy one, because writeJsonFile deletes the
                // old info path first. The JSON includes the count and storageSpace computed
                // during the scan.
                String oldDir = pathProvider.getBookInfoPathById(info.mVoiceAlbumId);
                String fileContent = JSON.toJSONString(info);
                String newPath = pathProvider.getBookInfoPath(String.valueOf(info.mVoiceAlbumId));
                writeJsonFile(oldDir, newPath, fileContent);
            }
        } catch (Exception e) {
            // A failure anywhere, including a non-numeric directory name during the scan, stops
            // all remaining albums and is only logged.
            LOG.E("log", e.getMessage());
            LOG.E(LOG_TAG, "数据迁移异常 " + e.getMessage());
        }
    }

    // ======================== 专辑管理 ========================

    /**
     * {@inheritDoc} 详见接口契约。
     */
    @Override
    public void loadAlbumInfo(final String bookId, final BatchDownloaderManager.CompletionCallback callback) {
        // The path and File are resolved on the caller's thread. Reading, rewriting and the
        // callback happen on a TaskExecutor thread, so the callback cannot assume the caller's
        // thread.
        final String infoPath = pathProvider.getBookInfoPath(bookId);
        final File infoFile = new File(infoPath);
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (infoFile.exists()) {
                    String oldJson = FILE.read(infoPath);
                    if (!TextUtils.isEmpty(oldJson)) {
                        try {
                            VoiceAlbumInfo info = PluginRely.jsonToObject(oldJson, VoiceAlbumInfo.class);
                            //专辑文件操作进行择优淘汰
                            info.timeStamp = System.currentTimeMillis();
                            String fileContent = JSON.toJSONString(info);
                            File srcDir = FILE.createDirWithFile(infoPath);
                            FILE.writeFile(fileContent.getBytes(), infoPath);
                            CacheTrimmer trimmer = new CacheTrimmer(srcDir,
                                    ".a", CACHE_MAX_SIZE, CACHE_MAX_COUNT);
                            trimmer.trim();
                        } catch (JSONCodeException | JSONException e) {
                            LOG.E("log", e.getMessage());
                            callback.onFailure();
                            return;
                        }
                    }
                }
                callback.onSuccess();
            }
        });
    }

    /**
     * {@inheritDoc} 详见接口契约。
     */
    @Override
    public void deleteAlbum(final String ablumId) {
        // The album root is built by concatenating getAppDataDir, "files/" and the id, so
        // getAppDataDir must end with a separator.
        final String albumRoot = pathProvider.getAppDataDir() + "files/" + ablumId;
        FILE.deleteDirectorySafe(new File(albumRoot));
        FILE.delete(pathProvider.getChaptersPath(ablumId));
        // The player is cleared only for a non-empty id. The id must also be numeric, otherwise
        // parseInt throws after the files are already gone. Type 26 matches the type used during
        // migration.
        if (!StringUtils.isNullString(ablumId)) {
            AudioPlayManager.getInstance().clearChaptersIfBook(26, Integer.parseInt(ablumId));
        }
    }

    // ======================== 音频Assets ========================

    /**
     * {@inheritDoc} 详见接口契约。
     */
    @Override
    public void saveAlbumAsset(AlbumAssetBean assets) {
        if (assets == null) return;
        final String urlPath = pathProvider.getAudioUrlPath(String.valueOf(assets.mAlbumId), assets.mAudioId);
        final String tokenPath = pathProvider.getTokenFilePath(String.valueOf(assets.mAlbumId), assets.mAudioId);
        // Both parent directories are created before writing. The token file gets the whole bean
        // as JSON, mUrl included, passed through Util.encrypt. The URL file is written only for a
        // non-blank mUrl; otherwise any existing URL file is left as it was.
        FILE.createDirWithFile(urlPath);
        FILE.createDirWithFile(tokenPath);
        final String token = JsonUtils.toJson(assets);
        FILE.writeFile(Util.encrypt(token).getBytes(), tokenPath);
        if (!StringUtils.isBlank(assets.mUrl)) {
            FILE.writeFile(Util.encrypt(assets.mUrl).getBytes(), urlPath);
        }
    }

    @Override
    public boolean hasChapterFile(int ablumId, int chapterId) throws Exception {
        // Tests the same media file path that filterExistingChapters checks.
        String chapterFilePath = pathProvider.getChapterFilePath(String.valueOf(ablumId), chapterId);
        return FILE.isExist(chapterFilePath);
    }
}
