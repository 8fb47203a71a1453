/*
 * Builds request URLs and signed form parameters for book-list and search endpoints, and parses
 * their JSON replies into response objects. The static methods build the URLs: client endpoints go
 * through URL.appendURLParamNoSign, and search and suggestion queries are built on API_URL. Other
 * static methods build parameter maps, which BaseLoginTask.signParams signs as the last step. The
 * instance parsers take the raw reply and read the top-level code and msg. They stop when code is
 * nonzero; otherwise private helpers turn the body's JSON arrays into StatusInfo, BaseConfig or
 * BooklistInfo arrays. The class holds no instance state.
 */
package app.booklist2;

import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import app.booklist.BooklistInfo;
import zalverel.account.BaseLoginTask;
import zalverel.config2.AppConfig;
import zalverel.config2.BaseConfig;
import zalverel.config2.ListConfig;
import zalverel.config2.StatusInfo;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.LOG;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListApi {
    public static final String KEY_TOTAL_RECORD = "totalRecord";
    public static final String KEY_CODE = "code";
    public static final String KEY_DATA_INFO = "data_info";
    /**
     * parseUserBookListsResponse writes this code when parsing throws; the other parsers keep
     * whatever code they had already read.
     */
    public static final int ERROR_CODE = 1;
    public static final String KEY_DATA_TYPE = "data_type";
    public static final String KEY_BODY = "body";
    public static final String KEY_TOTAL_PAGE = "totalPage";
    public static final String KEY_PAGE_SIZE = "pageSize";
    public static final String KEY_MSG = "msg";
    public static final String KEY_BK_LIST = "bkList";
    public static final String KEY_PAGE = "page";
    public static final String KEY_DATAS = "datas";
    /**
     * The add and user-list URLs all append a path to this base.
     */
    public static final String BOOKLIST_CLIENT_URL = URL.URL_UC_BASE + "/cmnt/booklist/client";
    public static final String ADD_BOOKLIST_URL = BOOKLIST_CLIENT_URL + "/client_add_booklist";
    public static final String ADD_BOOKS_URL = BOOKLIST_CLIENT_URL + "/client_add_books_v1";
    public static final String API_URL = URL.URL_BASE_PHP + "/zybook3/u/p/api.php";
    /**
     * parseItems sends this data_type value to parseBook, and sends the literal 2 to
     * parseBookItem.
     */
    public static final int TYPE_BOOK = 0;
    public static final String KEY_ORDER = "order";
    public static final String KEY_BOOK = "book";
    public static final String KEY_CURRENT_PAGE = "currentPage";

    public static String getAddBooksUrl() {
        // Only these client endpoints pass through appendURLParamNoSign; the search and suggestion
        // URLs below are plain string concatenations.
        return URL.appendURLParamNoSign(ADD_BOOKS_URL);
    }

    public static String getAddBookListUrl() {
        return URL.appendURLParamNoSign(ADD_BOOKLIST_URL);
    }

    // 1: favorites, 2: own lists, 3: own show lists
    public static String getUserBookListUrl(int type) {
        // Any type other than 1, 2 or 3 hands an empty string to appendURLParamNoSign instead of a
        // client path.
        return URL.appendURLParamNoSign(type == 1 ? BOOKLIST_CLIENT_URL + "/client_get_favorite_v1"
                : type == 2 ? BOOKLIST_CLIENT_URL + "/client_my_list_v1" : type == 3 ? BOOKLIST_CLIENT_URL + "/client_my_showbk_list_v1" : "");
    }

    public static String getSuggestionUrl(String keyword) {
        // Uri.encode percent-encodes the keyword; the rest of the query is fixed text.
        return API_URL + "?Act=getSuggestionWithType&word=" + Uri.encode(keyword);
    }

    public static String getSearchBookUrl(String keyword, int currentPage, int pageSize, int order) {
        // The int arguments are appended as decimal text, and order is sent as suggestType. For
        // example, keyword "a b", page 2, size 20 and order 1 give
        // ...&keyWord=a%20b&type=book&pageSize=20&currentPage=2&filterAuthor=1&suggestType=1.
        return API_URL + "?Act=searchMultiple"
                + "&keyWord=" + Uri.encode(keyword) + "&type=book&pageSize=" + pageSize + "&currentPage=" + currentPage + "&filterAuthor=1&suggestType=" + order;
    }

    public static String getSearchBookListUrl(String keyword, int currentPage, int pageSize, int order) {
        // Builds the same query as the book search, but with type=bkList and without filterAuthor.
        return API_URL + "?Act=searchMultiple"
                + "&keyWord=" + Uri.encode(keyword) + "&type=bkList&pageSize=" + pageSize + "&currentPage=" + currentPage + "&suggestType=" + order;
    }

    /**
     * The for-each loop reads ids directly, so ids must not be null; an empty array sends books as
     * "[]".
     */
    public static Map<String, String> buildAddBookListParams(int type, String name, String desc, String[] ids) {
        Map<String, String> params = new ArrayMap<>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("type", type + "");
        params.put("name", name);
        params.put("description", desc);
        params.put("need_filter", "True");
        JSONArray array = new JSONArray();
        // Each id becomes an object with that id and an empty desc, so ids {"7","9"} give a
        // two-element array of such objects.
        for (String id : ids) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", id);
                obj.put("desc", "");
            } catch (JSONException e) {
                LOG.E("log", e.getMessage());
            }
            array.put(obj);
        }
        params.put("books", array.toString());
        // Signing comes after every field, including books, is already in the map.
        BaseLoginTask.signParams(params);
        return params;
    }

    /**
     * Uses the same books encoding as buildAddBookListParams, but sends the target list id instead
     * of a type, name and description.
     */
    public static Map<String, String> buildAddBooksParams(int bkListId, String[] ids) {
        Map<String, String> params = new ArrayMap<>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("booklist_id", bkListId + "");
        JSONArray array = new JSONArray();
        for (String id : ids) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", id);
                obj.put("desc", "");
            } catch (JSONException e) {
                LOG.E("log", e.getMessage());
            }
            array.put(obj);
        }
        // Concatenating with "" yields the same text as array.toString().
        params.put("books", array + "");
        BaseLoginTask.signParams(params);
        return params;
    }

    /**
     * start and size are sent as decimal strings next to user_name, then signed.
     */
    public static Map<String, String> buildPagedUserParams(int start, int size) {
        Map<String, String> params = new ArrayMap<>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("start", start + "");
        params.put("size", size + "");
        BaseLoginTask.signParams(params);
        return params;
    }

    /**
     * Reads the suggestion array; each entry's word becomes message and its type becomes code. If
     * the array is missing, the JSONException reaches parseSuggestionResponse, which logs it and
     * leaves data null.
     */
    private StatusInfo[] parseSuggestions(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("suggestion");
        int size = array.length();
        List<StatusInfo> sis = new LinkedList<>();
        for (int i = 0; i < size; i++) {
            JSONObject suggest = array.getJSONObject(i);
            if (suggest != null) {
                StatusInfo si = new StatusInfo();
                si.message = suggest.optString("word");
                si.code = suggest.optInt("type");
                sis.add(si);
            }
        }
        return sis.toArray(new StatusInfo[0]);
    }

    /**
     * Walks the datas array, reading each entry's data_type and nested data_info, then dispatches
     * on the type. A missing key or a wrong value type anywhere ends the loop through the empty
     * catch, so the result holds only the items parsed before the failure. Without a datas array
     * the result is empty.
     */
    private BaseConfig[] parseItems(JSONObject json) {
        List<BaseConfig> items = new LinkedList<>();
        try {
            JSONArray array = json.getJSONArray(KEY_DATAS);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                int type = obj.getInt(KEY_DATA_TYPE);
                obj = obj.getJSONObject(KEY_DATA_INFO);
                BaseConfig item = null;
                // Types other than 0 and 2 leave item null, so those entries are dropped.
                switch (type) {
                    case TYPE_BOOK:
                        item = parseBook(obj);
                        break;

                    case 2:
                        item = parseBookItem(obj);
                        break;


                }
                if (item != null) {
                    items.add(item);
                }
            }
        } catch (JSONException e) {
        }
        return items.toArray(new BaseConfig[0]);
    }

    /**
     * Builds each BooklistInfo with optString and optInt, so missing fields become "" or 0 instead
     * of failing. Only a missing datas array or a non-object entry stops the loop, and the lists
     * read so far are kept.
     */
    private BooklistInfo[] parseBookLists(JSONObject json) {
        List<BooklistInfo> items = new LinkedList<>();
        try {
            JSONArray array = json.getJSONArray(KEY_DATAS);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                BooklistInfo item = new BooklistInfo();
                item.tags = obj.optString("description");
                item.bookCount = obj.optInt("comment_num");
                item.createTime = obj.optString("create_time");
                item.shareUrl = obj.optString("user_nick");
                item.ownerName = obj.optString("user_name");
                item.remark = obj.optString("id");
                item.detailUrl = obj.optString("name");
                item.status = obj.optInt("count");
                item.viewCount = obj.optInt("like");
                item.lastModified = obj.optString("cover");
                item.sortOrder = obj.optInt("user_level");
                item.listId = obj.optString("type");
                item.collectCount = obj.optInt("fav_num");
                // Tags are appended to whatever defaultText already holds, each followed by "、";
                // for example, tags ["a","b"] append "a、b、" before the final separator is cut.
                JSONArray tags = obj.optJSONArray("tags");
                if (tags != null) {
                    for (int j = 0; j < tags.length(); j++) {
                        item.defaultText += tags.optString(j) + "、";
                    }
                    //去掉最后一个、字
                    if (tags.length() > 0) {
                        // This runs only when at least one tag was appended; otherwise the cut
                        // would remove a character of existing text.
                        item.defaultText = item.defaultText.substring(0, item.defaultText.length() - 1);
                    }
                }
                items.add(item);
            }
        } catch (JSONException e) {
        }
        return items.toArray(new BooklistInfo[0]);
    }

    /**
     * Every field is read with getString or getInt, so one missing key throws and, through
     * parseItems, stops the rest of the list.
     */
    private AppConfig parseBookItem(JSONObject it) throws JSONException {
        AppConfig item = new AppConfig();
        item.desc = it.getString("author");
        item.type = it.getInt("book_id");
        item.name = it.getString("picUrl");
        item.icon = it.getString("description");
        item.url = it.getString("isbn");
        item.title = it.getString("publisher");
        item.extra = it.getString("score");
        item.path = it.getString("bookName");
        return item;
    }

    /**
     * Reads book_lists leniently: a missing array gives an empty result and non-object entries are
     * skipped, so this helper does not throw.
     */
    private BooklistInfo[] parseUserBookLists(JSONObject json, String username) {
        List<BooklistInfo> items = new LinkedList<>();
        JSONArray array = json.optJSONArray("book_lists");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            BooklistInfo info = new BooklistInfo();
            info.status = obj.optInt("count");
            info.updateTime = obj.optString("update_time");
            info.tags = obj.optString("description");
            info.authorName = obj.optString("create_by");
            info.collectCount = obj.optInt("fav_num");
            info.detailUrl = obj.optString("name");
            info.remark = obj.optString("id");
            info.viewCount = obj.optInt("like");
            info.bookCount = obj.optInt("comment_num");
            info.lastModified = obj.optString("cover");
            info.listId = obj.optString("type");
            info.createTime = obj.optString("create_time");
            // is_contain defaults to false. Each list where it is true calls
            // PluginUtil.setBooklistAdded with the given username, so several such lists repeat
            // the call.
            info.isPublic = obj.optBoolean("is_contain", false);
            if (info.isPublic) {
                PluginUtil.setBooklistAdded(username);
            }
            items.add(info);
        }
        return items.toArray(new BooklistInfo[0]);
    }

    /**
     * The required fields use getString and getInt and throw when absent; fileName and tag are
     * read as optional.
     */
    private ListConfig parseBook(JSONObject obj) throws JSONException {
        ListConfig item = new ListConfig();
        item.label = obj.getString("bookAuthor");
        item.type = obj.getInt("bookId");
        item.name = obj.getString("picUrl");
        item.hint = obj.getString("bookDescription");
        item.tip = obj.optString("fileName");
        item.path = obj.getString("displayBookName");
        String tag = obj.optString("tag");
        if (!TextUtils.isEmpty(tag)) {
            // The comma-separated tag string becomes items, so "a,b" gives {"a","b"}; with an
            // empty tag, items keeps its prior value.
            item.items = tag.split(",");
        }
        return item;
    }

    /**
     * Any reply that is not a String returns a fresh response with code -1 and msg "". A nonzero
     * code returns before the body is read, so data stays null. A parse failure after code is read
     * keeps that code, even 0, with null data.
     */
    public ApiResponse<StatusInfo[]> parseSuggestionResponse(Object ret) {
        ApiResponse<StatusInfo[]> response = new ApiResponse<>();
        if (!(ret instanceof String)) {
            return response;
        }
        try {
            JSONObject json = new JSONObject((String) ret);
            response.code = json.getInt(KEY_CODE);
            response.msg = json.getString(KEY_MSG);
            if (response.code != 0) {
                return response;
            }
            response.data = parseSuggestions(json.getJSONObject(KEY_BODY));
        } catch (JSONException e) {
            LOG.E("log", e.getMessage());
        }
        return response;
    }

    /**
     * Unlike parseSuggestionResponse, a non-String reply returns null here. Otherwise it follows
     * the same code/msg steps, then reads body.bkList's page block and its datas through
     * parseBookLists. A missing bkList leaves data unset.
     */
    public PagedResult<BooklistInfo[]> parseBookListPage(Object ret) {
        if (ret == null || !(ret instanceof String)) {
            return null;
        }
        PagedResult<BooklistInfo[]> page = new PagedResult<>();
        try {
            JSONObject json = new JSONObject((String) ret);
            page.code = json.getInt(KEY_CODE);
            page.msg = json.getString(KEY_MSG);
            if (page.code != 0) {
                return page;
            }
            JSONObject body = json.getJSONObject(KEY_BODY);
            JSONObject bkList = body.optJSONObject(KEY_BK_LIST);
            if (bkList != null) {
                JSONObject pageJson = bkList.optJSONObject(KEY_PAGE);
                if (pageJson != null) {
                    page.pageSize = pageJson.optInt(KEY_CURRENT_PAGE);
                    page.pageCount = pageJson.optInt(KEY_TOTAL_PAGE);
                    page.total = pageJson.optInt(KEY_TOTAL_RECORD);
                    page.page = pageJson.optInt(KEY_PAGE_SIZE);
                }
                page.data = parseBookLists(bkList);
            }

        } catch (JSONException e) {
            LOG.E("log", e.getMessage());
        }
        return page;
    }

    /**
     * Takes the reply as a String. A JSONException sets code to ERROR_CODE, so a body without
     * total reports code 1 even after code 0 was read.
     */
    public PagedResult<BooklistInfo[]> parseUserBookListsResponse(String ret, String username) {
        if (ret == null) return null;
        PagedResult<BooklistInfo[]> page = new PagedResult<>();
        try {
            JSONObject json = new JSONObject(ret);
            page.code = json.getInt(KEY_CODE);
            page.msg = json.getString(KEY_MSG);
            if (page.code != 0) {
                return page;
            }
            JSONObject body = json.optJSONObject(KEY_BODY);
            if (body != null) {
                // total is required once body exists: getInt throws before parseUserBookLists
                // runs, so data stays unset.
                page.total = body.getInt("total");
                page.data = parseUserBookLists(body, username);
            }
        } catch (JSONException e) {
            page.code = ERROR_CODE;
            LOG.E("log", e.getMessage());
        }
        return page;
    }

    /**
     * Works like parseBookListPage but reads body.book and converts its datas with parseItems into
     * mixed BaseConfig entries.
     */
    public PagedResult<BaseConfig[]> parseBookSearchPage(Object ret) {
        if (ret == null || !(ret instanceof String)) {
            return null;
        }
        PagedResult<BaseConfig[]> page = new PagedResult<>();
        try {
            JSONObject json = new JSONObject((String) ret);
            page.code = json.getInt(KEY_CODE);
            page.msg = json.getString(KEY_MSG);
            if (page.code != 0) {
                return page;
            }
            JSONObject body = json.getJSONObject(KEY_BODY);
            JSONObject book = body.optJSONObject(KEY_BOOK);
            if (book != null) {
                JSONObject pageJson = book.optJSONObject(KEY_PAGE);
                if (pageJson != null) {
                    page.pageSize = pageJson.optInt(KEY_CURRENT_PAGE);
                    page.pageCount = pageJson.optInt(KEY_TOTAL_PAGE);
                    page.total = pageJson.optInt(KEY_TOTAL_RECORD);
                    page.page = pageJson.optInt(KEY_PAGE_SIZE);
                }
                page.data = parseItems(book);
            }
        } catch (JSONException e) {
            LOG.E("log", e.getMessage());
        }
        return page;
    }

    /**
     * Reads body.id into data and body.times into times, and a null reply returns code -1. If id
     * is read but times is missing, data is set, times stays 0 and code keeps the value read.
     */
    public ApiResponse<Integer> parseIdTimesResponse(String ret) {
        ApiResponse<Integer> response = new ApiResponse<>();
        if (ret == null) {
            return response;
        }
        try {
            JSONObject json = new JSONObject(ret);
            response.code = json.getInt(KEY_CODE);
            response.msg = json.getString(KEY_MSG);
            if (response.code != 0) {
                return response;
            }
            JSONObject body = json.getJSONObject(KEY_BODY);
            response.data = body.getInt("id");
            response.times = body.getInt("times");
        } catch (JSONException e) {
            LOG.E("log", e.getMessage());
        }
        return response;
    }
}
