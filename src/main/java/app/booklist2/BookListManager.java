/*
 * Keeps a search history of up to 30 keywords in memory, mirrors it as a JSON array of strings in
 * a file under the internal cache directory, and issues the network requests for book lists:
 * adding books, searching books and lists page by page, fetching a list's books, creating a list
 * and fetching the user's own lists. The history is read once when the shared instance is built,
 * and each add, remove or clear rewrites the whole file through persistHistory and saveHistory.
 * Requests report back only through the callback passed in. POST requests use CacheHttpClient and
 * turn its error and finished-string events into callback calls, while searches and list fetches
 * go through CacheManager.submit and parse the returned string in the listener. Network failures
 * are reported with code 0 and netErrorTip, and server failures pass on the parsed code and
 * message.
 */
package app.booklist2;

import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.httpCache.HttpCacheResponseType;
import com.torbedor.net.httpCache.UIHttpCacheEventListener;

import app.file.FileUtils;
import app.booklist.BooklistInfo;
import app.httpcache.CacheManager;
import zalverel.http2.CacheHttpClient;
import zalverel.http2.HttpEventListener;
import zalverel.config2.BaseConfig;
import zalverel.config2.StatusInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;

/**
 * 请求书单相关数据
 *
 */
public class BookListManager {

    /**
     * Set by getInstance on its first call; callers then share this one object and its history
     * list.
     */
    public static BookListManager instance;

    /**
     * Filled from the history file while the instance is being built, so the first getInstance
     * call does file I/O on the calling thread; newest entries are first once addHistory has run.
     */
    public LinkedList<String> searchHistory = loadSearchHistory();
    /**
     * Cap on stored keywords: loadSearchHistory stops reading at this count, and addHistory drops
     * the oldest entry once the list grows past it.
     */
    public static final int MAX_HISTORY = 30;

    /**
     * Held only around the file write in saveHistory, so writes to the history file cannot
     * interleave; changes to searchHistory itself are not guarded by it.
     */
    public Object historyLock = new Object();

    /**
     * Read from string resources once per instance and used as the message whenever a request
     * fails without a server code, always paired with code 0.
     */
    public final String netErrorTip = APP.getAppContext().getResources().getString(R.string.tip_net_error);

