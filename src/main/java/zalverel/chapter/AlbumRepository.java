package zalverel.chapter;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.net.HttpChannel;

import app.voice.download.DownloadMigrator;
import app.voice.download.PathProvider;
import zalverel.shelf.ShelfGroup;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chapters (programs) and the shelf entries of audio books (type 26) and albums (type 27).
 * Chapter lists come from the server's chapter list, page by page; the first page of each book is
 * also kept in the book's chapters file, which the counts read. An album put on the shelf gets a
 * row in the book table and its album info file.
 */
public class AlbumRepository {

    /** Analytics event of a chapter played from a chapter list. */
    public static final String EVENT_PLAY = "listen_play";

    private static PathProvider paths(int type) {
        return DownloadMigrator.getInstance().getPathManager(type);
    }

    /**
     * Loads the chapters of the book from startSortId (-1: from the first), pageCount of them (0:
     * as many as the server gives); cacheMode is HttpChannel.CacheMode.getRequstType(). The listener
     * hears the list (or the error) on the main thread; it may be null.
     */
    public static void loadChapterList(int type, int bookId, int startSortId, int pageCount,
                                       PluginRely.OnChapterLoadListener listener, int cacheMode) {
        StringBuilder url = new StringBuilder(URL.URL_VOICE_CHAPTER_LIST)
                .append("id=").append(bookId)
                .append("&reqType=").append(type)
                .append("&hasHeader=0");
        if (startSortId >= 0) {
            url.append("&startSortId=").append(startSortId);
        }
        if (pageCount > 0) {
            url.append("&pageSize=").append(pageCount);
        }
        url.append("&plug=").append(PluginManager.getBookStoreVersion());
        // Only the list from the first chapter is kept in the book's chapters file.
        String cacheKey = startSortId <= 0 ? paths(type).getChaptersPath(String.valueOf(bookId)) : null;
        HttpChannel channel = new HttpChannel();
        channel.setListener(new ChapterLoadHandler(bookId, type, cacheKey, listener));
        channel.fetchString(URL.appendURLParam(url.toString()), cacheMode, 1);
    }

    public static void requestChapters(int type, int bookId, int startSortId, int pageCount,
                                       PluginRely.OnChapterLoadListener listener, int cacheMode) {
        loadChapterList(type, bookId, startSortId, pageCount, listener, cacheMode);
    }

    public static void loadChapters(int type, int bookId, int startSortId, int pageCount,
                                    PluginRely.OnChapterLoadListener listener, int cacheMode) {
        loadChapterList(type, bookId, startSortId, pageCount, listener, cacheMode);
    }

    /**
     * The chapters of a chapter list response ({"body":{"detail":{"programList":[...]}}}).
     */
    public static List<ChapterBean> parseChapters(String response) throws Exception {
        JSONArray list = new JSONObject(response).optJSONObject("body").optJSONObject("detail")
                .optJSONArray("programList");
        if (list == null) {
            return null;
        }
        return JSON.parseArray(list.toString(), ChapterBean.class);
    }

    /**
     * Keeps the response in the file named by cacheKey (none when it is empty).
     */
    public static void saveChapterCache(String cacheKey, String response) {
        if (TextUtils.isEmpty(cacheKey) || response == null) {
            return;
        }
        FILE.createDirWithFile(cacheKey);
        FILE.writeFile(response.getBytes(), cacheKey);
    }

    /**
     * How many chapters of the book are known here (from its chapters file); 0 when none.
     */
    public static int getChapterCount(int type, int bookId) {
        String path = paths(type).getChaptersPath(String.valueOf(bookId));
        if (!FILE.isExist(path)) {
            return 0;
        }
        try {
            List<ChapterBean> chapters = parseChapters(FILE.read(path));
            return chapters == null ? 0 : chapters.size();
        } catch (Exception e) {
            LOG.e(e);
            return 0;
        }
    }

    public static int countAudios(int type, int albumId) {
        return getChapterCount(type, albumId);
    }

    /**
     * The programs of the club album known here. The chapters file is not split by category, so
     * every program of the club counts, whatever classifyId.
     */
    public static int getProgramCount(int clubId, int classifyId) {
        return getChapterCount(27, clubId);
    }

    /**
     * Whether any chapter of the album has been downloaded (a chapter file in its directory).
     */
    public static boolean isDownloaded(int albumId, int type) {
        String sample = paths(type).getChapterFilePath(String.valueOf(albumId), 0);
        File dir = new File(sample).getParentFile();
        String[] names = dir == null ? null : dir.list();
        if (names == null) {
            return false;
        }
        String ext = sample.substring(sample.lastIndexOf('.'));
        for (String name : names) {
            if (name.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The name of the book: from its album info file, else from its shelf row. The listener hears
     * an error when neither has it.
     */
    public static void loadBookInfo(int type, int bookId, int requestId, PluginRely.OnLoadBookInfoListener listener) {
        if (listener == null) {
            return;
        }
        String name = null;
        String infoPath = paths(type).getBookInfoPath(String.valueOf(bookId));
        if (FILE.isExist(infoPath)) {
            try {
                VoiceAlbumInfo info = JSON.parseObject(FILE.read(infoPath), VoiceAlbumInfo.class);
                name = info == null ? null : info.mAlbumName;
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        if (TextUtils.isEmpty(name)) {
            BookItem book = DBAdapter.getInstance().queryBookID(bookId, type);
            name = book == null ? null : book.mName;
        }
        if (TextUtils.isEmpty(name)) {
            listener.onError(new Exception("no info of book " + bookId));
        } else {
            listener.onFinish(type, bookId, name);
        }
    }

    /**
     * Puts the album on the shelf (a book row with its cover, unless it is there already) and
     * keeps its album info. params: albumId, albumName, player, and pic (its cover address) when
     * known.
     */
    public static void saveAlbum(int type, Map<String, String> params) {
        int albumId = Integer.parseInt(params.get("albumId"));
        String albumName = params.get("albumName");
        String player = params.get("player");

        VoiceAlbumInfo info = new VoiceAlbumInfo();
        info.mVoiceAlbumId = albumId;
        info.mAlbumName = albumName;
        info.mAlbumType = String.valueOf(type);
        info.mPlayer = player;
        String pic = params.get("pic");
        info.mPicUrl = TextUtils.isEmpty(pic) ? ShelfGroup.getCoverUrl(type, albumId) : pic;
        info.mCoverPic = info.mPicUrl;
        info.timeStamp = System.currentTimeMillis();
        String infoPath = paths(type).getBookInfoPath(String.valueOf(albumId));
        FILE.createDirWithFile(infoPath);
        FILE.writeFile(JSON.toJSONString(info).getBytes(), infoPath);

        if (DBAdapter.getInstance().queryBookID(albumId, type) != null) {
            return;
        }
        BookItem book = new BookItem();
        book.mFile = FileDownloadManager.getFilePath(type, String.valueOf(albumId));
        book.mName = albumName;
        book.mAuthor = player;
        book.mBookID = albumId;
        book.mType = type;
        book.mReadTime = System.currentTimeMillis();
        book.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(info.mPicUrl);
        book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
        DBAdapter.getInstance().insertBook(book);
    }

    public static void addToShelf(int type, Map<String, String> params) {
        saveAlbum(type, params);
    }

    /**
     * Reports a chapter played from a chapter list, with its album and the position it had there.
     */
    public static void trackEvent(int position, Map<String, String> params) {
        params.put("position", String.valueOf(position));
        BEvent.event(EVENT_PLAY, params);
    }
}
