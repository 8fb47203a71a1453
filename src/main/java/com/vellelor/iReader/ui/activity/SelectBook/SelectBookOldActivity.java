/*
 * Runs a first-launch flow that either follows a server-provided deep-link target or lets the user
 * pick reading categories, then adds recommended books and closes. Startup shows a placeholder
 * fragment, may wait briefly for a device OAID, and asks the preference requester for a switch
 * target; a 5-second timeout, a failure or an incomplete answer falls back to the category picker.
 * A picked bitmask becomes a comma-separated index list, which drives an HTTP book-list request
 * whose JSON fills orderWrappers. Message 180 merges that list with the bundled internal book ids,
 * starts downloads and finishes the activity. It is sent after the response with a minimum display
 * time, or as a fallback after MAX_LOADING_MS.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.vellelor.iReader.ui.activity.toufang.TouFangLoadingFragment;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.MiitHelper;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import zalverel.account.BaseLoginTask;
import action.BookDigestManager;
import analytics.AnalyticsTracker;
import app.bookshelf.links.AppStatistics;
import app.bookshelf.links.BookShelfRepo;
import zalverel.cartoon.CartoonBookHelper;
import catalog.OrderDetail;
import catalog.OrderWrapper;
import categoryconfig.CategoryItem;
import categoryconfig.PreferManager;
import app.velvalor.DownloadRestoreManager;
import zalverel.cloudnav.OnlineNavigator;
import app.core.DbFiles;
import app.core.RecoverState;
import zalverel.http2.CacheHttpClient;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpEventListener;
import zalverel.http2.HttpRequest;
import app.localstore.ServerPrefs;
import app.payment.CloudCommandResult;
import zalverel.preference.PreferenceCategoryRequester;
import zalverel.preference.PreferenceResponse;
import zalverel.serializedepub.OrderFeeDispatcher;
import app.util2.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Every fragment swap reuses the transaction field and commits with commitAllowingStateLoss, so a
 * swap fired from a delayed handler callback does not throw if the activity state has already been
 * saved.
 */
