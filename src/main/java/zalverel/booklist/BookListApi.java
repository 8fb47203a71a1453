/*
 * Builds and sends the network requests behind the book-list screens: creating, editing and saving
 * lists, adding or removing their books, likes, collecting, comments and replies. Most methods
 * fill an ArrayMap with form fields (usually the current account's user name), pass it to
 * BaseLoginTask.signParams, and post it through a new HttpClient whose HttpEventListener receives
 * the result. Every field is put before signParams runs, so a new field belongs above that call.
 * The methods that take a CancellableHandle use the NetRequest builder with a ResponseCallback
 * instead, and register a non-null handle in bookListCacheManager so that release() can dispose of
 * them together.
 */
package zalverel.booklist;

import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.booklist.detail.AbsBeanDetail;
import com.torbedor.iReader.online.ui.booklist.detail.BeanDetail;
import com.torbedor.iReader.online.ui.booklist.detail.BeanDetailBook;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import zalverel.http2.AbstractHttpClient;
import zalverel.http2.CancelableGroup;
import zalverel.http2.CancellableHandle;
import zalverel.net.HttpClient;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpEventListener;
import zalverel.http2.NetRequest;
import zalverel.http2.ResponseCallback;
import zalverel.account.BaseLoginTask;
import app.reader.model.BookHolder;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListApi {
    /**
     * Sent as the "size" field only by getBookListDetail and getBookListDetailPage; other paged
     * calls send just a page number.
     */
    public final static int DEFAULT_PAGE_SIZE = 10;
    /**
     * Collects only the handles passed to the NetRequest-based methods (getBookListInfo,
     * operateBookInList, operateBookList); requests posted through HttpClient are never added
     * here.
     */
    public CancelableGroup bookListCacheManager = new CancelableGroup();

    public void removeSuppositionalBook(String suppositional_id, String book_id, HttpEventListener listener) {
        // The list id goes out under the key "bklist_id", not the "booklist_id" used by the other
        // calls.
        AbstractHttpClient req = new HttpClient(listener);
        Map<String, String> nameValuePairs = new ArrayMap<String, String>();
        nameValuePairs.put("book_id", book_id);
        nameValuePairs.put("bklist_id", suppositional_id);
        nameValuePairs.put("user_name", Account.getInstance().getUserName());
        String url = URL.URL_BOOKLIST_REPLENISH2_DETELE;
        BaseLoginTask.signParams(nameValuePairs);
        String reqUrl = URL.appendURLParamNoSign(url);
        req.postAsync(reqUrl, nameValuePairs);
    }

    public void createSuppositionalBooklist(ArrayList<BookHolder> books,
                                            HttpEventListener listener) {
        // A null or empty list leaves out the "books" field entirely, so only the user name is
        // sent.
        AbstractHttpClient req = new HttpClient(listener);
        Map<String, String> nameValuePairs = new ArrayMap<String, String>();
        nameValuePairs.put("user_name", Account.getInstance().getUserName());
        if (null != books && books.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (BookHolder bookHolder : books) {
                // A JSONException is caught per book, so a book that fails is logged and skipped
                // while the others still go into the array.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", bookHolder.bookId);
                    // The name goes through PATH.getBookNameNoQuotation before it is added, and
                    // "desc" is always an empty string here.
                    jsonObject.put("book_name", PATH.getBookNameNoQuotation(bookHolder.bookName));
                    jsonObject.put("desc", "");
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    LOG.e(e);
                }
            }
            nameValuePairs.put("books", jsonArray.toString());
        }
        String url = URL.URL_CREATE_SUPPOSITIONAL_BOOKLIST;
        BaseLoginTask.signParams(nameValuePairs);
        req.postAsync(URL.appendURLParamNoSign(url), nameValuePairs);
    }


    /**
     * 获取书单详情
     */
    public void getBookListInfo(@Nullable CancellableHandle handle, @Nullable String book_list_id, boolean isForEdit, int page, final @Nullable ResponseCallback callback) {
        // A blank id returns at once without sending anything or calling the callback. isForEdit
        // becomes "1" or "0", and page is sent as its decimal string. The handle is added to
        // bookListCacheManager only after send, and a null handle is not tracked, so release()
        // cannot reach that request.
        if (StringUtils.isBlank(book_list_id)) {
            return;
        }
        String url = PluginRely.URL_BASE_PHP + "/zyus/booklist/info";
        // The user fields from NetRequest.getUserParams form the base map; the three list fields
        // are added on top of it.
        Map<String, String> extraParams = NetRequest.getUserParams();
        extraParams.put("bookListId", book_list_id);
        extraParams.put("isEdit", isForEdit ? "1" : "0");
        extraParams.put("page", String.valueOf(page));
        new NetRequest.Builder()
                .setUrl(url)
                .setExtraParams(extraParams)
                .setPostToMain(false)
                .build()
                .send(handle, callback);
        if (null != handle) {
            bookListCacheManager.add(handle);
        }
    }


    public void getBookListDetail(String book_list_id, String isEdit, HttpEventListener listener) {
        // Unlike getBookListInfo, this posts through HttpClient and does no blank check, so a null
        // id is put into the map as is.
        AbstractHttpClient req = new HttpClient(listener);
        ArrayMap<String, String> nameValuePairs = new ArrayMap<String, String>();
        nameValuePairs.put("user_name", Account.getInstance().getUserName());
        nameValuePairs.put("booklist_id", book_list_id);
        nameValuePairs.put("size", "" + DEFAULT_PAGE_SIZE);
        // Only the exact string "true" adds is_edit. For example "true" sends is_edit=true, while
        // "TRUE", "1" or null send no is_edit field at all.
        if ("true".equals(isEdit)) {
            nameValuePairs.put("is_edit", isEdit);
        }
        String url = URL.URL_BOOKLIST_DETAIL_PHP;
        BaseLoginTask.signParams(nameValuePairs);
        String reqUrl = URL.appendURLParamNoSign(url);
        req.postAsync(reqUrl, nameValuePairs);
    }

    public void updateBookListInfo(String name, String description, BeanDetail detail, HttpEventListener listener) {
        // detail.mBeanUpdate must be non-null, because its id, visibility and can_add values are
        // read without a check.
        AbstractHttpClient req = new HttpClient(listener);
        Map<String, String> nameValuePairs = new android.support.v4.util.ArrayMap<String, String>();
        nameValuePairs.put("booklist_id", detail.mBeanUpdate.mId);
        nameValuePairs.put("need_filter", "True");
        // A null name or description is left out of the request, while an empty string is still
        // sent.
        if (name != null) {
            nameValuePairs.put("name", name);
        }
        if (description != null) {
            nameValuePairs.put("description", description);
        }
        nameValuePairs.put("user_name", Account.getInstance().getUserName());
        nameValuePairs.put("is_public", detail.mBeanUpdate.mIsPublic);
        nameValuePairs.put("can_add", detail.mBeanUpdate.mCanAdd);

        // Three cases for books: a null or empty list omits "books"; a list with no flagged books
        // sends "[]"; otherwise only the flagged books are sent.
        ArrayList<AbsBeanDetail> books = detail.mDetailBookList;
        if (null != books && books.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (AbsBeanDetail b : books) {
                // Entries that are not BeanDetailBook are skipped. For example, a list of one
                // header entry and three books, two with temp.flag set, produces a two-element
                // array.
                if (!(b instanceof BeanDetailBook)) {
                    // 只处理书籍
                    continue;
                }
                try {
                    BeanDetailBook book = ((BeanDetailBook) b);
                    // 只提交标记为保留的书籍
                    if (book.temp.flag) {
                        JSONObject jsonObject = new JSONObject();
                        // ISBN books are identified by getISBNId() instead of mBookId. Each entry
                        // also carries temp.text as its "desc".
                        if (book.isISBN()) {
                            String id = book.getISBNId();
                            jsonObject.put("id", id);
                        } else {
                            jsonObject.put("id", book.mBookId);
                        }
                        jsonObject.put("desc", book.temp.text);
                        jsonArray.put(jsonObject);
                    }

                } catch (JSONException e) {
                    LOG.e(e);
                }
            }
            nameValuePairs.put("books", jsonArray.toString());
        }

        String url = URL.URL_BOOKLIST_UPDATE_INFO;
        BaseLoginTask.signParams(nameValuePairs);
        req.postAsync(URL.appendURLParamNoSign(url), nameValuePairs);
    }


    /**
     * 点赞功能
     */
    public void likeComment(String book_list_id, String cmnt_id, HttpEventListener listener) {
        // The comment id, the list id and the user name are all sent. Nothing is checked, so null
        // ids reach the map unchanged.
        AbstractHttpClient req = new HttpClient(listener);
        Map<String, String> nameValuePairs = new ArrayMap<>();
        nameValuePairs.put("cmnt_id", cmnt_id);
        nameValuePairs.put("booklist_id", book_list_id);
        nameValuePairs.put("user_name", Account.getInstance().getUserName());
        String reqUrl = URL.URL_COMMENT_DO_LIKE;
        BaseLoginTask.signParams(nameValuePairs);
        req.postAsync(URL.appendURLParamNoSign(reqUrl), nameValuePairs);
    }

    /**
     * 删除功能
     */
    public void deleteComment(String book_list_id, String cmnt_id, HttpEventListener listener) {
        // Takes the same fields as likeComment; only the endpoint differs.
        AbstractHttpClient req = new HttpClient(listener);
        Map<String, String> nameValuePairs = new ArrayMap<>();
        nameValuePairs.put("cmnt_id", cmnt_id);
        nameValuePairs.put("booklist_id", book_list_id);
        nameValuePairs.put("user_name", Account.getInstance().getUserName());
        String reqUrl = URL.URL_COMMENT_DO_DETELE;
        BaseLoginTask.signParams(nameValuePairs);
        req.postAsync(URL.appendURLParamNoSign(reqUrl), nameValuePairs);
    }

    public void downloadOneBookInfo(String bookId, HttpEventCallback callback) {
        HttpChannel ch = new HttpChannel();
        // The bookId is concatenated straight onto the URL constant, and nothing is posted. This
        // call alone uses HttpChannel with an HttpEventCallback and URL.appendURLParam rather than
        // the signed-map pattern.
        String url = URL.URL_GET_DOWN_ONE_BOOK_INFO + bookId;
        ch.setHttpEventCallback(callback);
        ch.requestUrl(URL.appendURLParam(url));
    }


    /**
     * 分页获取评论详情
     */
    public void getCommentDetail(String cmnt_id, int page, HttpEventListener listener) {
        // Sends no user name. The page number goes out under the short key "p", e.g. page 2
        // becomes p=2.
        AbstractHttpClient req = new HttpClient(listener);
        Map param = new ArrayMap();
        param.put("cmnt_id", cmnt_id);
        param.put("p", "" + page);
        String url = URL.URL_COMMENT_DETAIL;
        BaseLoginTask.signParams(param);
        String reqUrl = URL.appendURLParamNoSign(url);
        req.postAsync(reqUrl, param);
    }

    /**
     * 回复功能,对书单或评论
     * @param book_list_id 书单的id
     * @param content  回复的内容
     * @param book_info_list    引用的书籍
     * @param parent    父评论
     */
    public void submitReply(String book_list_id, String content, String book_info_list, String parent, HttpEventListener listener) {
        AbstractHttpClient req = new HttpClient(listener);
        Map<String, String> nameValuePairs = new ArrayMap<>();
        String userName = Account.getInstance().getUserName();
        nameValuePairs.put("booklist_id", book_list_id);
        nameValuePairs.put("user_name", userName);
        // Content that is empty or only whitespace, e.g. "   ", is omitted. When it is sent, it is
        // sent untrimmed.
        if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(content.trim())) {
            nameValuePairs.put("content", content);
        }
        // book_info_list and parent are each omitted when null or empty, so a call with no parent
        // carries only the list id, user name and content.
        if (!TextUtils.isEmpty(book_info_list)) {
            nameValuePairs.put("book_info_list", book_info_list);
        }
        if (!TextUtils.isEmpty(parent)) {
            nameValuePairs.put("parent", parent);
        }

        String reqUrl = URL.URL_COMMENT_SUBMIT_REPLY;
        BaseLoginTask.signParams(nameValuePairs);
        req.postAsync(URL.appendURLParamNoSign(reqUrl), nameValuePairs);
    }


    public void operateBookInList(@Nullable CancellableHandle handle, @Nullable String operate, @Nullable String bookListId,
                                  @Nullable String bookId, final @Nullable ResponseCallback callback) {
        // Each of operate, bookListId and bookId must be non-blank. Otherwise the method returns
        // silently and the callback is never invoked.
        if (StringUtils.isBlank(operate) || StringUtils.isBlank(bookListId) || StringUtils.isBlank(bookId)) {
            return;
        }
        String url = PluginRely.URL_BASE_PHP + "/zyus/booklist/book/operate";
        Map<String, String> userParams = NetRequest.getUserParams();
        userParams.put("operate", operate);
        userParams.put("bookListId", bookListId);
        userParams.put("bookId", bookId);
        // This request sets setPost(true), whereas getBookListInfo leaves that setting at the
        // builder's default.
        NetRequest req = new NetRequest.Builder()
                .setUrl(url)
                .setExtraParams(userParams)
                .setPost(true)
                .build();
        req.send(handle, callback);
        if (null != handle) {
            bookListCacheManager.add(handle);
        }
    }

    public void getCommentReplyDetail(String cmnt_id, int page, HttpEventListener listener) {
        // Builds the same fields as getCommentDetail ("cmnt_id" and the page as "p"); only the URL
        // constant differs.
        AbstractHttpClient req = new HttpClient(listener);
        Map param = new ArrayMap();
        param.put("cmnt_id", cmnt_id);
        param.put("p", "" + page);
        String url = URL.URL_COMMENT_DETAIL_REPLY;
        BaseLoginTask.signParams(param);
        String reqUrl = URL.appendURLParamNoSign(url);
        req.postAsync(reqUrl, param);
    }

    /**
     * 点赞
     * @param suppositional_id 书单id
     */
    public void likeSuppositionalBook(String suppositional_id, String book_id_new, HttpEventListener listener) {
        AbstractHttpClient req = new HttpClient(listener);
        Map<String, String> nameValuePairs = new ArrayMap<>();
        // The book id is sent under the key "addition_id", and the list id under "booklist_id".
        nameValuePairs.put("user_name", Account.getInstance().getUserName());
        nameValuePairs.put("booklist_id", suppositional_id);
        nameValuePairs.put("addition_id", book_id_new);
        String url = URL.URL_BOOKLIST_REPLENISH2_DOLIKE;
        BaseLoginTask.signParams(nameValuePairs);
        String reqUrl = URL.appendURLParamNoSign(url);
        req.postAsync(reqUrl, nameValuePairs);
    }



    public void getCommentList(String book_list_id, int page, HttpEventListener listener) {
        // Sends no user name, only the list id and the page as "p".
        AbstractHttpClient req = new HttpClient(listener);
        Map param = new ArrayMap();
        param.put("booklist_id", book_list_id);
        param.put("p", "" + page);
        String url = URL.URL_COMMENT_LIST;
        BaseLoginTask.signParams(param);
        String reqUrl = URL.appendURLParamNoSign(url);
        req.postAsync(reqUrl, param);
    }

    /**
     * 分页获取书单详情
     *
     * @param book_list_id 书单的id
     * @param page 页码
     */
    public void getBookListDetailPage(String book_list_id, int page, String isEdit, HttpEventListener listener) {
        // Sends the same fields as getBookListDetail plus "page", including the same exact-"true"
        // rule for is_edit.
        AbstractHttpClient req = new HttpClient(listener);
        Map param = new ArrayMap();
        param.put("user_name", Account.getInstance().getUserName());
        param.put("size", "" + DEFAULT_PAGE_SIZE);
        param.put("booklist_id", book_list_id);
        param.put("page", "" + page);
        if ("true".equals(isEdit)) {
            param.put("is_edit", isEdit);
        }
        // The page is also written into the URL itself. For example, page 3 yields
        // URL_BOOKLIST_DETAIL_PHP + "&page=3", on top of the page=3 form field.
        String url = URL.URL_BOOKLIST_DETAIL_PHP + "&page=" + page;
        BaseLoginTask.signParams(param);
        String reqUrl = URL.appendURLParamNoSign(url);
        req.postAsync(reqUrl, param);
    }



    public void getSuppositionalBooksPage(String suppositional_id, int page, HttpEventListener listener) {
        // Unlike getSuppositionalBooksMore, this sends no user name and uses
        // URL_BOOKLIST_REPLENISH_MORE.
        AbstractHttpClient req = new HttpClient(listener);
        Map<String, String> nameValuePairs = new ArrayMap<>();
        nameValuePairs.put("booklist_id", suppositional_id);
        nameValuePairs.put("page", "" + page);
        String url = URL.URL_BOOKLIST_REPLENISH_MORE;
        BaseLoginTask.signParams(nameValuePairs);
        String reqUrl = URL.appendURLParamNoSign(url);
        req.postAsync(reqUrl, nameValuePairs);
    }

    public void release() {
        // Only affects handles registered by the NetRequest-based methods; HttpClient posts
        // already in flight are not touched.
        bookListCacheManager.dispose();
    }

    public void removeBookListFromCollect(String book_list_id, HttpEventListener listener) {
        // Sends the same two fields as addBookListToCollect; only the endpoint differs.
        AbstractHttpClient req = new HttpClient(listener);
        Map<String, String> nameValuePairs = new ArrayMap<String, String>();
        nameValuePairs.put("user_name", Account.getInstance().getUserName());
        nameValuePairs.put("booklist_id", book_list_id);
        String url = URL.URL_BOOKLIST_REMOVE_BOOKLIST_TO_COLLECT;
        BaseLoginTask.signParams(nameValuePairs);
        req.postAsync(URL.appendURLParamNoSign(url), nameValuePairs);
    }

    /**
     * 操作书单
     */
    public void operateBookList(@Nullable CancellableHandle handle, @Nullable String operate, @Nullable String bookListId, final @Nullable ResponseCallback callback) {
        // Requires both operate and bookListId to be non-blank, otherwise it returns without
        // calling back. Otherwise it behaves like operateBookInList, without a book id.
        if (StringUtils.isBlank(operate) || StringUtils.isBlank(bookListId)) {
            return;
        }
        String url = PluginRely.URL_BASE_PHP + "/zyus/booklist/operate";
        Map<String, String> userParams = NetRequest.getUserParams();
        userParams.put("operate", operate);
        userParams.put("bookListId", bookListId);
        NetRequest req = new NetRequest.Builder()
                .setUrl(url)
                .setExtraParams(userParams)
                .setPost(true)
                .build();
        req.send(handle, callback);
        if (null != handle) {
            bookListCacheManager.add(handle);
        }
    }

    public void deleteBookFromBookList(String book_list_id, String book_id, HttpEventListener listener) {
        AbstractHttpClient req = new HttpClient(listener);
        Map<String, String> nameValuePairs = new ArrayMap<String, String>();
        nameValuePairs.put("user_name", Account.getInstance().getUserName());
        nameValuePairs.put("booklist_id", book_list_id);
        nameValuePairs.put("book_id", book_id);
        String url = URL.URL_BOOKLIST_DELETE_BOOK;
        BaseLoginTask.signParams(nameValuePairs);
        String reqUrl = URL.appendURLParamNoSign(url);
        req.postAsync(reqUrl, nameValuePairs);
    }

    /**
     * 保存书单详情
     */
    public void saveBookListInfo(BeanDetail detail, HttpEventListener listener) {
        // Posts to the same endpoint as updateBookListInfo, but sends neither "need_filter" nor
        // "books". It puts name and description from mBeanUpdate even when they are null.
        AbstractHttpClient req = new HttpClient(listener);
        Map<String, String> nameValuePairs = new ArrayMap<String, String>();
        nameValuePairs.put("booklist_id", detail.mBeanUpdate.mId);
        nameValuePairs.put("name", detail.mBeanUpdate.mName);
        nameValuePairs.put("description", detail.mBeanUpdate.mDescription);
        nameValuePairs.put("user_name", Account.getInstance().getUserName());
        nameValuePairs.put("is_public", detail.mBeanUpdate.mIsPublic);
        nameValuePairs.put("can_add", detail.mBeanUpdate.mCanAdd);
        String url = URL.URL_BOOKLIST_UPDATE_INFO;
        BaseLoginTask.signParams(nameValuePairs);
        req.postAsync(URL.appendURLParamNoSign(url), nameValuePairs);
    }


    public void getSuppositionalBooksMore(String suppositional_id, int page, HttpEventListener listener) {
        // Unlike getSuppositionalBooksPage, this includes the user name.
        AbstractHttpClient req = new HttpClient(listener);
        Map param = new ArrayMap();
        param.put("booklist_id", suppositional_id);
        param.put("page", "" + page);
        param.put("user_name", Account.getInstance().getUserName());
        String url = URL.URL_BOOKLIST_REPLENISH2_MORE;
        BaseLoginTask.signParams(param);
        String reqUrl = URL.appendURLParamNoSign(url);
        req.postAsync(reqUrl, param);
    }


    public void likeBookList(String book_list_id, HttpEventListener listener) {
        // Sends only the user name and list id.
        AbstractHttpClient req = new HttpClient(listener);
        Map<String, String> nameValuePairs = new ArrayMap<String, String>();
        nameValuePairs.put("user_name", Account.getInstance().getUserName());
        nameValuePairs.put("booklist_id", book_list_id);
        String url = URL.URL_BOOKLIST_DO_LIKE;
        BaseLoginTask.signParams(nameValuePairs);
        req.postAsync(URL.appendURLParamNoSign(url), nameValuePairs);
    }

    public void addBookListToCollect(String book_list_id, HttpEventListener listener) {
        AbstractHttpClient req = new HttpClient(listener);
        Map<String, String> nameValuePairs = new ArrayMap<String, String>();
        nameValuePairs.put("user_name", Account.getInstance().getUserName());
        nameValuePairs.put("booklist_id", book_list_id);
        String url = URL.URL_BOOKLIST_ADD_BOOKLIST_TO_COLLECT;
        BaseLoginTask.signParams(nameValuePairs);
        req.postAsync(URL.appendURLParamNoSign(url), nameValuePairs);
    }
}