    /**
     * Double-checked creation: the unlocked check skips the lock once the instance exists, and the
     * second check inside the lock stops two threads that both saw null from each building an
     * instance.
     */
    public static BookListManager getInstance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized (BookListManager.class) {
                if (instance == null) {
                    instance = new BookListManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the whole history file in 4 KB chunks, decodes it as UTF-8 and parses it as a JSON
     * array, keeping at most the first MAX_HISTORY strings; for example, a file holding 35
     * keywords yields the first 30. A missing file gives an empty list.
     */
    private LinkedList<String> loadSearchHistory() {
        LinkedList<String> list = new LinkedList<>();

        String fileName = PATH.getCacheDirInternal() + "booklist_search_history";
        BufferedInputStream bufferedInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            if (FileUtils.isFile(fileName)) {
                bufferedInputStream = new BufferedInputStream(new FileInputStream(new File(fileName)));
                byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024 * 4];
                int bytes_read;
                for (; ; ) {
                    bytes_read = bufferedInputStream.read(buffer, 0, buffer.length);
                    if (bytes_read > -1) {
                        byteArrayOutputStream.write(buffer, 0, bytes_read);
                    } else {
                        break;
                    }
                }
                byte[] data = byteArrayOutputStream.toByteArray();
                String temp = new String(data, "UTF-8");
                byteArrayOutputStream.close();

                JSONArray jsonArray = new JSONArray(temp);
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (i < MAX_HISTORY) {
                        list.add(jsonArray.getString(i));
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // 读取失败时返回已读到的记录
        } finally {
            Util.close(bufferedInputStream);
            Util.close(byteArrayOutputStream);
        }
        return list;
    }

    /**
     * Writes the serialized history over the whole file. run() is called directly on the new
     * Thread object, so the write finishes on the calling thread before this method returns, and
     * no separate thread is started.
     */
    private void saveHistory(final String data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String fileName = PATH.getCacheDirInternal() + "booklist_search_history";
                File historyFile = new File(fileName);
                synchronized (historyLock) {
                    FileOutputStream fileOutputStream = null;
                    try {
                        if (!historyFile.exists()) {
                            historyFile.createNewFile();
                        }
                        // Opening the stream truncates any existing content, so the file holds
                        // only the newest serialization and no leftover bytes from a longer
                        // earlier one.
                        fileOutputStream = new FileOutputStream(historyFile);
                        fileOutputStream.write(data.getBytes());
                    } catch (Exception e) {
                        LOG.e(e);
                    } finally {
                        try {
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                        } catch (IOException e) {
                            LOG.e(e);
                        }
                    }
                }
            }
        }).run();
    }

    /**
     * Serializes the list in iteration order, so the file keeps the newest-first order that
     * loadSearchHistory later restores.
     */
    private void persistHistory(LinkedList<String> history) {
        JSONArray jsonArray = new JSONArray();
        for (String item : history) {
            jsonArray.put(item);
        }
        saveHistory(jsonArray.toString());
    }

    /**
     * 从搜索历史记录中删除一项
     *
     * @param pos 索引位置
     */
    public void removeHistory(int pos) {
        // pos is an index into the list returned by getSearchHistory. LinkedList.remove(int)
        // throws IndexOutOfBoundsException for a position outside 0..size-1, and in that case the
        // file is not rewritten.
        searchHistory.remove(pos);
        persistHistory(searchHistory);
    }

    /**
     * 清除搜索历史记录
     */
    public void clearHistory() {
        // Persisting the empty list writes "[]", so the next load also starts empty.
        searchHistory.clear();
        persistHistory(searchHistory);
    }

    /**
     * 获取搜索历史记录 <br/>
     *
     * @return 搜索历史记录
     */
    public LinkedList<String> getSearchHistory() {
        // Returns the live list, not a copy; changes made through it reach the file only at the
        // next add, remove or clear.
        return searchHistory;
    }

    /**
     * 过滤输入关键字 <br/>
     *
     * @return 返回过滤后的记录
     */

    public String[] filterHistory(String text) {
        // Collects every entry that contains text and orders them by where the match starts,
        // earliest first. Entries with the same start keep their history order, because the
        // insertion point moves past equal positions. Example with history ["abc", "xab", "ab"]
        // and text "ab": positions 0, 1 and 0 give ["abc", "ab", "xab"]. An empty text matches at
        // 0 in every entry, so the whole history comes back in order.
        LinkedList<String> haveInputList = new LinkedList<String>();
        LinkedList<Integer> haveInPosList = new LinkedList<Integer>();
        Iterator<String> it = searchHistory.iterator();
        while (it.hasNext()) {
            String entry = it.next();

            int pos = entry.indexOf(text);
            //包含输入字符串
            if (pos != -1) {
                // haveInPosList stays sorted ascending and parallel to haveInputList; i ends as
                // the number of stored positions not greater than pos, which is the index where
                // both lists receive the new item.
                Iterator<Integer> itPos = haveInPosList.iterator();
                int i = 0;
                while (itPos.hasNext()) {
                    Integer t = itPos.next();
                    if (t.intValue() <= pos) {
                        i++;
                    } else {
                        break;
                    }
                }
                haveInPosList.add(i, pos);
                haveInputList.add(i, entry);
            }
        }

        return haveInputList.toArray(new String[0]);
    }

    /**
     * 添加一项搜索历史 <br/>
     */
    public void addHistory(String text) {
        // Empty or null text is ignored and the file is left untouched.
        if (TextUtils.isEmpty(text))
            return;

        // 更新搜索历史——移除已存在的项，并限制长度至MAX_HISTORY
        for (int position = searchHistory.size() - 1; position >= 0; position--) {
            // 移除空项及与待添加数据相同的项
            String content = searchHistory.get(position);
            // Scanning from the end means removing index position never shifts the entries still
            // to be visited. Every earlier copy of text and every null entry is dropped, so text
            // ends up once, at the front.
            if (content == null || content.equals(text)) {
                searchHistory.remove(position);
            }
        }

        // 插入第一条数据
        searchHistory.addFirst(text);
        // 超过最大长度，删除最后一条
        if (searchHistory.size() > MAX_HISTORY) {
            // Only one entry can be over the cap here as long as the list held at most MAX_HISTORY
            // before the add; for example, 30 entries without text become 31, and the oldest is
            // dropped.
            searchHistory.removeLast();
        }

        persistHistory(searchHistory);
    }

    /**
     * 向书单添加书籍
     *
     * @param id       书单id
     * @param bookIds  书id
     * @param listener
     */
    public void addBook(int id, String[] bookIds, final AddBookCallback listener) {
        // A null or empty id array returns without a request and without any callback call.
        if (bookIds == null || bookIds.length == 0) {
            return;
        }
        String url = BookListApi.getAddBooksUrl();
        Map<String, String> param = BookListApi.buildAddBooksParams(id, bookIds);
        // Posts the parameters from buildAddBooksParams. An error event or a null body becomes
        // onAddBookError(0, netErrorTip), and any other event id is ignored.
        new CacheHttpClient(new HttpEventListener() {
            @Override
            public void onHttpEvent(int messageID, Object obj) {
                switch (messageID) {
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        listener.onAddBookError(0, netErrorTip);
                        break;
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        if (obj == null) {
                            listener.onAddBookError(0, netErrorTip);
                            return;
                        }
                        BookListApi api = new BookListApi();
                        BaseResponse result = api.parseIdTimesResponse((String) obj);
                        // A non-zero parsed code is a server-side failure and is passed on with
                        // the server's code and message; only code 0 reaches onAddBookSuccess.
                        if (result.code != 0) {
                            listener.onAddBookError(result.code, result.msg);
                            return;
                        }
                        listener.onAddBookSuccess();
                        break;
                }
            }
        }).postAsync(url, param);
    }

    /**
     * 获取书籍搜索分页结果
     *
     * @param keyword  搜索关键词
     * @param sort     排序方式
     * @param curPage  页号
     * @param pageSize 分页大小
     * @param callback
     */
    public void fetchBooks(final String keyword, int sort, final int curPage, int pageSize,
                           final PageListCallback callback) {
        // Without a keyword or a callback nothing is requested, so no callback fires.
        if (TextUtils.isEmpty(keyword) || callback == null) {
            return;
        }
        String url = BookListApi.getSearchBookUrl(keyword, curPage, pageSize, sort);
        // The URL is passed through URL.appendURLParam before CacheManager.submit fetches it as a
        // string response, with PATH.getCacheDir() as the cache directory.
        CacheManager.getInstance().submit(URL.appendURLParam(url), PATH.getCacheDir(), false,
                true, HttpCacheResponseType.Strings, new UIHttpCacheEventListener() {

                    @Override
                    public void onUIHttpEvent(String action, String cacheKey,
                                              HttpCacheResponseType responseType, Object obj, From from) {
                        // Success needs a string response, a non-null parsed result, code 0 and
                        // non-null data. Any other outcome, including a non-string response type,
                        // falls through to onError. keyword and curPage are handed back unchanged,
                        // so the caller can tell which page request was answered.
                        if (responseType == HttpCacheResponseType.Strings) {
                            BookListApi api = new BookListApi();
                            PagedResult<BaseConfig[]> result = api.parseBookSearchPage(obj);
                            if (result != null && result.code == 0 && result.data != null) {
                                callback.onSuccess(keyword, curPage, result);
                                return;
                            }
                        }
                        callback.onError(keyword, curPage);
                    }

                });
    }

    /**
     * 分页搜索返回回调
     */
    public interface PageListCallback {
        /**
         * 请求成功时执行
         *
         * @param keyword
         * @param curPage
         * @param result
         */
        void onSuccess(String keyword, int curPage, PagedResult<BaseConfig[]> result);

        /**
         * 请求失败时执行
         *
         * @param keyword
         * @param curPage
         */
        void onError(String keyword, int curPage);
    }

    /**
     * 分页搜索返回回调
     */
    public interface PageCallback {
        /**
         * 请求成功时执行
         *
         * @param keyword
         * @param curPage
         * @param result
         */
        void onSuccess(String keyword, int curPage, PagedResult<BooklistInfo[]> result);

        /**
         * 请求失败时执行
         *
         * @param keyword
         * @param curPage
         */
        void onError(String keyword, int curPage);
    }

    /**
     * 获取搜索书单分页结果
     *
     * @param keyword  搜索关键词
     * @param sort     排序方式
     * @param curPage  页号
     * @param pageSize 数据总数大小
     * @param callback
     */
    public void fetchBookListDetail(final String keyword, int sort, final int curPage, int pageSize,
                                    final PageCallback callback) {
        if (TextUtils.isEmpty(keyword) || callback == null) {
            return;
        }
        // Same flow as fetchBooks, but the string is parsed by parseBookListPage into book-list
        // entries and reported through PageCallback; pageSize goes into the URL exactly as passed.
        String url = BookListApi.getSearchBookListUrl(keyword, curPage, pageSize, sort);
        CacheManager.getInstance().submit(URL.appendURLParam(url), PATH.getCacheDir(), false,
                true, HttpCacheResponseType.Strings, new UIHttpCacheEventListener() {

                    @Override
                    public void onUIHttpEvent(String action, String cacheKey,
                                              HttpCacheResponseType responseType, Object obj, From from) {
                        if (responseType == HttpCacheResponseType.Strings) {
                            BookListApi api = new BookListApi();
                            PagedResult<BooklistInfo[]> result = api.parseBookListPage(obj);
                            if (result != null && result.code == 0 && result.data != null) {
                                callback.onSuccess(keyword, curPage, result);
                                return;
                            }
                        }
                        callback.onError(keyword, curPage);
                    }

                });
    }

    /**
     * 回调接口
     */
    public interface BooksCallback {
        /**
         * 回调方法
         *
         * @param bookListId 请求时提交的参数
         * @param books
         */
        void onSuccess(String bookListId, StatusInfo[] books);

        /**
         * 请求失败
         *
         * @param errno  返回的错误码
         * @param errMsg 错误提示
         */
        void onError(int errno, String errMsg);
    }

    /**
     * 获取书单的书籍信息<br/>
     *
     * @param bookListId 书单id
     */
    public void fetchBookList(final String bookListId, final BooksCallback callback) {
        // Without an id or a callback nothing is requested and no callback fires.
        if (TextUtils.isEmpty(bookListId) || callback == null) {
            return;
        }

        String url = BookListApi.getSuggestionUrl(bookListId);
        CacheManager.getInstance().submit(URL.appendURLParam(url), PATH.getCacheDir(), false,
                true, HttpCacheResponseType.Strings, new UIHttpCacheEventListener() {

                    @Override
                    public void onUIHttpEvent(String action, String cacheKey,
                                              HttpCacheResponseType responseType, Object obj, From from) {
                        // Unlike the page searches, only the response code is checked: code 0
                        // reaches onSuccess even if result.data is null, and a non-string response
                        // is reported as onError(0, netErrorTip).
                        if (responseType == HttpCacheResponseType.Strings) {
                            BookListApi api = new BookListApi();
                            ApiResponse<StatusInfo[]> result = api.parseSuggestionResponse(obj);
                            if (result.code != 0) {
                                callback.onError(result.code, result.msg);
                                return;
                            }
                            callback.onSuccess(bookListId, result.data);
                        } else {
                            callback.onError(0, netErrorTip);
                        }
                    }

                });
    }


    /**
     * Result of createBookList: success carries the parsed response with Integer data, and failure
     * carries a code and a message.
     */
    public interface CreateBookListCallback {
        /**
         * 书单创建成功
         *
         * @param result
         */
        void onCreateSuccess(ApiResponse<Integer> result);

        /**
         * 书单创建失败
         *
         * @param errno  错误码
         * @param errMsg 错误提示
         */
        void onCreateError(int errno, String errMsg);
    }

    /**
     * 创建书单
     *
     * @param status
     * @param name
     * @param description
     * @param bookIds
     * @param listener
     */
    public void createBookList(int status, String name, String description, String[] bookIds,
                               final CreateBookListCallback listener) {
        // An empty name or a missing listener skips the request silently.
        if (TextUtils.isEmpty(name) || listener == null) {
            return;
        }
        String url = BookListApi.getAddBookListUrl();
        Map<String, String> param = BookListApi.buildAddBookListParams(status, name, description, bookIds);
        new CacheHttpClient(new HttpEventListener() {
            @Override
            public void onHttpEvent(int messageID, Object obj) {
                switch (messageID) {
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        listener.onCreateError(0, netErrorTip);
                        break;
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        if (obj == null) {
                            listener.onCreateError(0, netErrorTip);
                            return;
                        }
                        BookListApi api = new BookListApi();
                        ApiResponse<Integer> result = api.parseIdTimesResponse((String) obj);
                        if (result.code != 0) {
                            // 该错误码使用本地的错误提示
                            if (result.code == 31203) {
                                // For code 31203 the server's message is replaced by a local
                                // string resource before onCreateError; other codes keep the
                                // server message.
                                result.msg = APP.getResources().getString(R.string.book_list__create_book_list__error);
                            }
                            listener.onCreateError(result.code, result.msg);
                            return;
                        }
                        listener.onCreateSuccess(result);
                        break;
                }
            }
        }).postAsync(url, param);
    }

    /**
     * Result of addBook: success has no payload, and failure gets either 0 with netErrorTip for
     * network problems or the server's code and message.
     */
    public interface AddBookCallback {
        void onAddBookSuccess();

        void onAddBookError(int errno, String errMsg);
    }

    /**
     * Result of fetchMyBookList: the parsed page on success, 0 with netErrorTip for network
     * problems, otherwise the server's code and message.
     */
    public interface FetchBookListCallback {
        void onFetchMyBookListSuccess(PagedResult<BooklistInfo[]> result);

        void onFetchMyBookListError(int errno, String errMsg);
    }

    /**
     * 获取我的书单列表
     *
     * @param pageNum
     * @param pageSize
     * @param book_id  书籍id，非空时附加到请求地址
     * @param listener
     */
    public void fetchMyBookList(int sort, int pageNum, int pageSize, final String book_id, final FetchBookListCallback listener) {
        // A non-empty book_id is appended to the URL unencoded as an extra query parameter and is
        // also handed to parseUserBookListsResponse; page number and size travel in the POST
        // parameters.
        String url = BookListApi.getUserBookListUrl(sort);
        if (!TextUtils.isEmpty(book_id)) {
            url = url + "&book_id=" + book_id;
        }
        Map<String, String> param = BookListApi.buildPagedUserParams(pageNum, pageSize);
        new CacheHttpClient(new HttpEventListener() {
            @Override
            public void onHttpEvent(int messageID, Object obj) {
                switch (messageID) {
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        listener.onFetchMyBookListError(0, netErrorTip);
                        break;
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        if (obj == null) {
                            listener.onFetchMyBookListError(0, netErrorTip);
                            return;
                        }
                        BookListApi api = new BookListApi();
                        PagedResult<BooklistInfo[]> result = api.parseUserBookListsResponse((String) obj, book_id);
                        if (result.code != 0) {
                            listener.onFetchMyBookListError(result.code, result.msg);
                            return;
                        }
                        listener.onFetchMyBookListSuccess(result);
                        break;
                }
            }
        }).postAsync(url, param);
    }
}