public class SelectBookOldActivity extends ActivityBase {
    public static final String TAG = "SelectBookOldActivity";
    /**
     * Lower bound on how long the loading fragment stays up once the book list has returned; a
     * faster response is held back by the difference.
     */
    public static final int MIN_LOADING_MS = 1190;
    /**
     * Equals 3150 ms. It is both the fallback delay for message 180 after a category pick and the
     * upper edge of the window in which a response triggers an immediate finish.
     */
    public static final int MAX_LOADING_MS = 1960 + MIN_LOADING_MS;
    public SelectCategoryOldFragment categoryFragment;
    public SelectLoadingFragment loadingFragment;
    public FragmentTransaction transaction;
    public FragmentManager fragmentManager;
    /**
     * Comma-separated category indexes of the most recent request, for example "1,3".
     * handleBookList ignores any response whose categories field differs, and loadCategories uses
     * it to skip repeat requests.
     */
    public String lastCategories;
    public boolean sexFlag;
    /**
     * Created as a CopyOnWriteArrayList in initView, filled by parseOrders from the HTTP callback
     * and read by applyAndFinish, so it must exist before any request is made.
     */
    public List<OrderWrapper> orderWrappers;
    /**
     * Holds ids read from the bundled internal_books XML when applyAndFinish runs; it is created
     * empty in initActivity.
     */
    public ArrayList<Integer> internalBookIds;
    /**
     * Set just after the book-list request call; timedCallback subtracts it to measure how long
     * loading has been on screen.
     */
    public long requestStartTime;
    public TouFangLoadingFragment touFangLoading;
    /**
     * Registered with DeviceInfor only while initView waits for an OAID. On arrival it cancels the
     * 3-second delayed request and runs it at once, so the request starts as soon as the id
     * arrives rather than after the full wait.
     */
    public MiitHelper.OaidListener oaidListener = new MiitHelper.OaidListener() {
        @Override
        public void onOaidReceived(@NonNull String oaid) {
            LOG.D(TAG, "OnIdsAvalid -> oaid=" + oaid);
            if (netRequestRunnable != null) {
                LOG.D(TAG, "removeCallbacks -> netRequestRunnable");
                IreaderApplication.getInstance().getHandler().removeCallbacks(netRequestRunnable);
                netRequestRunnable.run();
            }
        }
    };
    /**
     * Drops the OAID listener and updater first, so a late OAID cannot start it again. It then
     * resets timedOut, starts the preference lookup and arms a 5-second timeout that shows the
     * category picker if no callback has arrived.
     */
    public final Runnable netRequestRunnable = new Runnable() {
        @Override
        public void run() {
            LOG.D(TAG, "netRequestRunnable -> run");
            oaidListener = null;
            timedOut = false;
            DeviceInfor.setOAIdsUpdater(null);
            new PreferenceCategoryRequester().fetchCategory(categoryCallback);

            // 超时后仍未回调则直接显示分类选择页
            IreaderApplication.getInstance().getHandler().postDelayed(timeoutRunnable, 5000);
        }
    };
    /**
     * Set only by timeoutRunnable; once true, a late onSuccess is ignored, so the picker already
     * shown is not replaced by a deep-link switch.
     */
    public boolean timedOut;
    /**
     * Fallback that shows the category picker when the preference request has not answered within
     * 5 seconds.
     */
    public final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            timedOut = true;
            transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragment_container, categoryFragment);
            transaction.commitAllowingStateLoss();
        }
    };

    /**
     * Order matters: initView creates the fragments and starts the request, and
     * initCategoryFragment then attaches the selection listener to the fragment it created.
     */
    private void initActivity() {
        internalBookIds = new ArrayList<>();
        initView();
        initCategoryFragment();
        BEvent.event("loading_new");
    }

    /**
     * Form field names for the category upload request built in uploadCategories.
     */
    public static class ParamKeys {
        public static final String USER_NAME = "user_name";
        public static final String ZYEID = "zyeid";
        public static final String VERSION_ID = "version_id";
        public static final String CHANNEL_ID = "channel_id";
        public static final String CHANNEL = "channel";
        public static final String GENDER = "gender";
    }

    /**
     * Both branches post back to the application's main handler before touching fragments, and
     * both cancel the pending timeout first.
     */
    public final PreferenceCategoryRequester.PreferenceCategoryCallback categoryCallback = new PreferenceCategoryRequester.PreferenceCategoryCallback() {
        @Override
        public void onSuccess(final PreferenceResponse response) {
            IreaderApplication.getInstance()
                    .getHandler()
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            IreaderApplication.getInstance().getHandler().removeCallbacks(timeoutRunnable);
                            // The timeout has already swapped in the picker, so acting now would
                            // navigate a second time.
                            if (timedOut) {
                                return;
                            }
                            // Any missing piece of the extension means there is no deep-link
                            // target, so the user picks categories manually.
                            if (response == null || response.getExtension() == null || response.getExtension().getSource() == null || response.getExtension().getDetail() == null) {
                                transaction = fragmentManager.beginTransaction();
                                transaction.replace(R.id.fragment_container, categoryFragment);
                                transaction.commitAllowingStateLoss();
                            } else {
                                handleSwitch(response.getExtension());
                            }
                        }
                    });
        }

        @Override
        public void onFailure() {
            IreaderApplication.getInstance()
                    .getHandler()
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            IreaderApplication.getInstance().getHandler().removeCallbacks(timeoutRunnable);
                            transaction = fragmentManager.beginTransaction();
                            transaction.replace(R.id.fragment_container, categoryFragment);
                            transaction.commitAllowingStateLoss();
                        }
                    });
        }
    };

    /**
     * Used when the user picked categories: after parsing, it keeps the loading screen up for at
     * least MIN_LOADING_MS. Example: a 400 ms response posts message 180 after 790 ms, and a 2000
     * ms response posts it at once. At 3150 ms or more nothing is sent, because the MAX_LOADING_MS
     * fallback queued at selection time fires instead.
     */
    public HttpEventCallback timedCallback = new HttpEventCallback() {
        @Override
        public void onHttpEvent(HttpRequest request, int httpConstant, Object resultObj) {
            if (httpConstant == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                String result = (String) resultObj;
                LOG.I("LOG", "result:" + result);
                parseCategoryResponse(result);
                long cost = System.currentTimeMillis() - requestStartTime;
                if (cost > 0 && cost < MIN_LOADING_MS) {
                    // Cancels the queued MAX_LOADING_MS fallback, so applyAndFinish is reached
                    // through a single 180 message.
                    getHandler().removeMessages(180);
                    getHandler().sendEmptyMessageDelayed(180, MIN_LOADING_MS - cost);
                } else if (cost >= MIN_LOADING_MS && cost < MAX_LOADING_MS) {
                    getHandler().removeMessages(180);
                    getHandler().sendEmptyMessage(180);
                }
            }
        }
    };
    /**
     * Used when categories come from a deep link's gender value. There is no loading delay: the
     * result is applied and the activity finished as soon as it is parsed.
     */
    public HttpEventCallback directCallback = new HttpEventCallback() {
        @Override
        public void onHttpEvent(HttpRequest request, int httpConstant, Object resultObj) {
            if (httpConstant == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                String result = (String) resultObj;
                LOG.I("LOG", "result:" + result);
                parseCategoryResponse(result);
                applyAndFinish();
            }
        }
    };

    /**
     * Clears the list first, then parses books only when the response's categories string matches
     * lastCategories. A reply to an earlier selection therefore leaves the list empty rather than
     * mixing books, and with lastCategories null nothing is parsed. Synchronized because it runs
     * from HTTP callbacks.
     */
    private synchronized void handleBookList(String resultStr) {
        try {
            orderWrappers.clear();
            JSONObject root = new JSONObject(resultStr);
            // getString throws when the key is absent; the catch then leaves the list empty.
            String cats = root.getString("categories");
            if (lastCategories != null) {
                if (lastCategories.equals(cats)) {
                    parseOrders(root.getJSONArray("books"), orderWrappers);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes to the target named by the extension's source: search plugin, delayed web page, book
     * command, or welfare page. bType and reportParam feed the launch report sent afterwards. An
     * unmatched source still reports, with bType null, and finishes.
     */
    private void handleSwitch(PreferenceResponse.PreferenceExtension extension) {
        if (extension == null || extension.getSource() == null || extension.getDetail() == null) {
            finish();
            return;
        }
        LOG.D(TAG, "switch -> " + extension.getSource());
        String pType = extension.getSource();
        String detail = extension.getDetail();
        String bType = null;
        JSONObject reportParam = null;
        switch (pType) {
            case "search": // 搜索页
                LOG.D(TAG, "search" + detail);
                PluginManager.installAssetPlugin("pluginweb_search");
                PluginFactory.launchSearchPlugin(this, detail, 7, "");
                break;
            case "act": // 活动页
                final String activityUrl = detail;
                LOG.D(TAG, "startActivityOrFragment -> " + activityUrl);
                bType = "活动";
                // The page opens 2 seconds later from the application handler, after this activity
                // has already called finish below.
                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OnlineNavigator.openWebPageWithDownload(SelectBookOldActivity.this, activityUrl, false);
                    }
                }, 2000);
                break;
            case "bk": // 书籍
                // Parsing here only feeds analytics, the gender preference and the report; if it
                // throws, the raw detail is still passed to invokeJavascriptActionDoCommend below.
                try {
                    JSONObject jsonObject = new JSONObject(detail);
                    JSONObject bookInfo = jsonObject.getJSONObject("Data");
                    JSONObject downLoadObj = bookInfo.getJSONObject("DownloadInfo");
                    int id = downLoadObj.getInt("FileId");
                    CloudCommandResult.recordResult(id, false);
                    String fileName = Util.getLegalFileName(downLoadObj.optString("FileName"));
                    AnalyticsTracker.trackAddBookShelf(String.valueOf(id), fileName, "定向推广添加");
                    int gender = extension.getCategory();
                    // Only gender values 1 and 3 change preferences: 3 is stored as mask 2 and 1
                    // as mask 1, while other values leave the categories untouched.
                    if (gender == 1 || gender == 3) {
                        saveCategoryMask(gender == 3 ? 2 : gender);
                    }
                    bType = "书籍";
                    try {
                        reportParam = new JSONObject();
                        reportParam.put("bookid", "" + id);
                    } catch (Exception e) {
                        e.printStackTrace();
                        reportParam = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                RecoverState.setRecoverState(1);
                LOG.D(TAG, "invokeJavascriptActionDoCommend");
                PluginRely.invokeJavascriptActionDoCommend(detail);
                LOG.D(TAG, "invokeJavascriptActionDoCommend end");
                break;
            case "free": // 福利页
                bType = "福利页";
                LOG.D(TAG, "isFree " + FreeControl.getInstance().isCurrentFreeMode() + ", currentMode=" + FreeControl.getInstance().getCurrentMode());
                // jumpToMainPage is called only in free mode; otherwise this case just reports and
                // finishes.
                if (FreeControl.getInstance().isCurrentFreeMode()) {
                    PluginRely.jumpToMainPage(this, 2);
                }
                break;
        }
        AppStatistics.postLaunchDelayed(URL.URL_LAUNCH_REPORT, null, "cold", "深度链接", bType, reportParam);
        finish();
    }

    private void hideLoading() {
        if (loadingFragment != null) {
            loadingFragment.hideLoading();
        }
    }

    /**
     * Merges the server's recommended books with the bundled internal ids, then hands both to
     * syncDownloadedBooks. Example: internal ids [10, 20] and downloads containing level 20 give
     * cancel = [the level-20 entry] and add = [10]. With no downloads at all, every internal id
     * counts as removed and both lists stay empty.
     */
    private void applyAndFinish() {
        // 记录当前版本号
        SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
        DbFiles.writeFile(2, Device.APP_UPDATE_VERSION);
        loadInternalBookIds();
        ArrayList<Integer> addInternalBooks = new ArrayList<Integer>();
        ArrayList<OrderDetail> cancelInternalBooks = new ArrayList<OrderDetail>();
        ArrayList<OrderDetail> downloadBooks = new ArrayList<OrderDetail>();
        // 将orderWrappers转化为downloadBooks
        if (orderWrappers.size() > 0) {
            for (OrderWrapper ht : orderWrappers) {
                downloadBooks.add(ht.detail);
            }
        }
        if (internalBookIds.size() > 0) {
            for (Integer integer : internalBookIds) {
                int bookId = (int) integer;
                // An empty download list marks every internal id as handled, so none of them
                // reaches addInternalBooks.
                boolean isRemove = (downloadBooks.size() == 0);
                for (OrderDetail dd : downloadBooks) {
                    // OrderDetail.level carries the response's bk_id, which is what gets compared
                    // with the internal id.
                    if (dd.level == bookId) {
                        cancelInternalBooks.add(dd);
                        isRemove = true;
                        break;
                    }
                }
                if (!isRemove)
                    addInternalBooks.add(bookId);
            }
        }
        syncDownloadedBooks(addInternalBooks, cancelInternalBooks, downloadBooks);
        reportSexuality(sexFlag);
        finish();
    }

    private void loadCategoriesTimed(String categories) {
        loadCategories(categories, true);
    }

    /**
     * Only a JSON status code of 0 is accepted; a missing code defaults to -1 and is ignored,
     * leaving orderWrappers as loadCategories cleared it.
     */
    private void parseCategoryResponse(String resultStr) {
        try {
            JSONObject root = new JSONObject(resultStr);
            int statusCode = root.optInt("code", -1);
            if (statusCode == 0) {
                handleBookList(root.optString("body"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * First drops the cancelled entries from downloadBooks via List.remove, then deletes shelf
     * records for addInternalBooks ids already on the shelf. It then adds each remaining book:
     * duration 2 as a cartoon, pageCount 1 through a chapter-pack dispatch, and anything else as a
     * file download under the book directory.
     */
    private void syncDownloadedBooks(List<Integer> addInternalBooks, List<OrderDetail> cancelInternalBooks, List<OrderDetail> downloadBooks) {
        if (cancelInternalBooks != null && cancelInternalBooks.size() > 0) {
            for (int i = 0; i < cancelInternalBooks.size(); i++) {
                OrderDetail orderDetail = cancelInternalBooks.get(i);
                downloadBooks.remove(orderDetail);
            }
        }
        if (addInternalBooks != null && addInternalBooks.size() > 0) {
            List<Integer> hasBook = BookShelfRepo.getInstance().getBookIds();
            for (int i = 0; i < addInternalBooks.size(); i++) {
                int bookId = (int) addInternalBooks.get(i);
                if (hasBook != null && hasBook.contains(bookId)) {
                    DBAdapter.getInstance().deleteBookByBookId(bookId);
                }
            }
        }
        // Each non-cartoon book has its own try, so one failed download or bad name does not stop
        // the rest.
        for (int i = 0; i < downloadBooks.size(); i++) {
            OrderDetail dd = downloadBooks.get(i);
            if (dd.duration == 2) {//动漫
                CartoonBookHelper.addCartoonBook(String.valueOf(dd.level), 1, 1, FILE.getNameNoPostfix(dd.author), 1, false, null);
            } else {
                // Non-cartoon entries need a file name; an empty author field skips the book.
                if (TextUtils.isEmpty(dd.author)) {
                    continue;
                }
                try {
                    if (dd.pageCount == 1) {
                        ChapPackFeeInfo feeInfo = new ChapPackFeeInfo();
                        feeInfo.bookName = dd.author;
                        feeInfo.bookId = dd.level;
                        feeInfo.downloadURL = dd.coverUrl;
                        feeInfo.startIndex = 1;
                        feeInfo.endIndex = -1;
                        BookCatalog bookCatalog = new BookCatalog();
                        bookCatalog.bookId = dd.level;
                        bookCatalog.bookType = dd.pageCount;
                        OrderFeeDispatcher orderFeeDispatcher = OrderFeeDispatcher.getInstance();
                        orderFeeDispatcher.dispatchChapPackNoCallback(bookCatalog, 5, feeInfo);
                    } else {
                        // The name is URL-decoded as UTF-8 before it is joined to the book
                        // directory, so the containment check below sees the real path.
                        String filePath = PATH.getBookDir() + URLDecoder.decode(dd.author, "utf-8");
                        // A decoded name such as ../x resolves outside the book directory, so the
                        // entry is skipped.
                        if (!isInsideDir(PATH.getBookDir(), filePath)) {
                            continue;
                        }
                        HashMap<String, Object> args = new HashMap<>();
                        args.put("getDRMAuth", false);
                        args.put("bookVersion", 0);
                        args.put("resourceName", dd.title);
                        args.put("resourceId", dd.totalCount);
                        args.put("resourceType", dd.duration);
                        args.put("resourceVersion", dd.pageSize);
                        args.put("notShowToast", true);
                        DownloadRestoreManager.getInstance().startDownloadWithUrl(dd.level, filePath, 0, "", dd.coverUrl, args);
                    }
                    AnalyticsTracker.trackAddBookShelf(String.valueOf(dd.level), dd.author, "内置书");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Compares canonical paths, so .. segments are resolved first. The trailing separator keeps a
     * sibling like /books2/a from matching base /books. It throws IOException if canonicalisation
     * fails, and the caller's catch then skips that book.
     */
    private static boolean isInsideDir(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Maps each response book onto OrderDetail fields as they stand. bk_id goes to level, bk_type
     * to pageCount, bk_url to coverUrl and file_name to author. The catalog's type, genreName,
     * genreId and orderId go to duration, title, totalCount and pageSize. Missing keys take the
     * opt defaults, and null entries are skipped.
     */
    private void parseOrders(JSONArray books, List<OrderWrapper> data) throws JSONException {
        int size = books == null ? 0 : books.length();
        for (int i = 0; i < size; i++) {
            JSONObject book = books.getJSONObject(i);
            if (book != null) {
                OrderWrapper wrapper = new OrderWrapper();
                OrderDetail detail = new OrderDetail();
                wrapper.orderId = book.optString("category_name");
                detail.level = book.optInt("bk_id");
                detail.pageCount = book.optInt("bk_type");
                detail.coverUrl = book.optString("bk_url");
                detail.author = book.optString("file_name");
                detail.enabled = book.optInt("is_epub_serial") == 1;
                JSONObject catalog = book.optJSONObject("bk_catalog");
                if (catalog != null) {
                    JSONObject genre = catalog.optJSONObject("data");
                    detail.duration = catalog.optInt("type");
                    if (genre != null) {
                        detail.title = genre.optString("genreName");
                        detail.totalCount = genre.optInt("genreId");
                        detail.pageSize = genre.optInt("orderId");
                    }
                }
                wrapper.detail = detail;
                data.add(wrapper);
            }
        }
    }

    /**
     * Streams the raw internal_books XML with SAX and appends the first attribute of every BookId
     * element to internalBookIds. A malformed file or non-numeric value is caught and logged,
     * keeping the ids read before it, and the stream is closed in finally.
     */
    private void loadInternalBookIds() {
        InputStream is = null;
        try {
            is = APP.getAppContext().getResources().openRawResource(R.raw.internal_books);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            parser.parse(is, new DefaultHandler() {
                @Override
                public void startDocument() throws SAXException {
                    super.startDocument();
                }

                @Override
                public void startPrefixMapping(String prefix, String uri) throws SAXException {
                    super.startPrefixMapping(prefix, uri);
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    super.startElement(uri, localName, qName, attributes);
                    // Read before the name check, so it is taken for every element, but only
                    // BookId values are used.
                    String content = attributes.getValue(0);
                    if (qName.equals("BookId")) {
                        internalBookIds.add(Integer.parseInt(content));
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    super.endElement(uri, localName, qName);
                }

                @Override
                public void endDocument() throws SAXException {
                    super.endDocument();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Shown first by initView while the preference request is pending.
     */
    private void showTouFangFragment() {
        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, touFangLoading);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Uploads all five category labels joined by commas, without using any instance state.
     */
    public static void uploadAllCategories() {
        String channel = TextUtils.join(
                ",",
                new String[]{
                        APP.getString(R.string.splash_upload_category_boy_text),
                        APP.getString(R.string.splash_upload_category_girl_text),
                        APP.getString(R.string.splash_upload_category_publish_text),
                        APP.getString(R.string.splash_upload_category_cartoon_text),
                        APP.getString(R.string.splash_upload_category_media_text)
                });
        uploadCategories(channel);
    }

    /**
     * Translates the picker's bitmask into labels: bit 1 boy, 2 girl, 4 publish, 8 cartoon, 16
     * media. Example: 5 yields the boy and publish labels. The trailing comma is removed before
     * upload, and an empty selection uploads an empty string.
     */
    private void uploadSelectedCategories() {
        StringBuilder categories = new StringBuilder();
        try {
            if ((categoryFragment.getSelectedType() & 1) == 1) {
                categories.append(APP.getString(R.string.splash_upload_category_boy_text) + ",");
            }
            if ((categoryFragment.getSelectedType() & 2) == 2) {
                categories.append(APP.getString(R.string.splash_upload_category_girl_text) + ",");
            }
            if ((categoryFragment.getSelectedType() & 4) == 4) {
                categories.append(APP.getString(R.string.splash_upload_category_publish_text) + ",");
            }
            if ((categoryFragment.getSelectedType() & 8) == 8) {
                categories.append(APP.getString(R.string.splash_upload_category_cartoon_text) + ",");
            }
            if ((categoryFragment.getSelectedType() & 16) == 16) {
                categories.append(APP.getString(R.string.splash_upload_category_media_text) + ",");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (categories.length() > 0) {
            categories.deleteCharAt(categories.length() - 1);
        }
        uploadCategories(categories.toString());
    }

    /**
     * Passes the index list to the channel manager as an &categories= query fragment.
     */
    private void uploadChannel(String cats) {
        String param = "&categories=" + cats;
        ChannelManager.getInstance().fetchChannelData(param);
    }

    /**
     * With a network connection and a non-blank user name, it posts the form and logs a
     * loading_category event. Otherwise it stores the same fields, minus zyeid, as JSON under
     * uploadSendBookDataV5400 in the temporary preferences.
     */
    public static void uploadCategories(String channel) {
        if (Device.getNetState() != DeviceInfor.NET_TYPE_NONE && !StringUtils.isBlank(Account.getInstance().getUserName())) {
            Map<String, String> params = new HashMap<>();
            params.put(ParamKeys.USER_NAME, Account.getInstance().getUserName());
            params.put(ParamKeys.ZYEID, Account.getInstance().getZyeid());
            params.put(ParamKeys.VERSION_ID, Device.APP_UPDATE_VERSION);
            params.put(ParamKeys.CHANNEL_ID, Device.CHANNEL_ID);
            params.put(ParamKeys.CHANNEL, channel);
            new CacheHttpClient(null).postAsync(URL.URL_UPLOAD_BOOK_CLASSFY_V6700, params);
            ArrayMap<String, String> eventParams = new ArrayMap<>();
            eventParams.put("prefer", channel);
            BEvent.event("loading_category", eventParams);
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(ParamKeys.USER_NAME, Account.getInstance().getUserName());
                jsonObject.put(ParamKeys.VERSION_ID, Device.APP_UPDATE_VERSION);
                jsonObject.put(ParamKeys.CHANNEL_ID, Device.CHANNEL_ID);
                jsonObject.put(ParamKeys.CHANNEL, channel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SPHelperTemp.getInstance().setString("uploadSendBookDataV5400", jsonObject.toString());
        }
    }

    private void reportSexuality(boolean numFemale) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("sex", "0");
        BEvent.event("loading_sexuality", params);
    }

    /**
     * Each call records the current app version in preferences and DbFiles; loadCategories reads
     * that preference key to decide whether a repeat request is needed.
     */
    @Override
    public void finish() {
        SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
        DbFiles.writeFile(2, Device.APP_UPDATE_VERSION);
        super.finish();
    }

    /**
     * Message 180 ends loading and applies the results, while 920020 carries an Integer mask in
     * obj and starts a selection with the timer. Anything else goes to the base handler.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean handle = false;
        switch (msg.what) {
            case 180:
                hideLoading();
                applyAndFinish();
                handle = true;
                break;
            case 920020:
                if (msg.obj != null) {
                    onCategoriesSelected((Integer) msg.obj);
                }
                handle = true;
                break;
        }
        if (handle) {
            return true;
        } else {
            return super.handleMessage(msg);
        }
    }

    /**
     * Creates every fragment before starting a request, so later callbacks find them set. It then
     * shows the placeholder fragment and either waits for an OAID or requests immediately.
     */
    public void initView() {
        orderWrappers = new CopyOnWriteArrayList<OrderWrapper>();
        categoryFragment = new SelectCategoryOldFragment();
        loadingFragment = new SelectLoadingFragment();
        touFangLoading = new TouFangLoadingFragment();
        fragmentManager = getSupportFragmentManager();
        showTouFangFragment();
        // Waits only while the OAID is empty and its error code is -1 or 1008614. The listener or
        // the 3-second delay, whichever comes first, starts the request.
        if (StringUtils.isNullString(DeviceInfor.getOaid()) &&
                (DeviceInfor.getOAIDErrCode() == -1 || DeviceInfor.getOAIDErrCode() == 1008614)) {
            DeviceInfor.setOAIdsUpdater(oaidListener);
            IreaderApplication.getInstance().getHandler().postDelayed(netRequestRunnable, 3000);
        } else {
            LOG.D(TAG, "netRequestRunnable -> run");
            oaidListener = null;
            netRequestRunnable.run();
        }
    }

    public void onCategoriesSelected(int selectedItem) {
        applyCategories(selectedItem, true);
    }

    /**
     * Back is consumed: a cover fragment is popped if one is on top, and otherwise nothing
     * happens.
     */
    @Override
    public void onBackPressed() {
        if (getCoverFragmentManager().getTopFragment() != null) {
            getCoverFragmentManager().onBackPress();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.select_book);
        // The window background is made transparent and the decor background removed, leaving
        // drawing to the layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().getDecorView().setBackgroundDrawable(null);
        initActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the OAID updater so no callback reaches this destroyed activity.
        oaidListener = null;
        DeviceInfor.setOAIdsUpdater(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        ServerPrefs.getInstance().clearPrefs();
    }

    /**
     * The listener decodes the bitmask into 1-based bit positions: 5 (binary 101) becomes "1,3"
     * and 11 (binary 1011) becomes "1,2,4". It shows the loading fragment and, when any bit is
     * set, starts a timed request and a channel fetch. It always queues message 180 after
     * MAX_LOADING_MS, so the activity finishes even without a response.
     */
    public void initCategoryFragment() {
        /** 选择好书分类,提交到服务器 */
        categoryFragment.setListener(new SelectCategoryOldFragment.CategorySelectListener() {
            @Override
            public void onCategorySelected(int selectedData) {
                StringBuilder categories = new StringBuilder();
                int idx = 1;
                while (selectedData > 0) {
                    if ((selectedData & 1) == 1) {
                        categories.append(idx);
                        categories.append(",");
                    }
                    selectedData = selectedData >> 1;
                    idx++;
                }
                transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.fragment_container, loadingFragment);
                transaction.commitAllowingStateLoss();
                if (categories.length() > 0) {
                    categories.deleteCharAt(categories.length() - 1);
                    loadCategoriesTimed(categories.toString());
                    uploadChannel(categories.toString());
                }
                getHandler().sendEmptyMessageDelayed(180, MAX_LOADING_MS);
            }
        });
    }

    /**
     * Marks only the category whose value equals mask as selected and saves the tree, requesting
     * book digests 500 ms after the save's finish event. It then loads books for the same mask
     * without the timer.
     */
    public void saveCategoryMask(int mask) {
        ArrayList<CategoryItem> preference = PreferManager.getCategories();
        for (int i = 0; i < preference.size(); i++) {
            if (preference.get(i).getValue() == mask) {
                CategoryItem categoryItem = preference.get(i);
                categoryItem.setSelected(true);
            } else {
                preference.get(i).setSelected(false);
            }
        }
        PreferManager.savePreferenceTree(preference, new HttpEventListener() {
            @Override
            public void onHttpEvent(int event, Object data) {
                if (event == PluginRely.HTTP_EVENT_ON_FINISH_STRING && IreaderApplication.getInstance().getHandler() != null) {
                    IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //单独发起书单数据请求
                            BookDigestManager.getInstance().requestDigests(true);
                        }
                    }, 500);
                }
            }
        });
        applyCategories(mask, false);
    }

    /**
     * Uses the same bit decoding as the picker listener. The flag both selects timedCallback over
     * directCallback and decides whether the MAX_LOADING_MS fallback is queued; without it,
     * finishing waits on directCallback.
     */
    public void applyCategories(int selectedItem, boolean uploadToServer) {
        StringBuilder categories = new StringBuilder();
        int idx = 1;
        while (selectedItem > 0) {
            if ((selectedItem & 1) == 1) {
                categories.append(idx);
                categories.append(",");
            }
            selectedItem = selectedItem >> 1;
            idx++;
        }
        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, loadingFragment);
        transaction.commitAllowingStateLoss();
        if (categories.length() > 0) {
            categories.deleteCharAt(categories.length() - 1);
            loadCategories(categories.toString(), uploadToServer);
            uploadChannel(categories.toString());
        }
        if (uploadToServer) {
            getHandler().sendEmptyMessageDelayed(180, MAX_LOADING_MS);
        }
    }

    /**
     * Skips the request when the categories equal the last ones and either books are already
     * loaded or a version was stored by an earlier finish. Otherwise it remembers the categories,
     * clears old books, signs the parameters and issues a GET whose callback depends on useTimer.
     */
    private void loadCategories(String categories, boolean useTimer) {
        if (categories != null && categories.equals(lastCategories)) {
            if (hasOrders() || !TextUtils.isEmpty(SPHelper.getInstance().getString("iReader_version", ""))) {
                return;
            }
        }
        lastCategories = categories;
        orderWrappers.clear();
        HttpChannel channel = new HttpChannel();
        Map<String, String> params = new HashMap<>();
        params.put("categories", categories);
        params.put("usr", Account.getInstance().getUserName());
        BaseLoginTask.signParams(params);
        params.put("sex", String.valueOf(1));
        LOG.I("LOG", "categories:" + categories);
        if (useTimer) {
            channel.setListener2(timedCallback);
        } else {
            channel.setListener2(directCallback);
        }
        channel.get(URL.appendURLParam(URL.URL_GET_BOOK_CLASSFY_V721 + Util.getUrledParamStr(params)));
        // Taken right after the request call; timedCallback uses it as the zero point for its
        // delay arithmetic.
        requestStartTime = System.currentTimeMillis();
    }

    private boolean hasOrders() {
        return orderWrappers != null && orderWrappers.size() > 0;
    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    @Override
    public boolean isSupportStartShowAd() {
        return false;
    }

    @Override
    public void setCurrAcvitity() {
        // do nothing
    }
}
