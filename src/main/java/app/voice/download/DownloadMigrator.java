/*
 * Moves download records and album metadata from an older on-disk layout into the task store.
 * migrateDownloadTasks reads the XML task lists for types 26 and 27 and rebuilds each DownloadTask
 * from its album info and chapter list. It merges them with DownloadTaskDao's stored tasks by book
 * and chapter id, then deletes the XML files and inserts the merged list. Each rebuild first tries
 * the info files at the current paths through loadCachedTask; if both are absent, it reads the
 * legacy files, converts them to VoiceAlbumInfo and ChapterBean, and rewrites them as JSON at the
 * current paths. albumInfoCache and chapterCache, keyed by file path, let later chapters of the
 * same album reuse already parsed files.
 */
package app.voice.download;

import android.text.TextUtils;

import zalverel.cache.CacheTrimmer;
import app.quavinix.CartoonPathProvider;
import app.quavinix.NoOpTaskListener;
import app.player.entry.ChapterXmlParser;
import app.util2.StringUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.batch.model.ClubAlbumItem;
import com.torbedor.iReader.batch.model.ClubAudioItem;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.core.download.logic.DownloadTask;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.MediaBookItem;
import com.torbedor.iReader.voice.entity.MediaChapterItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Both caches live as long as the singleton and are never cleared or locked in this class.
 */
public class DownloadMigrator {

    public static final String TAG = "rXD3zOyfo5";
    /**
     * volatile so that the double-checked locking in getInstance() gives other threads a fully
     * constructed object.
     */
    public static volatile DownloadMigrator instance;

    /**
     * Parsed album info keyed by the path it was read from; loadCachedTask reads and fills it,
     * while buildTaskFromLegacy only fills it.
     */
    public Map<String, VoiceAlbumInfo> albumInfoCache = new LinkedHashMap<>();
    /**
     * Parsed chapter lists keyed by file path, filled the same way as albumInfoCache.
     */
    public Map<String, List<ChapterBean>> chapterCache = new LinkedHashMap<>();

    /**
     * Passed with MAX_RETRY_COUNT to the CacheTrimmer built in rewriteJsonFile.
     */
    public static final int MAX_ENTRIES = 1000;
    public static final int MAX_RETRY_COUNT = 10;
    /**
     * Store and path pairs chosen by getFileManager and getPathManager: 27 selects the club pair,
     * 26 the media pair and 28 the voice pair.
     */
    public AlbumStore clubFileManager = new ClubFileManager();
    public PathProvider clubPathManager = new AlbumStorePaths();
    public AlbumStore mediaFileManager = new AlbumStoreImpl();
    public PathProvider mediaPathManager = new TingStorePaths();
    public AlbumStore voiceFileManager = new NoOpTaskListener();
    public PathProvider voicePathManager = new CartoonPathProvider();

