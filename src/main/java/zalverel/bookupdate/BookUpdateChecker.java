/*
 * Reads a server-sent JSON config (flag, maxNum, url and magazine.updateUrl) and stores it through
 * SPHelperTemp under the key constants. check() later uses that stored config. When the flag is
 * "y", it asks the given BookUpdateProvider for at most maxNum items and posts their magazine and
 * ebk3 ids as a form body. It then reads back the magazine ids with their server chapter numbers.
 * Each number is compared with the largest vid in the magazine's local contents from
 * MagazineTocLoader, and the result is written to the book's mNewChapCount. updateItems links the
 * two halves: it holds what was sent, so a magicId in the reply can be mapped back to a bookId.
 */
package zalverel.bookupdate;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.chap.BookUpdateItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import app.bookshelf.links.BookshelfSyncManager;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.util2.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookUpdateChecker {

    /**
     * Preference keys shared by saveConfig, clearConfig and the loaders; getMagicUpdateUrl is
     * static so other code can read the stored magazine URL without an instance.
     */
    public static final String urlKey = "BookUpdateCheckURL";
    public static final String flagKey = "BookUpdateCheckFlag";
    public static final String maxNumKey = "BookUpdateCheckMaxNum";
    public static final String magicUpdateUrlKey = "BookUpdateCheckMagicUpdateURL";

    /**
     * Items from the last buildRequestIds call; findBookIdByMagicId searches them to turn a
     * magicId from the reply into a bookId, and cancel sets them to null.
     */
    public ArrayList<BookUpdateItem> updateItems;
    public HttpChannel httpChannel;
    public BookUpdateProvider dataSource;
    /**
     * Only cancel sets this and nothing here resets it, so once cancelled, no later reply on this
     * instance changes any book.
     */
    public boolean cancelled = false;

    public void cancel() {
        cancelRequest();
        updateItems = null;
        this.cancelled = true;
    }

    // 解析返回的配置json
    public void parseUpdateConfig(String result) {
        // A null or empty result leaves the stored config as it is, unlike a wrong flag or bad
        // JSON, which clears it.
        if (StringUtils.isNullString(result))
            return;
        try {
            JSONObject json = new JSONObject(result);
            String flag = json.optString("flag");
            // Any flag other than "y" in any case, including a missing one that optString returns
            // as "", wipes all four stored values.
            if (!flag.equalsIgnoreCase("y")) {
                this.clearConfig(); // 清掉之前所有的配置信息
                return;
            }
            int maxNum = json.optInt("maxNum", 0);
            String url = json.optString("url", "");

            // save magic update url
            JSONObject magazine = json.optJSONObject("magazine");
            // The magazine URL is saved even as "" when the "magazine" object is absent, so an
            // earlier value is replaced.
            String magicUpdURL = magazine == null ? "" : magazine.optString("updateUrl", "");
            this.saveMagicUpdateUrl(magicUpdURL);

            // The flag is stored as received, e.g. "Y"; isCheckEnabled compares it ignoring case.
            this.saveConfig(maxNum, url, flag);
        } catch (JSONException e) {
            LOG.e(e);
            this.clearConfig(); // 配置无效时清掉配置
        }
    }

    // 检测书的更新情况
    public void check(BookUpdateProvider dataSource) {
        // 先取消掉之前的请求
        this.cancelRequest();
        // The url is loaded before the flag test; an empty url is only rejected after the items
        // have been built.
        String url = this.loadUrl();
        if (!this.isCheckEnabled()) // 如果没必要请求的话，也等于是无效的东西，就不用继续了
            return;

        // Must be set before buildRequestIds, which reads dataSource and also replaces
        // updateItems.
        this.dataSource = dataSource;
        String requestContent = this.buildRequestIds();
        // Nothing is sent when the stored url is empty or no ids were gathered, and the earlier
        // request is already cancelled by then.
        if (!StringUtils.isNullString(requestContent) && !StringUtils.isNullString(url)) {
            // The body is "ids=" followed by the raw JSON, e.g. ids={"ebk3":[101],"magazine":[7]}.
            String postContent = "ids=" + requestContent;
            httpChannel = new HttpChannel();
            httpChannel.setOnHttpEventListener(new HttpEventCallback() {
                @Override
                public void onHttpEvent(HttpRequest httpRequest, int eventCode, Object data) {
                    // Only the finish-string event is handled, so a failed request leaves every
                    // book unchanged.
                    if (eventCode == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                        String content = (String) data;
                        BookUpdateChecker.this.parseMagazineResponse(content);
                    }
                }
            });
            try {
                httpChannel.postData(url, postContent.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                LOG.e(e);
            }
        }
    }

    private String buildRequestIds() {
        if (this.dataSource == null)
            return "";
        updateItems = this.dataSource.getBookUpdates(this.getMaxNum());
        int size = (updateItems == null ? 0 : updateItems.size());
        if (size == 0)
            return "";
        JSONObject json = new JSONObject();

        JSONArray ebk3 = new JSONArray();
        JSONArray magazine = new JSONArray();

        for (int i = 0; i < size; i++) {
            BookUpdateItem item = updateItems.get(i);
            // MAGIC items add their magicId unless it is -1, EBK3 items add their bookId, and
            // other types add nothing; e.g. MAGIC 7, EBK3 101 and MAGIC -1 give
            // {"ebk3":[101],"magazine":[7]}.
            switch (item.type) {
                case MAGIC: {
                    int magicId = item.getIntExtra("magicId");
                    if (magicId != -1)
                        magazine.put(magicId);
                    break;
                }
                case EBK3:
                    ebk3.put(item.bookId);
                    break;
                default:
                    break;
            }
        }
        try {
            json.put("ebk3", ebk3);
            json.put("magazine", magazine);
        } catch (JSONException e) {
            LOG.e(e);
        }
        // Returns "" when there are no items, which check treats as nothing to send.
        return json.toString();
    }

    // 得到更新的url请求
    private String loadUrl() {
        return SPHelperTemp.getInstance().getString(urlKey, "");
    }

    // 得到获取多少更新的条目数目
    private int getMaxNum() {
        return SPHelperTemp.getInstance().getInt(maxNumKey, 0);
    }

    // 保存magazine更新的地址
    private void saveMagicUpdateUrl(String magicURL) {
        SPHelperTemp.getInstance().setString(magicUpdateUrlKey, magicURL);
    }

    // get magic update url
    public static final String getMagicUpdateUrl() {
        return SPHelperTemp.getInstance().getString(magicUpdateUrlKey, "");
    }

    // 是否可以请求
    private boolean isCheckEnabled() {
        String flag = SPHelperTemp.getInstance().getString(flagKey, "");
        if (flag.equalsIgnoreCase("y"))
            return true;
        return false;
    }

    // 对配置信息进行保存
    private void saveConfig(int max, String url, String flag) {
        SPHelperTemp.getInstance().setInt(maxNumKey, max);
        SPHelperTemp.getInstance().setString(urlKey, url);
        SPHelperTemp.getInstance().setString(flagKey, flag);
    }

    // 清掉配置的内容
    private void clearConfig() {
        // Unlike saveConfig, this also empties the magazine update URL.
        SPHelperTemp.getInstance().setInt(maxNumKey, 0);
        SPHelperTemp.getInstance().setString(urlKey, "");
        SPHelperTemp.getInstance().setString(flagKey, "");
        SPHelperTemp.getInstance().setString(magicUpdateUrlKey, "");
    }

    private void cancelRequest() {
        if (httpChannel != null)
            httpChannel.cancel();
        // Nulled so a second cancel or a new check finds no old channel.
        httpChannel = null;
    }

    // 解析最新的magazine的返回的更新信息
    private void parseMagazineResponse(String result) {
        // The list starts empty and applyUpdates gets whatever was parsed before any
        // JSONException.
        ArrayList<BookUpdateItem> items = new ArrayList<BookUpdateItem>();
        if (!StringUtils.isNullString(result)) {
            try {
                JSONObject json = new JSONObject(result);
                String code = json.optString("code", "");
                // A code other than "0" returns without calling applyUpdates at all.
                if (!code.equals("0"))
                    return;
                JSONObject body = json.optJSONObject("body");
                if (body != null) {
                    JSONArray ebk3s = body.optJSONArray("ebk3");
                    JSONArray magazines = body.optJSONArray("magazine");
                    // Only "magazine" entries become update items.
                    int size = (magazines == null ? 0 : magazines.length());
                    if (size > 0) {
                        for (int i = 0; i < size; i++) {
                            JSONObject obj = magazines.getJSONObject(i);
                            // Entries with id 0 or no id are skipped; vId is the server's latest
                            // chapter number, defaulting to 0.
                            int id = obj.optInt("id", 0);
                            int chapCount = obj.optInt("vId", 0); // new chapter
                            if (id != 0) {
                                BookUpdateItem item = new BookUpdateItem();
                                item.newChapCount = chapCount;
                                item.type = BookUpdateItem.UpdateType.MAGIC;
                                item.putIntExtra("magicId", id);
                                items.add(item);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                LOG.e(e);
            }
        }
        this.applyUpdates(items);
    }

    // 应用更新情况
    private void applyUpdates(ArrayList<BookUpdateItem> updates) {
        int size = (updates == null ? 0 : updates.size());
        for (int i = 0; i < size; i++) {
            BookUpdateItem item = updates.get(i);
            switch (item.type) {
                case MAGIC:
                    this.applyMagicUpdate(item);
                    break;
                default: // do nothing
                    break;
            }
        }
    }

    // 设置list的更新
    private void applyMagicUpdate(BookUpdateItem item) {
        // Checked for each item, so a cancel during the loop stops the remaining ones.
        if (cancelled)
            return;

        int magicId = item.getIntExtra("magicId");
        if (magicId == -1)
            return;

        int serverChapCount = item.newChapCount;
        // The contents are loaded anew for each magazine through fetchChapterCount, which returns
        // 0 when they can't be read.
        int localChapCount = this.fetchChapterCount(magicId);

        // 不处理server端存在问题的情况，如出现用户本地80章,然服务器返回60章时,
        // 不做更改, 无更新标记
        boolean hasUpdate = (serverChapCount > localChapCount);
        // E.g. server 12 and local 10 store 12 in mNewChapCount; server 10 and local 10 store 0,
        // which removes an earlier mark.
        int bookId = this.findBookIdByMagicId(magicId);
        // A bookId of 0 means the magicId was not among the sent items, or cancel dropped them, so
        // no book is written.
        if (bookId != 0) {
            BookItem book = DBAdapter.getInstance().queryBookID(bookId);
            if (book == null)
                return;
            book.mNewChapCount = hasUpdate ? serverChapCount : 0;
            DBAdapter.getInstance().updateBook(book);
            // The shelf is marked dirty only for a real update on a live checker; resetting to 0
            // is saved without marking.
            if (hasUpdate && !cancelled) {
                BookshelfSyncManager.getInstance().markDirty();
            }
        }
    }

    // 根据magicId得到书的id
    private int findBookIdByMagicId(int magicId) {
        if (updateItems == null)
            return 0;

        int size = (updateItems == null ? 0 : updateItems.size());
        for (int i = 0; i < size; i++) {
            BookUpdateItem temp = updateItems.get(i);
            if (temp.type == BookUpdateItem.UpdateType.MAGIC) {
                int id = temp.getIntExtra("magicId");
                if (id == magicId)
                    return temp.bookId;
            }
        }
        return 0;
    }

    // 取目录中最大的章节数
    private int fetchChapterCount(int magicId) {
        MagazineTocLoader loader = new MagazineTocLoader();
        MagazineTocLoader.TocXmlHandler handler = loader.loadToc(magicId);
        // With no handler or a result code other than "0" the local count is 0, so any server
        // count above 0 counts as an update.
        if (handler == null)
            return 0;

        if (!StringUtils.isNullString(handler.resultCode) && handler.resultCode.equals("0")) {
            int maxChapterCount = 0;
            int size = (handler.items == null ? 0 : handler.items.size());
            for (int i = 0; i < size; i++) {
                ChapterEntry entry = handler.items.get(i);
                // The largest vid across entries is used, not the number of entries. For
                // example, entries "3", "7" and "5" give 7.
                int chapterCount = StringUtils.isNullString(entry.vid) ? 0 : Integer.parseInt(entry.vid);
                if (maxChapterCount < chapterCount) {
                    maxChapterCount = chapterCount;
                }
            }
            return maxChapterCount;
        }
        return 0;
    }
}
