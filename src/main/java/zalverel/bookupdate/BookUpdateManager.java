/*
 * Singleton that checks the bookshelf for new chapters. checkUpdates first starts a separate
 * BookUpdateChecker for magazines. It then selects shelf rows of the wanted types, newest read
 * first, and posts up to 50 ids split into bookIds, tingBookIds and albumIds. The reply is applied
 * in processResponse through updateBooks, updateTings and updateAlbums. Each of these compares the
 * server chapter count with a local count, writes mNewChapCount and returns how many books became
 * newly marked. The total is sent as message 116, or -1 on failure. downloadedBookIds is filled
 * while building the query and read while applying the reply.
 */
package zalverel.bookupdate;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.chap.BookUpdateItem;
import com.torbedor.iReader.tools.LOG;

import zalverel.chapter.AlbumRepository;
import app.bookshelf.links.BookshelfSyncManager;
import zalverel.cartoon.CartoonBookHelper;
import zalverel.idea.ApiResponse;
import zalverel.idea.BaseCallback;
import zalverel.idea.JsonChannel;
import app.localstore.TmpBookPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class BookUpdateManager {
    /**
     * Created lazily by getInstance under the class lock.
     */
    public static BookUpdateManager instance;
    /**
     * When false, type 26 rows are neither selected nor sent.
     */
    public boolean includeMagazine = true;
    /**
     * Read and written only through the synchronized accessors below.
     */
    public LinkedHashMap<Integer, String> chapterNames = new LinkedHashMap<Integer, String>();
    /**
     * Ids of rows whose downtotalsize passes isCompleteMark; updateBooks takes their local count
     * from CartoonBookHelper instead of the chapter list file.
     */
    public ArrayList<String> downloadedBookIds = new ArrayList<String>();

    // 修改和更新章节数
    private int updateAlbums(JSONObject json) {
        try {
            int count = 0;
            // getJSONArray throws when "readingGroup" is absent; the catch below then returns 0
            // for this section.
            JSONArray array = json.getJSONArray("readingGroup");
            int size = (array == null ? 0 : array.length());
            for (int j = 0; j < size; j++) {
                JSONObject temp = (JSONObject) array.get(j);
                if (temp.has("albumId") && temp.has("issueCount")) {
                    int chapCount = temp.getInt("issueCount");
                    int albumId = temp.getInt("albumId");
                    // A local count of 0 means nothing is known locally, so the later test treats
                    // it as no update.
                    int oldChapCount = AlbumRepository.getChapterCount(27, albumId);
                    boolean hasUpdate = (chapCount > oldChapCount);
                    if (hasUpdate && oldChapCount != 0) {
                        BookItem book = DBAdapter.getInstance().queryBookID(albumId, 27);
                        if (book != null) {
                            // Only books not yet marked are counted; e.g. server 12, local 10 and
                            // mNewChapCount 0 add 1 and store 12, while an existing mark of 11 is
                            // raised to 12 without counting.
                            if (book.mNewChapCount == 0)
                                count = count + 1;

                            book.mNewChapCount = chapCount;
                            DBAdapter.getInstance().updateBook(book);

                            BookshelfSyncManager.getInstance().updateChapterProgress(albumId, chapCount, 27);
                        }
                    }
                }
            }
            return count;
        } catch (Throwable e) {
            LOG.E("", e.toString());
        }
        return 0;
    }

    public static BookUpdateManager getInstance() {
        // The lock makes sure two threads never create two instances.
        synchronized (BookUpdateManager.class) {
            if (instance == null) {
                instance = new BookUpdateManager();
            }
            return instance;
        }
    }

    private void postRequest(String url, byte[] data) {
        JsonChannel<JSONObject> channel = new JsonChannel<JSONObject>() {

            @Override
            public JSONObject parseData(String json) throws JSONException {
                return new JSONObject(json);
            }
        };

        channel.setListener(new BaseCallback<JSONObject>(){
            @Override
            public void onSuccess(ApiResponse<JSONObject> response) {

            }

            @Override
            public void onFail(int eventCode, String msg) {
                // A failed request is reported as 116 with -1.
                APP.sendMessage(116, -1);
            }

            @Override
            public ApiResponse processResponse(ApiResponse<JSONObject> response) {
                // The reply is applied here, before the base handling, because onSuccess does
                // nothing.
                applyResponse(response.data);
                return super.processResponse(response);
            }
        });
        channel.postData(url, data);
    }

    private void applyResponse(JSONObject json) {
        try {
            // Each update method catches its own errors and returns 0, so a bad section doesn't
            // stop the others; e.g. 2 books, 0 tings and 1 album send 3.
            int updateCount = this.updateBooks(json);
            updateCount += this.updateTings(json);
            updateCount += this.updateAlbums(json);

            // The shelf is marked dirty after every reply, even when the total is 0.
            BookshelfSyncManager.getInstance().markDirty();
            APP.sendMessage(116, updateCount);
        } catch (Exception e) {
            APP.sendMessage(116, -1);
            LOG.e(e);
        }
    }

    // 修改和更新章节数
    private int updateBooks(JSONObject json) {
        try {
            int count = 0;
            JSONArray array = json.getJSONArray("reader");
            int size = (array == null ? 0 : array.length());
            for (int j = 0; j < size; j++) {
                JSONObject temp = (JSONObject) array.get(j);
                if (temp.has("bookId") && temp.has("chapterCnt")) {
                    int chapCount = temp.getInt("chapterCnt");
                    int bookId = temp.getInt("bookId");
                    String chapName = temp.optString("chapterName");
                    int oldChapCount;
                    // Downloaded books use their cached page count as the local count.
                    if (downloadedBookIds.contains(String.valueOf(bookId))) {
                        oldChapCount = CartoonBookHelper.getCachedPageCount(String.valueOf(bookId));
                    } else {
                        // getLocalChapterCount gives Integer.MAX_VALUE when the file is missing or
                        // unreadable, so chapCount can never be larger and no update is marked.
                        oldChapCount = getLocalChapterCount(bookId);
                    }

                    boolean hasUpdate = (chapCount > oldChapCount);

                    // As with albums, a local count of 0 never produces an update mark.
                    if (hasUpdate && oldChapCount != 0) {
                        BookItem book = DBAdapter.getInstance().queryBookID(bookId);
                        if (book != null) {
                            if (book.mNewChapCount == 0)
                                count = count + 1;

                            book.mNewChapCount = chapCount;
                            DBAdapter.getInstance().updateBook(book);

                            // The new count is also kept under "bookKey" plus the book id.
                            TmpBookPrefs.getInstance().putInt("bookKey" + bookId, book.mNewChapCount);

                            BookshelfSyncManager.getInstance().applyRemoteProgress(bookId, book.mFile, chapCount,
                                    CartoonBookHelper.isCompleteMark(book.mDownTotalSize), book.isEnd());
                        }
                    }
                    // The chapter name is saved whenever the server sends one, whether or not
                    // there was an update.
                    if (!TextUtils.isEmpty(chapName))
                        TmpBookPrefs.getInstance().putString("chapterNameKey" + bookId, chapName);
                }
            }
            return count;
        } catch (Throwable e) {
            LOG.E("", e.toString());
        }
        return 0;
    }

    private int getLocalChapterCount(int bookId) {
        // Parses the book's chapter list XML with the CacheThread SAX handler and returns its
        // chapterCount.
        File xmlFile = new File(PATH.getChapListPathName_New(bookId));
        try {
            if (xmlFile.exists()) {
                SAXParserFactory spf = SAXParserFactory.newInstance();

                SAXParser xmlParser = spf.newSAXParser();
                XMLReader reader = xmlParser.getXMLReader();
                CacheThread handler = new CacheThread();
                reader.setContentHandler(handler);
                InputSource is = new InputSource(new FileInputStream(xmlFile));
                reader.parse(is);
                return handler.chapterCount;
            }
        } catch (Exception e) {
        }

        // This sentinel means "unknown" and makes updateBooks skip the book.
        return Integer.MAX_VALUE;
    }

    // 修改和更新章节数
    private int updateTings(JSONObject json) {
        try {
            int count = 0;
            JSONArray array = json.getJSONArray("ting");
            int size = (array == null ? 0 : array.length());
            for (int i = 0; i < size; i++) {
                JSONObject temp = (JSONObject) array.get(i);
                if (temp.has("bookId") && temp.has("chapterCnt")) {
                    int chapCount = temp.getInt("chapterCnt");
                    int bookId = temp.getInt("bookId");
                    // The local count for tings comes from AlbumRepository with type 26; albums
                    // use 27.
                    int oldChapCount = AlbumRepository.getChapterCount(26, bookId);
                    boolean hasUpdate = (chapCount > oldChapCount);
                    if (hasUpdate && oldChapCount != 0) {
                        BookItem book = DBAdapter.getInstance().queryBookID(bookId);
                        if (book != null) {
                            if (book.mNewChapCount == 0)
                                count = count + 1;

                            book.mNewChapCount = chapCount;
                            DBAdapter.getInstance().updateBook(book);

                            BookshelfSyncManager.getInstance().updateChapterProgress(bookId, chapCount, 26);
                        }
                    }
                }
            }
            return count;
        } catch (Throwable e) {
            LOG.E("", e.toString());
        }
        return 0;
    }

    private void checkMagazines() {
        BookUpdateChecker checker = new BookUpdateChecker();
        // The provider returns magazine rows up to the checker's stored maxNum; this check's
        // results are not part of the 116 count.
        checker.check(new BookUpdateProvider() {
            @Override
            public ArrayList<BookUpdateItem> getBookUpdates(int maxNumLimit) {
                return DBAdapter.getInstance().queryMagazineUpdateBook(maxNumLimit);
            }
        });
    }

    private String buildUpdateQuery() {
        StringBuilder sb = new StringBuilder();
        StringBuilder tingBookIdsSb = new StringBuilder();
        StringBuilder albumIdsSb = new StringBuilder();

        try {
            // Selects rows of type 10 or 24, or with downtotalsize "4369", plus type 26 when
            // includeMagazine, plus type 27.
            String cartoons = "type == \"10\" or type == \"24\" or downtotalsize == \"4369\"";

            String selection = cartoons + (includeMagazine ? " or type=26" : "") + " or "
                    + "type" + "=" + 27;

            String canFetch = "bookstatus";
            String orderBy = "readlasttime" + " desc";
            // Sorting by readlasttime descending makes the 50-id limit keep the most recently read
            // books.
            Cursor c = DBAdapter.getInstance().queryBooks(selection, orderBy, null);
            int count = 0;
            while (c.moveToNext()) {
                String bookId = c.getString(c.getColumnIndex("bookid"));
                int canFetchType = c.getInt(c.getColumnIndex(canFetch));
                int type = c.getInt(c.getColumnIndex("type"));
                int chapId = c.getInt(c.getColumnIndex("downtotalsize"));
                if (!TextUtils.isEmpty(bookId)) {
                    // Every row with an id is checked here, including rows past the first 50.
                    if (CartoonBookHelper.isCompleteMark(chapId)) {
                        downloadedBookIds.add(bookId);
                    }

                    // Only rows whose bookstatus is not 1 are sent, and the limit of 50 counts all
                    // three lists together.
                    if (count < 50) {
                        if (canFetchType != 1) {
                            // Type 26 ids go to tingBookIds, type 27 ids to albumIds and all
                            // others to bookIds.
                            if (type == 26) {
                                if (includeMagazine)
                                    tingBookIdsSb.append(bookId + ",");
                            } else if (type == 27) {
                                albumIdsSb.append(bookId + ",");
                            } else {
                                sb.append(bookId + ",");
                            }
                            count++;
                        }
                    }

                }
            }
            c.close();// 关闭游标
            // Removes the trailing comma each id was appended with.
            if (!TextUtils.isEmpty(sb)) {
                sb.deleteCharAt(sb.length() - 1);
            }
            if (!TextUtils.isEmpty(tingBookIdsSb)) {
                tingBookIdsSb.deleteCharAt(tingBookIdsSb.length() - 1);
            }
            if (!TextUtils.isEmpty(albumIdsSb)) {
                albumIdsSb.deleteCharAt(albumIdsSb.length() - 1);
            }
            String bookIdString = sb.toString();
            String tingBookIdString = tingBookIdsSb.toString();
            String albumIdString = albumIdsSb.toString();
            // 如果book、ting和album都没有的话,就不进行检测了
            if (TextUtils.isEmpty(bookIdString) && TextUtils.isEmpty(tingBookIdString) && TextUtils.isEmpty(albumIdString))
                return "";

            // E.g. books 5 and 9 with album 3 give "bookIds=5,9&albumIds=3".
            sb = new StringBuilder();
            if (!TextUtils.isEmpty(bookIdString)) {
                sb.append("bookIds=");
                sb.append(bookIdString);
            }
            if (!TextUtils.isEmpty(tingBookIdString)) {
                sb.append("&");
                sb.append("tingBookIds=");
                sb.append(tingBookIdString);
            }
            if (!TextUtils.isEmpty(albumIdString)) {
                sb.append("&");
                sb.append("albumIds=");
                sb.append(albumIdString);
            }
        } catch (Throwable e) {
            // On an exception the method returns whatever sb holds at that point.
            LOG.E("", e.toString());
        }
        return sb.toString();
    }

    public synchronized void putChapterName(int bookId, String name) {
        chapterNames.put(bookId, name);
    }

    public void setIncludeMagazine(boolean includeMagazine) {
        this.includeMagazine = includeMagazine;
    }

    public synchronized String getChapterName(int bookId) {
        return chapterNames.get(bookId);
    }

    // 判断bookcase中书的类型(书、杂志还是有声书),然后发送给对应的条目
    public void checkUpdates() {
        // The magazine check runs on its own request, and its results are written directly by
        // BookUpdateChecker.
        this.checkMagazines();

        String url = URL.URL_CHAPTER_UPDATE;
        String content = this.buildUpdateQuery();
        // An empty query means nothing to check, and is reported straight away as 116 with -1.
        if (!TextUtils.isEmpty(content)) {
            try {
                // The request goes to URL_CHAPTER_UPDATE after URL.appendURLParam, with the query
                // as a UTF-8 form body.
                postRequest(URL.appendURLParam(url), content.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                APP.sendMessage(116, -1);
                LOG.e(e);
            }
        } else {
            APP.sendMessage(116, -1);
        }
    }

    public synchronized void clearChapterNames() {
        chapterNames.clear();
    }
}
