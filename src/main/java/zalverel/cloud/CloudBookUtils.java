/*
 * Static helpers for the cloud bookshelf: JSON key names, parsers that turn server JSON into
 * CloudBook and BookFile objects, comparators for sorting notes, marks and files, and small key
 * builders. computeBookFingerprint and computeEpubSerialFlag check local files to decide how a
 * book is identified or flagged. requestCloudCommand and addBookToShelf act through PluginRely,
 * and addBookToShelf reports back through the CloudBookActions interface. The helpers hold no
 * mutable state; each call builds its own formatter or comparator.
 */
package zalverel.cloud;

import android.os.Handler;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.cloud.model.BookFile;
import zalverel.cloudmodel.NotePosition;
import app.payment.CloudCommandResult;
import app.util2.StringUtils;
import zalverel.cartoon.CartoonBookHelper;
import zalverel.serializedepub.DownloadManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudBookUtils {

    /**
     * Several constants share the same text (for example KEY_TYPE and KEY_TYPE_2 through
     * KEY_TYPE_4 are all "type"), so changing one name's value does not change the others that the
     * server expects under that key.
     */
    public static final String KEY_NAME = "name";
    public static final String KEY_BODY = "body";
    public static final String KEY_LIST = "list";
    public static final int TYPE_1 = 1;
    public static final String KEY_TOTAL_COUNT = "totalCount";
    public static final String KEY_BOOK_ID = "bookId";
    public static final String KEY_BOOK_ID_LOWER = "bookid";
    public static final String KEY_BOOK_NAME = "bookName";
    public static final String KEY_BOOK_AUTHOR = "bookAuthor";
    public static final String KEY_CLOUD_TYPE = "cloudType";
    public static final String KEY_TYPE = "type";
    public static final String KEY_UPDATE_TIME = "updateTime";
    public static final String KEY_UNIQUE_CHECK = "uniquecheck";
    public static final String KEY_UNIQUE_CHECKS = "uniquecheks";
    public static final String KEY_UNIQUE_CHECKS_2 = "uniquecheks";
    public static final String KEY_LAST_UP_TIME = "lastUpTime";
    public static final String KEY_LAST_CID = "lastCid";
    public static final String KEY_MARK_STYLE = "markstyle";
    public static final String KEY_MARK_PERCENT = "markpercent";
    public static final String KEY_MARK_SUMMARY = "marksummary";
    public static final String KEY_POSITION_START = "positionstart";
    public static final String KEY_POSITION_END = "positionend";
    public static final String KEY_BOOK_LIST = "bookList";
    public static final String KEY_SUFFIX = "suffix";
    public static final String KEY_SID = "sid";
    public static final String KEY_STATUS = "status";
    public static final String KEY_FLAG_DEL = "flagDel";
    public static final String KEY_GET_DRM_AUTH = "getDrmAuth";
    public static final String KEY_NOTE_COUNT = "noteCount";
    public static final String KEY_MARK_NUM = "marknum";
    public static final String KEY_CHAPTER_ID_2 = "chapterId";
    public static final String KEY_GENRE_ID = "genreId";

    public static final String KEY_CHAPTER_ID = "chapterId";
    public static final String KEY_GENRE_NAME = "genreName";
    public static final String KEY_AUTHOR = "author";
    public static final String KEY_VERSION = "Version";
    public static final String KEY_VERSION_ID = "versionId";
    public static final String KEY_ORDER_ID = "orderId";
    public static final String KEY_MSG = "msg";
    public static final String KEY_STYLE = "style";
    public static final String KEY_COLOR = "color";
    public static final String KEY_SUMMARY = "summary";
    public static final String KEY_REMARK = "remark";
    public static final String KEY_RGT = "rgt";
    public static final String KEY_BOOKMARKS = "bookmarks";
    public static final String KEY_BOOKNOTES = "booknotes";
    public static final String KEY_BOOKNOTES_MD5 = "booknotesmd5";
    public static final String KEY_BOOKMARKS_MD5 = "bookmarksmd5";
    public static final String KEY_MARK_TIME = "marktime";
    public static final String KEY_POSITION_START_L = "positionstartl";
    public static final String KEY_POSITION_END_L = "positionendl";
    public static final String KEY_CHAPTER_NAME = "chaptername";
    public static final String KEY_DEVICE_NAME = "deviceName";
    public static final String KEY_USR = "usr";
    public static final String KEY_BOOKMARKS_2 = "bookmarks";
    public static final String KEY_BOOKNOTES_VER_LIST = "booknotesVerList";
    public static final String KEY_DEL_LIST = "delList";
    public static final String KEY_BOOKMARKS_VER_LIST = "bookmarksVerList";
    public static final String KEY_CTIME = "ctime";
    public static final String KEY_VERSION_LIST = "versionlist";
    public static final String KEY_DEL_LIST_2 = "delList";
    public static final String KEY_REL_EBK_ID = "relEbkId";
    public static final String KEY_DOWNLOAD_URL = "downloadUrl";
    public static final String KEY_PIC_URL = "picUrl";
    public static final int TYPE_2 = 2;
    public static final String KEY_IS_ASSET = "isAsset";
    public static final String KEY_DATA = "data";
    public static final String KEY_TOTAL = "total";
    public static final String KEY_TOTAL_2 = "total";
    public static final String KEY_TYPE_2 = "type";
    public static final String KEY_TYPE_3 = "type";
    public static final String KEY_TYPE_4 = "type";
    public static final String KEY_READ_PERCENT = "readpercent";
    public static final String KEY_READ_POSTION = "readpostion";
    public static final String KEY_UPDATE_TIME_2 = "updatetime";
    public static final int TYPE_3 = 3;
    public static final String KEY_RES = "res";
    public static final String KEY_DEL_ITEMS = "delItems";
    public static final String KEY_DEL_ITEMS_2 = "delItems";
    public static final String KEY_NOTES_TYPE = "notesType";
    public static final String KEY_BOOK_CATALOG = "bookCatalog";
    public static final String KEY_NOTE_NUM = "notenum";
    public static final String KEY_BOOKS = "books";
    public static final String TAG_CLOUD = "Cloud";
    public static final String KEY_BOOKBASE = "bookbase";
    public static final String KEY_FROM_TYPE = "fromType";
    public static final String KEY_MARK_POSITION = "markpostion";
    public static final String KEY_BOOK_TYPE = "bookType";
    public static final String KEY_CLOUD_DISK_TYPE = "cloudDiskType";
    public static final int PAGE_SIZE = 20;
    public static final String KEY_PARAGRAPH_ID = "paragraphId";
    public static final String KEY_PARAGRAPH_OFFSET = "paragraphOffset";
    public static final String ALGO_SHA1 = "SHA1";
    public static final String ALGO_MD5 = "MD5";
    public static final String KEY_BOOK_SCALE_NOTES = "bookScaleNotes";
    public static final String KEY_BOOK_SCALE_NOTES_MD5 = "bookScaleNotesMd5";
    public static final String KEY_BOOK_SCALE_NOTES_VER_LIST = "bookScaleNotesVerList";
    public static final String KEY_NOTE_SCALE_NUM = "noteScaleNum";

    public static final String API_KEY = "YOUR_API_KEY";
    public static final String KEY_TOTAL_PAGES = "totalPages";
    public static final String SIGN_SECRET = "YOUR_SIGN_SECRET";

    /**
     * Orders highlights by the text made by joining bookId, positionS and positionE with nothing
     * between them. The comparison is lexicographic over that combined string, not numeric.
     */
    public static Comparator<BookHighLight> createHighLightPositionComparator() {
        return new Comparator<BookHighLight>() {
            @Override
            public int compare(BookHighLight i, BookHighLight j) {
                String firstStr = i.bookId + i.positionS + i.positionE;
                String secondStr = j.bookId + j.positionS + j.positionE;
                return firstStr.compareTo(secondStr);
            }

        };
    }

    /**
     * Returns the book id as text for a cartoon book whose download total carries the complete
     * mark. It returns an empty string for a null book or a missing file. Types 9 and 10 always
     * use the id, or an empty string when the id is 0, and are never hashed. Types 5 and 24 use
     * the id when it is nonzero and otherwise fall through to the MD5 of the file, as all other
     * types do.
     */
    public static String computeBookFingerprint(BookItem book) {
        String fingerprint = "";
        if (book == null) {
            return fingerprint;
        }
        // This check comes before the file check, so such a cartoon book gets its id even when no
        // local file exists.
        if (CartoonBookHelper.isCompleteMark(book.mDownTotalSize)) {
            return String.valueOf(book.mBookID);
        }
        if (StringUtils.isBlank(book.mFile) || !FILE.isExist(book.mFile)) {
            return fingerprint;
        }

        switch (book.mType) {
            case 5:
            case 24:
                if (book.mBookID != 0) {
                    return String.valueOf(book.mBookID);
                }
                break;
            case 9:
            case 10:
                // These types are identified by book id only, never by file hash
                if (book.mBookID != 0) {
                    fingerprint = String.valueOf(book.mBookID);
                }
                return fingerprint;
        }

        // If the native MD5 call throws, the error is logged and the empty string is returned.
        try {
            fingerprint = core.getFileMD5(book.mFile);
        } catch (Throwable throwable) {
            LOG.e(throwable);
        }
        return fingerprint;
    }

    /**
     * Any missing required key (bookid, name, type, downloadUrl, updatetime, suffix), or an
     * updatetime not in yyyy-MM-dd HH:mm:ss form, makes the method log and return null instead of
     * a partly filled BookFile.
     */
    public static BookFile parseBookInfo(JSONObject bookInfo) {
        try {
            BookFile bookFile = new BookFile();
            bookFile.title = bookInfo.getString(KEY_BOOK_ID_LOWER);
            bookFile.fileName = bookInfo.getString(KEY_NAME);
            bookFile.version = bookInfo.getInt(KEY_TYPE);
            bookFile.coverUrl = bookInfo.getString(KEY_DOWNLOAD_URL);
            String updateTimeStr = bookInfo.getString(KEY_UPDATE_TIME_2);
            bookFile.extension = bookInfo.getString(KEY_SUFFIX);
            bookFile.state = bookInfo.optInt(KEY_VERSION, 0);
            // When the key is absent, isEncrypted defaults to true. chapterCount and index default
            // to 1.
            bookFile.isEncrypted = bookInfo.optBoolean(KEY_GET_DRM_AUTH,
                    true);
            bookFile.fontSize = bookInfo.optInt(KEY_NOTE_COUNT, 0);
            bookFile.author = bookInfo.optString(KEY_AUTHOR, "");
            bookFile.chapterCount = bookInfo.optInt(KEY_CHAPTER_ID_2, 1);
            bookFile.index = bookInfo.optInt(KEY_SID, 1);
            bookFile.isDownloaded = false;
            String catalogInfo = bookInfo.optString(KEY_BOOK_CATALOG);
            BookCatalog catalog = JSON.parseObject(catalogInfo,
                    BookCatalog.class);
            bookFile.catalog = catalog;
            // isDownloaded becomes true only when the parsed catalog exists and both its
            // downloadType and bookType equal 1.
            if (catalog != null
                    && catalog.downloadType == 1
                    && catalog.bookType == 1) {
                bookFile.isDownloaded = true;
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The update time is parsed in the device's default time zone and stored in size as
            // milliseconds since the epoch. createBookFileTimeComparator sorts on this value.
            bookFile.size = sdf.parse(updateTimeStr).getTime();
            return bookFile;
        } catch (Exception e) {
            LOG.e(e);
        }
        return null;
    }

    /**
     * Example: bookId "12" and noteId "34" give "12_34".
     */
    public static String buildPairKey(String bookId, String noteId) {
        return bookId + "_" + noteId;
    }

    /**
     * Orders by the text of bookId followed directly by unique, compared lexicographically.
     */
    public static Comparator<PercentIdeaBean> createPercentIdeaComparator() {
        return new Comparator<PercentIdeaBean>() {

            @Override
            public int compare(PercentIdeaBean i, PercentIdeaBean j) {
                String firstStr = i.bookId + i.unique;
                String secondStr = j.bookId + j.unique;
                return firstStr.compareTo(secondStr);
            }

        };
    }

    /**
     * Sorts by style in descending order: a bean with style 3 comes before one with style 1, and
     * equal styles compare as 0.
     */
    public static Comparator<LocalIdeaBean> createLocalIdeaStyleComparator() {
        return new Comparator<LocalIdeaBean>() {
            @Override
            public int compare(LocalIdeaBean i, LocalIdeaBean j) {
                long firstStyle = i.style;
                long secondStyle = j.style;
                return (firstStyle == secondStyle) ? 0
                        : (firstStyle - secondStyle > 0) ? -1 : 1;
            }

        };
    }

    /**
     * Only bookId and chapterId are separated. Example: "7", "2" and "#5" give "7_2#5".
     */
    public static String buildKey(String bookId, String chapterId, String comparePos) {
        return bookId + "_" + chapterId + comparePos;
    }

    /**
     * Newest first, since parseBookInfo stores the update time in size. A file updated later
     * compares as -1 against an older one.
     */
    public static Comparator<BookFile> createBookFileTimeComparator() {
        return new Comparator<BookFile>() {

            @Override
            public int compare(BookFile i, BookFile j) {
                long firstTime = i.size;
                long secondTime = j.size;
                return (firstTime == secondTime) ? 0 : (firstTime - secondTime > 0) ? -1 : 1;
            }

        };
    }

    /**
     * Returns 1 only when cloudType is 1 and no file with that name exists in the book directory.
     * Every other cloud type, and an existing file, gives 0.
     */
    public static int computeEpubSerialFlag(String fileName, int cloudType) {
        int result = 0;
        switch (cloudType) {
            case 1:
                if (!FILE.isExist(PATH.getBookDir() + fileName)) {
                    result = 1;
                }
                break;
        }
        return result;
    }

    /**
     * Sorts note books by mLastUpdateTime, most recent first.
     */
    public static Comparator<NoteBook> createNoteUpdateComparator() {
        return new Comparator<NoteBook>() {

            @Override
            public int compare(NoteBook i, NoteBook j) {
                long firstTime = i.mLastUpdateTime;
                long secondTime = j.mLastUpdateTime;
                return (firstTime == secondTime) ? 0 : (firstTime - secondTime > 0) ? -1 : 1;
            }

        };
    }

    /**
     * Orders bookmarks by the text of mBookID followed directly by mPositon.
     */
    public static Comparator<BookMark> createBookMarkComparator() {
        return new Comparator<BookMark>() {

            @Override
            public int compare(BookMark i, BookMark j) {
                String firstStr = i.mBookID + i.mPositon;
                String secondStr = j.mBookID + j.mPositon;
                return firstStr.compareTo(secondStr);
            }

        };
    }

    /**
     * Returns null for a null or empty array, so callers check the count first. An entry that
     * throws is logged and skipped. Example: five entries where one lacks lastUpTime give a list
     * of four.
     */
    public static ArrayList<CloudBook> parseCloudBooks(JSONArray array) {
        if (array != null && array.length() > 0) {
            int index = 0;
            int count = array.length();
            ArrayList<CloudBook> arBooks = new ArrayList<CloudBook>();
            // One formatter serves the whole loop. It is local to this call, so it is never shared
            // between threads.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (index = 0; index < count; index++) {
                try {
                    JSONObject obj = array.getJSONObject(index);
                    CloudBook book = new CloudBook();
                    book.mBookId = obj.getInt(KEY_BOOK_ID);
                    book.mFileName = obj.getString(KEY_BOOK_NAME);
                    book.setBookName(book.mFileName);
                    book.mAuthor = obj.optString(KEY_BOOK_AUTHOR, "");
                    String updateTimeStr = obj.getString(KEY_LAST_UP_TIME);
                    book.mLastestCid = obj.optInt(KEY_LAST_CID, 0);
                    book.mResType = obj.getInt(KEY_TYPE);
                    book.mStatus = obj.optInt(KEY_FLAG_DEL);
                    // Depends on the local file system: a type 1 book whose file is absent from
                    // the book directory is flagged 1.
                    book.mEpubSerial = CloudBookUtils.computeEpubSerialFlag(book.mFileName, book.mResType);
                    book.mRelEbkId = obj.optInt(KEY_REL_EBK_ID, 0);
                    book.mIsAsset = obj.optBoolean(KEY_IS_ASSET) ? 1 : 0;
                    // The time is parsed last and the book is added only after it. A bad time
                    // drops the entry even though its other fields were already set.
                    book.mUpdateTime = sdf.parse(updateTimeStr).getTime();
                    arBooks.add(book);
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
            return arBooks;
        }
        return null;
    }

    /**
     * Fetches a server command named by command over the network only, without the cache. On a
     * code 0 reply with a body, it adds the startShelf flag to the body under the key
     * "startShelef" and passes the body to the JavaScript command handler.
     */
    public static void requestCloudCommand(final int id, String command, final boolean startShelf) {
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {

            @Override
            public <T> void onHttpEvent(int event, Object data,
                                        Object... obj) {
                switch (event) {
                    // Events -1 and 0 report failure for id. A nonzero code, or a reply without a
                    // body, ends with no notification from this listener.
                    case -1:
                    case 0:
                        CloudCommandResult.notifyResult(id, false);
                        break;
                    case 5:
                        JSONObject response;
                        try {
                            response = new JSONObject(String.valueOf(data));
                            int code = response.getInt("code");
                            if (code == 0) {
                                JSONObject body = response.optJSONObject(KEY_BODY);
                                if (body != null) {
                                    body.put("startShelef", startShelf);
                                    PluginRely.invokeJavascriptActionDoCommend(body.toString());
                                }
                            }

                        } catch (JSONException e) {
                            // Unparseable JSON or a missing code is logged and reported as a
                            // failure for id.
                            LOG.E(TAG_CLOUD, e.getMessage(), e);
                            CloudCommandResult.notifyResult(id, false);
                        }

                        break;
                }
            }
        };
        String url = PluginRely.URL_BASE_PHP + "/webintf/api/cmd?dk=" + command;
        // appendURLParam adds the shared request parameters to the command URL before it is sent.
        url = PluginRely.appendURLParam(url);
        PluginRely.getUrlString(NetProxy.CacheMode.NET_ONLY
                .getRequstType(), url, listener, null);
    }

    /**
     * Unlike createLocalIdeaStyleComparator, this sorts by style in ascending order: style 1 comes
     * before style 3.
     */
    public static Comparator<BookHighLight> createHighLightStyleComparator() {
        return new Comparator<BookHighLight>() {
            @Override
            public int compare(BookHighLight i, BookHighLight j) {
                long firstStyle = i.style;
                long secondStyle = j.style;
                return (firstStyle == secondStyle) ? 0 : (firstStyle - secondStyle > 0) ? 1 : -1;
            }

        };
    }

    // Splits "<bookId>_<pos>#$$<pos>[#$$<pos>#$$<pos>]" into the book id and one or two positions.
    public static NotePosition parseNotePosition(String position) {
        // Example: "12_a#$$b" gives bookId "12". Cutting off that many characters leaves "_a#$$b",
        // which splits into "_a" and "b", so type is 1 and startPosition is "_a#$$b", keeping the
        // leading underscore. A split into any count other than 2 or 4 leaves type and both
        // positions unset.
        try {
            NotePosition notePosition = new NotePosition();
            notePosition.bookId = position.split("_")[0];
            String[] parts = position.substring(notePosition.bookId.length()).split("#\\$\\$");
            if (parts.length == 2) {
                notePosition.type = 1;
                notePosition.startPosition = parts[0] + "#$$" + parts[1];
            } else if (parts.length == 4) {
                notePosition.type = 2;
                notePosition.startPosition = parts[0] + "#$$" + parts[1];
                notePosition.endPosition = parts[2] + "#$$" + parts[3];
            }
            return notePosition;
        } catch (Exception e) {
            // A null input or any other exception gives null rather than a partial result.
            return null;
        }
    }

    public static void addBookToShelf(CloudBook book, final Handler handler,
                                      final ImageView imageView, CloudBookUtils.CloudBookActions callback) {
        // A null book or a null callback ends the method silently, with nothing added.
        if (book == null || callback == null) {
            return;
        }

        // For an epub serial book whose file is already in the download store, the file is removed
        // and the method returns. The book is not added to the shelf and the callback is not
        // called.
        if (book.isEpubSerial()) {
            boolean isDownloaded = DownloadManager.getInstance().getBookStore().hasFile(book.getFilePath());
            if (isDownloaded) {
                DownloadManager.getInstance().getBookStore()
                        .removeFile(book.getFilePath());
                return;
            }
        }

        // The book id is converted to an int before it goes to the shelf. After that, the book is
        // marked as shelved locally and the callback receives its file path with false.
        PluginRely.addToBookShelf(Integer.valueOf(book.getBookId()).intValue());
        book.mIsInBookShelf = true;
        callback.onFileChecked(book.getFilePath(), false);
    }

    /**
     * Callbacks used by shelf actions. Within this class, addBookToShelf calls onFileChecked after
     * adding a book.
     */
    public interface CloudBookActions {
        void onBookOpened(int id, CloudBook book);

        void onFileChecked(String filePath, boolean isInBookshlef);

        void onCommandDone(int id, String result);

        void onCoverShown(CloudBook book, ImageView imageView);

    }
}