    public static DownloadMigrator getInstance() {
        // The first check skips locking once the instance exists; the second, inside the lock,
        // stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (DownloadMigrator.class) {
                if (instance == null) {
                    instance = new DownloadMigrator();
                }
            }
        }
        return instance;
    }

    /**
     * Any code other than 26, 27 or 28 throws RuntimeException, e.g. getFileManager(29); callers
     * in this class pass only 26 or 27.
     */
    public AlbumStore getFileManager(int type) {
        switch (type) {
            case 28:
                return voiceFileManager;
            case 27:
                return clubFileManager;
            case 26:
                return mediaFileManager;
            default:
                throw new RuntimeException("createFileManager类型不对");
        }
    }

    public PathProvider getPathManager(int type) {
        switch (type) {
            case 28:
                return voicePathManager;
            case 27:
                return clubPathManager;
            case 26:
                return mediaPathManager;
            default:
                throw new RuntimeException("createPath类型不对");
        }
    }

    /**
     * Reads the DownTasker elements of the file at the type's download root path and returns the
     * restored tasks keyed by media file path. A missing file gives an empty map. A non-numeric
     * book_id, chapter_id or file_size throws NumberFormatException out of the method, and when
     * two elements share a media path the later one is kept.
     */
    @Deprecated
    public Map<String, DownloadTask> loadTasksFromXml(int type) throws Exception {
        Map<String, DownloadTask> map = new LinkedHashMap<>();
        String downLoadXmlPath = getPathManager(type).getDownloadRootPath();
        if (!FILE.isExist(downLoadXmlPath)) {
            return map;
        }
        // Parses the whole file as DOM; a malformed file throws up to migrateDownloadTasks, which
        // logs it.
        DocumentBuilder dbBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = dbBuilder.parse(new File(downLoadXmlPath));
        Element root = doc.getDocumentElement();
        NodeList nodeList = root.getElementsByTagName("DownTasker");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element element = (Element) nodeList.item(i);
            int bookId = Integer.parseInt(element.getAttribute("book_id"));
            int chapterId = Integer.parseInt(element.getAttribute("chapter_id"));
            long fileSize = Long.parseLong(element.getAttribute("file_size"));
            // restoreTask returns null when no album or chapter info matches, and such entries are
            // dropped, so the map can be shorter than the node list.
            DownloadTask task = restoreTask(bookId, chapterId, type);
            if (task != null) {
                // The size comes from the XML attribute, not from the rebuilt task.
                task.mFileSize = fileSize;
                map.put(task.mMediaFilePath, task);
            }
        }
        return map;
    }

    /**
     * Tries the current-layout info files first, and the legacy files only if both current ones
     * are absent; if exactly one current file exists, it returns null.
     */
    @Deprecated
    private DownloadTask restoreTask(int bookId, int chapterId, int type) throws Exception {
        String oldBookInfoPath = getPathManager(type).getBookInfoPath(String.valueOf(bookId));
        String oldChapterInfoPath = getPathManager(type).getChaptersPath(String.valueOf(bookId));
        if (FILE.isExist(oldBookInfoPath) && FILE.isExist(oldChapterInfoPath)) {
            return loadCachedTask(bookId, chapterId, oldBookInfoPath, oldChapterInfoPath);
        }
        // Neither file is at the current location: fall back to the legacy layout
        if (!FILE.isExist(oldBookInfoPath) && !FILE.isExist(oldChapterInfoPath)
                && !FILE.isExist(oldBookInfoPath) && !FILE.isExist(oldChapterInfoPath)) {
            // In the legacy layout the album info file is found by id, and the book directory path
            // is passed on as the chapter source.
            String bookInfoPath = getPathManager(type).getBookInfoPathById(bookId);
            String chapterInfoPath = getPathManager(type).getBookDirById(bookId);
            // One existing legacy path is enough; buildTaskFromLegacy returns null itself if the
            // album info cannot be read.
            if (FILE.isExist(bookInfoPath) || FILE.isExist(chapterInfoPath)) {
                return buildTaskFromLegacy(bookId, chapterId, type, bookInfoPath, chapterInfoPath);
            }
            return null;
        }
        return null;
    }

    /**
     * Converts legacy album and chapter data to the current format, writes them at the current
     * paths, then builds the task for chapterId.
     */
    @Deprecated
    private DownloadTask buildTaskFromLegacy(int bookId, int chapterId, int type, String bookInfoPath, String chapterInfoPath) throws Exception {
        List<ChapterBean> chapters;
        VoiceAlbumInfo voiceAlbumInfo = readLegacyAlbumInfo(type, bookInfoPath);
        if (voiceAlbumInfo != null) {
            albumInfoCache.put(bookInfoPath, voiceAlbumInfo);
            // Deletes the legacy album file and writes the converted JSON at the current path, so
            // once the chapter file is also rewritten, a later restoreTask for this book takes the
            // loadCachedTask branch.
            rewriteJsonFile(getPathManager(type).getBookInfoPathById(bookId), getPathManager(type).getBookInfoPath(String.valueOf(bookId)), JSON.toJSONString(voiceAlbumInfo));
            chapters = loadChapters(bookId, voiceAlbumInfo.mAlbumName, type, chapterInfoPath);
            if (chapters != null) {
                chapterCache.put(chapterInfoPath, chapters);
            }
        } else {
            chapters = null;
        }
        // mAlbumType must be non-empty because it is parsed below as the task's type; a
        // non-numeric value throws NumberFormatException.
        if (voiceAlbumInfo == null || StringUtils.isNullString(voiceAlbumInfo.mAlbumType) || chapters == null) {
            return null;
        }
        // Linear search for the first chapter whose id equals chapterId; if none matches, chapter
        // stays null and the method returns null.
        ChapterBean chapter = null;
        Iterator<ChapterBean> iterator = chapters.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            ChapterBean next = iterator.next();
            if (next.mChapterId == chapterId) {
                chapter = next;
                break;
            }
        }
        if (chapter != null) {
            DownloadTask task = new DownloadTask(bookId, voiceAlbumInfo.mAlbumName, chapterId, chapter.mChapterName, Integer.parseInt(voiceAlbumInfo.mAlbumType));
            // Restored tasks start stopped with download status 0, the same state that
            // loadCachedTask sets.
            task.mDownloadInfo.downloadStatus = 0;
            task.mStatus = DownloadStatus.STOP;
            return task;
        }
        return null;
    }

    /**
     * Checks the caches first and parses a file only on a miss; a file that fails to parse is not
     * cached, so it is read again on the next call.
     */
    private DownloadTask loadCachedTask(int bookId, int chapterId, String bookInfoPath, String chapterInfoPath) throws Exception {
        ChapterBean chapter = null;
        VoiceAlbumInfo voiceAlbumInfo = albumInfoCache.get(bookInfoPath);
        List<ChapterBean> chapters = chapterCache.get(chapterInfoPath);
        if (voiceAlbumInfo == null) {
            voiceAlbumInfo = readAlbumInfo(bookInfoPath);
            if (voiceAlbumInfo != null) {
                albumInfoCache.put(bookInfoPath, voiceAlbumInfo);
            }
        }
        if (chapters == null) {
            chapters = readChapters(chapterInfoPath);
            if (chapters != null) {
                chapterCache.put(chapterInfoPath, chapters);
            }
        }
        // Same requirements as in buildTaskFromLegacy: parsed info, a non-empty numeric album type
        // and a chapter list, then a linear search for chapterId.
        if (voiceAlbumInfo != null && !StringUtils.isNullString(voiceAlbumInfo.mAlbumType) && chapters != null) {
            Iterator<ChapterBean> iterator = chapters.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                ChapterBean next = iterator.next();
                if (next.mChapterId == chapterId) {
                    chapter = next;
                    break;
                }
            }
            if (chapter != null) {
                DownloadTask downloadTask = new DownloadTask(bookId, voiceAlbumInfo.mAlbumName, chapterId, chapter.mChapterName, Integer.parseInt(voiceAlbumInfo.mAlbumType));
                downloadTask.mStatus = DownloadStatus.STOP;
                downloadTask.mDownloadInfo.downloadStatus = 0;
                return downloadTask;
            }
            return null;
        }
        return null;
    }

    // Merges the tasks from the old XML lists into the stored tasks, skipping ones already present
    @Deprecated
    public void migrateDownloadTasks() {
        // Any exception from parsing, lookup or the DAO is logged and ends the migration. The XML
        // files are deleted only in saveMigratedTasks, so a failure before that point leaves them
        // for the next run.
        try {
            // Both XML lists are read before anything is written or deleted.
            Map<String, DownloadTask> downloadTask = loadTasksFromXml(26);
            Map<String, DownloadTask> downloadTask1 = loadTasksFromXml(27);
            // Adds the type 26 tasks to the type 27 map; where both share a media path, the type
            // 26 task replaces the other.
            downloadTask1.putAll(downloadTask);
            // With nothing to migrate, it returns without touching the DAO or deleting any file.
            if (downloadTask1.isEmpty()) {
                return;
            }
            List<DownloadTask> migratedTasks = new ArrayList<>(downloadTask1.values());
            DownloadTaskDao downloadTaskDao = DownloadTaskDao.getInstance();
            List<DownloadTask> existTasks = downloadTaskDao.queryAll();
            for (DownloadTask task : migratedTasks) {
                boolean exists = false;
                // Tasks are identified by the pair (book id, chapter id): a migrated task with the
                // same pair as a stored one, e.g. book 5 chapter 3, is skipped. Added tasks join
                // existTasks, so a later duplicate in migratedTasks is skipped too.
                for (DownloadTask exist : existTasks) {
                    if (exist.mBookId == task.mBookId && exist.mChapterId == task.mChapterId) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    existTasks.add(task);
                }
            }
            // The full list, stored tasks plus new ones, is handed over for insertion.
            saveMigratedTasks(mediaPathManager.getDownloadRootPath(), clubPathManager.getDownloadRootPath(), existTasks);
        } catch (Exception e) {
            LOG.E(TAG, "migrateDownloadTaskSilently出错 " + e.getMessage());
        }
    }

    /**
     * Returns null for a missing or empty file or on a JSON parse error.
     */
    private VoiceAlbumInfo readAlbumInfo(String bookInfoPath) {
        if (FILE.isExist(bookInfoPath)) {
            String bookInfo = FILE.read(bookInfoPath);
            if (!TextUtils.isEmpty(bookInfo)) {
                try {
                    return PluginRely.jsonToObject(bookInfo, VoiceAlbumInfo.class);
                } catch (JSONCodeException | JSONException e) {
                    LOG.e(e);
                }
            }
        }
        return null;
    }

    /**
     * Type 27 is parsed as ClubAlbumItem and type 26 as MediaBookItem; any other type, a missing
     * or empty file, or a parse error returns null.
     */
    @Deprecated
    private VoiceAlbumInfo readLegacyAlbumInfo(int type, String bookInfoPath) {
        if (FILE.isExist(bookInfoPath)) {
            String bookInfo = FILE.read(bookInfoPath);
            if (!TextUtils.isEmpty(bookInfo)) {
                try {
                    if (27 == type) {
                        return convertClubAlbum(PluginRely.jsonToObject(bookInfo, ClubAlbumItem.class));
                    }
                    if (26 == type) {
                        return convertMediaBook(PluginRely.jsonToObject(bookInfo, MediaBookItem.class));
                    }
                } catch (JSONCodeException | JSONException e) {
                    LOG.e(e);
                }
            }
        }
        return null;
    }

    /**
     * Copies fields one to one; mPicUrl also fills mCoverPic, and mAlbumType is fixed to "26".
     */
    @Deprecated
    private VoiceAlbumInfo convertMediaBook(MediaBookItem clubBook) {
        VoiceAlbumInfo albumInfo = new VoiceAlbumInfo();
        albumInfo.mVoiceAlbumId = clubBook.mBookId;
        albumInfo.mAlbumName = clubBook.mBookName;
        albumInfo.mTotalPrograms = String.valueOf(clubBook.mChapterCount);
        albumInfo.mAuthor = clubBook.mAuthor;
        albumInfo.mPicUrl = clubBook.mPicUrl;
        albumInfo.mPlayer = clubBook.mPlayer;
        albumInfo.mCoverPic = clubBook.mPicUrl;
        albumInfo.count = clubBook.count;
        albumInfo.storageSpace = clubBook.storageSpace;
        albumInfo.mAlbumType = String.valueOf(26);
        return albumInfo;
    }

    /**
     * A null input gives null; mAuthor is set to an empty string and mAlbumType is fixed to "27".
     */
    @Deprecated
    private VoiceAlbumInfo convertClubAlbum(ClubAlbumItem clubAlbum) {
        if (clubAlbum == null) {
            return null;
        }
        VoiceAlbumInfo albumInfo = new VoiceAlbumInfo();
        albumInfo.mVoiceAlbumId = clubAlbum.mAlbumId;
        albumInfo.mAlbumName = clubAlbum.mAlbumName;
        albumInfo.mTotalPrograms = String.valueOf(clubAlbum.mAudioMaxCount);
        albumInfo.mAuthor = "";
        albumInfo.mPicUrl = clubAlbum.mPicUrl;
        albumInfo.mPlayer = clubAlbum.mPlayer;
        albumInfo.mCoverPic = clubAlbum.mCoverPic;
        albumInfo.count = clubAlbum.count;
        albumInfo.storageSpace = clubAlbum.storageSpace;
        albumInfo.mAlbumType = String.valueOf(27);
        return albumInfo;
    }

    /**
     * First tries the wrapped form body.detail.programList; a JSONException from the outer parse
     * falls back to reading the text as a bare ChapterBean array. A missing or empty file returns
     * null.
     */
    private List<ChapterBean> readChapters(String chapterInfoPath) throws Exception {
        if (FILE.isExist(chapterInfoPath)) {
            String chapterInfo = FILE.read(chapterInfoPath);
            if (!TextUtils.isEmpty(chapterInfo)) {
                try {
                    JSONArray array = new JSONObject(chapterInfo)
                            .optJSONObject("body")
                            .optJSONObject("detail")
                            .optJSONArray("programList");
                    return JSON.parseArray(array.toString(), ChapterBean.class);
                } catch (JSONException e) {
                    return JSON.parseArray(chapterInfo, ChapterBean.class);
                }
            }
        }
        return null;
    }

    /**
     * Converts the legacy chapter file by type, 27 as a JSON array of ClubAudioItem and 26 through
     * ChapterXmlParser, and writes the result at the current chapter path; other types return
     * null.
     */
    @Deprecated
    private List<ChapterBean> loadChapters(int bookId, String bookName, int type, String chapterInfoPathOld) throws Exception {
        if (FILE.isExist(chapterInfoPathOld)) {
            String chapterInfo = FILE.read(chapterInfoPathOld);
            if (!TextUtils.isEmpty(chapterInfo)) {
                try {
                    String chapterInfoPathNew = getPathManager(type).getChaptersPath(String.valueOf(bookId));
                    if (27 == type) {
                        List<ClubAudioItem> clubAudioItems = PluginRely.jsonToArray(chapterInfo, ClubAudioItem.class);
                        return convertClubChapters(bookId, bookName, clubAudioItems, chapterInfoPathOld, chapterInfoPathNew);
                    }
                    if (26 == type) {
                        List<MediaChapterItem> mediaChapterItems = ChapterXmlParser.parseChapters(chapterInfo, 0);
                        return convertMediaChapters(bookId, bookName, mediaChapterItems, chapterInfoPathOld, chapterInfoPathNew);
                    }
                    return null;
                } catch (JSONException e) {
                    // On a JSONException the text is parsed directly as a ChapterBean list, and no
                    // file is rewritten.
                    return JSON.parseArray(chapterInfo, ChapterBean.class);
                }
            }
        }
        return null;
    }

    /**
     * Each item becomes a ChapterBean of type 27: the boolean free flag becomes 1 or 0, and the
     * size becomes a string, e.g. mSize 2048 gives "2048". The legacy file is replaced by the JSON
     * list before returning.
     */
    @Deprecated
    private List<ChapterBean> convertClubChapters(int bookId, String bookName, List<ClubAudioItem> clubAudioItems,
                                                  String chapterInfoPathOld, String chapterInfoPathNew) {
        List<ChapterBean> chapterBeans = new ArrayList<ChapterBean>();
        for (ClubAudioItem clubAudioItem : clubAudioItems) {
            ChapterBean chapterBean = new ChapterBean();
            chapterBean.mBookId = bookId;
            chapterBean.mChapterId = clubAudioItem.mAudioId;
            chapterBean.mChapterName = clubAudioItem.mAudioName;
            chapterBean.mBookName = bookName;
            chapterBean.mType = 27;
            chapterBean.mDuration = clubAudioItem.mDuration;
            chapterBean.isFree = clubAudioItem.mIsFree ? 1 : 0;
            chapterBean.mSize = String.valueOf(clubAudioItem.mSize);
            chapterBeans.add(chapterBean);
        }
        rewriteJsonFile(chapterInfoPathOld, chapterInfoPathNew, JSON.toJSONString(chapterBeans));
        LOG.D(TAG, "迁移节目信息 " + JSON.toJSONString(chapterBeans));
        return chapterBeans;
    }

    /**
     * Same mapping as convertClubChapters, but with type 26 and the duration taken from
     * getDuration().
     */
    @Deprecated
    private List<ChapterBean> convertMediaChapters(int bookId, String bookName, List<MediaChapterItem> mediaChapterItems,
                                                   String chapterInfoPathOld, String chapterInfoPathNew) {
        List<ChapterBean> chapterBeans = new ArrayList<ChapterBean>();
        for (MediaChapterItem mediaChapterItem : mediaChapterItems) {
            ChapterBean chapterBean = new ChapterBean();
            chapterBean.mBookId = bookId;
            chapterBean.mChapterId = mediaChapterItem.mChapterId;
            chapterBean.mChapterName = mediaChapterItem.mChapterName;
            chapterBean.mBookName = bookName;
            chapterBean.mType = 26;
            chapterBean.mDuration = mediaChapterItem.getDuration();
            chapterBean.isFree = mediaChapterItem.mIsFree ? 1 : 0;
            chapterBean.mSize = String.valueOf(mediaChapterItem.mSize);
            chapterBeans.add(chapterBean);
        }
        rewriteJsonFile(chapterInfoPathOld, chapterInfoPathNew, JSON.toJSONString(chapterBeans));
        LOG.D(TAG, "迁移节目信息 " + JSON.toJSONString(chapterBeans));
        return chapterBeans;
    }

    /**
     * Both XML lists are deleted before the insert, so the next migrateDownloadTasks finds no
     * files and returns early.
     */
    private void saveMigratedTasks(String mediaXmlPath, String paintXmlPath, List<DownloadTask> tasks) {
        FILE.deleteFileSafe(mediaXmlPath);
        FILE.deleteFileSafe(paintXmlPath);
        DownloadTaskDao.getInstance().insert((ArrayList<DownloadTask>) tasks);
    }

    /**
     * The old file is deleted before the new one is written, so when both paths are equal the new
     * content survives. The File that createDirWithFile returns for newPath is given to a
     * CacheTrimmer with suffix ".a", MAX_ENTRIES and MAX_RETRY_COUNT, and its trim() runs after
     * the write.
     */
    @Deprecated
    public static void rewriteJsonFile(String oldPath, String newPath, String json) {
        FILE.deleteFileSafe(oldPath);
        File newFile = FILE.createDirWithFile(newPath);
        FILE.writeFile(json.getBytes(), newPath);
        CacheTrimmer trimmer = new CacheTrimmer(newFile, ".a", MAX_ENTRIES, MAX_RETRY_COUNT);
        trimmer.trim();
    }
}
