/*
 * Keeps a cache of the price each book had when it entered the shelf, then asks the bookstore
 * detail endpoint for current prices in batches and picks out the books whose price fell by more
 * than MIN_DROP_RATIO. loadAndCheckShelf loads the cached shelfBooks and the last reminder list,
 * and checkShelfPrices splits shelfBooks into batches. requestNextPriceBatch then steps through
 * the batches by index until a missing key ends the run; at that point refreshRemindBooks tags
 * shelf entries, the sign tip is updated and the registered callbacks are notified. A second
 * chain, loadRemindBookBatches with requestNextDetailBatch, fetches fuller details of the reminded
 * books and reports to loadListener. Much of the work runs on TaskExecutor tasks that share the
 * lists held in fields, and state is kept in SPHelper preferences and a cache file at cachePath.
 */
package app.bookshelf.links;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.AddShelfBookInfo;
import com.torbedor.iReader.bookshelf.item.PriceRemindBook;
import com.torbedor.iReader.bookshelf.item.PriceRemindList;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.sign.SignData;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import zalverel.account.BaseLoginTask;
import action.BookDigestManager;
import app.reader.model.BookHolder;
import app.plugin.PageRouter;
import zalverel.shelf.ShelfGroup;
import zalverel.task.TaskExecutor;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceRemindManager {

    /**
     * Used as a strict lower bound on the fractional drop: a book added at 10 and now priced 7.5
     * drops by 0.25 and qualifies, while 8.5 drops by 0.15 and does not.
     */
    public final float MIN_DROP_RATIO = 0.2F;

    /**
     * Together with MAX_BATCHES this caps one check at 60 books; entries past that index are not
     * sent in that run.
     */
    public final int BATCH_SIZE = 12;
    public final int MAX_BATCHES = 5;

    /**
     * Compared against the difference between System.currentTimeMillis() and a record's time in
     * removeExpiredShelfBooks, so it is in milliseconds.
     */
    public static final long EXPIRE_MS = 889032704L;

    public String cacheFileName = "remindbookcache";
    /**
     * File that saveShelfBooks writes and loadShelfBooksFromCache reads; useBackupCachePath points
     * it under the backup directory.
     */
    public String cachePath;

    /**
     * Per-book records of the price at shelf time (price), the last price that showed a tag
     * (curPrice) and whether the tag may show. It is a copy-on-write list because worker tasks
     * read and change it while other threads may iterate it.
     */
    public CopyOnWriteArrayList<AddShelfBookInfo> shelfBooks;

    /**
     * Batches are keyed 0, 1, 2 and so on with no gaps, so a lookup that returns null means the
     * index has passed the last batch.
     */
    public ConcurrentHashMap<Integer, List<AddShelfBookInfo>> bookBatches;
    /**
     * Same layout as bookBatches but built over remindBooks, for the detail request chain.
     */
    public ConcurrentHashMap<Integer, List<PriceRemindBook>> remindBookBatches;

    /**
     * Subset of remindBooks whose shelf tag may show; isBookInRemindList and refreshRemindBooks
     * tag shelf items from this list.
     */
    public List<PriceRemindBook> shownRemindBooks;
    /**
     * Every book that passed the price-drop test in the current check, whether or not its tag
     * shows.
     */
    public List<PriceRemindBook> remindBooks;
    /**
     * Filled by collectDetailBooks from the detail batches and read through getSortedDetailBooks.
     */
    public List<PriceRemindBook> detailBooks;
    public List<PriceRemindBook> lastRemindBooks; // 上次提醒的书单

    public String tipMessage;
    /**
     * Minimum gap in seconds between checks, read by shouldCheckNow; the initial -1 lets the first
     * comparison pass.
     */
    public long refreshIntervalSec = -1;
    /**
     * Epoch seconds of the last check that shouldCheckNow allowed.
     */
    public long lastCheckTime = 0;
    public static final String KEY_SWITCH_PRICE_REMIND = "key_switch_price_remind";
    public static final String KEY_LAST_REMIND_BOOKS = "key_last_price_remind_books";
    public static final String KEY_SIGN_TIP_SHOWN = "key_price_remind_sign_tip_show";

    public static final String DEFAULT_TIP_ID = "-1";
    public String orderUrl;
    /**
     * Kept as one reused object, so attachSignTip can find an earlier insertion with contains and
     * removeSignTip can remove it.
     */
    public SignData.TipInfo signTip;
    public String pendingBookIds;
    public boolean signTipShown = false;

    public static final String BOOKSTORE_DETAIL_URL = PluginRely.URL_BASE_PHP + "/zyapi/bookstore/getBookDetail?";
    public static final String ZYBK_DETAIL_URL = PluginRely.URL_BASE_PHP + "/zybk/api/book/detail?";

    public PriceRemindCallback callback;
    public BookLoadListener loadListener;

    /**
     * Listeners reached by notifyCallbacks; created lazily by addCallback, which skips duplicates.
     */
    public List<PriceRemindCallback> callbacks;
    /**
     * Besides dropping every listener, this queues a save of shelfBooks so that per-book flags
     * changed during the session reach the cache file.
     */
    public void clearCallbacks() {
        if (callbacks != null) {
            callbacks.clear();
            callbacks = null;
        }
        saveShelfBooksAsync();
    }

    /**
     * Keeps the field and the stored preference in step.
     */
    public void setSignTipShown(boolean shown) {
        signTipShown = shown;
        SPHelper.getInstance().setBoolean(KEY_SIGN_TIP_SHOWN, shown);
    }

    /**
     * Reads the stored flag into signTipShown; it defaults to true when nothing has been stored
     * yet.
     */
    public boolean loadSignTipShown() {
        signTipShown = SPHelper.getInstance().getBoolean(KEY_SIGN_TIP_SHOWN, true);
        return signTipShown;
    }

    public interface BookLoadListener {
        void onError(String errorMsg);
        void onSuccess();
    }

    public List<PriceRemindBook> getRemindBooks() {
        return remindBooks;
    }

    public interface PriceRemindCallback {
        void onError();
        void onBooksLoaded(List<PriceRemindBook> remindBooks, String tipMsg);
    }

    /**
     * Runs on a worker task. The shelf flag is cleared only if the book was actually in
     * shownRemindBooks, so a call for a book with no shown tag changes and saves nothing.
     */
    public void removeBookFromRemind(int bookId) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (shelfBooks == null || shelfBooks.size() == 0) {
                    return;
                }

                boolean isModified = false;
                if (shownRemindBooks != null && shownRemindBooks.size() > 0) {
                    for (int i = shownRemindBooks.size() - 1; i >= 0; i--) {
                        PriceRemindBook remindBook = shownRemindBooks.get(i);
                        if (remindBook.bookId == bookId) {
                            shownRemindBooks.remove(i);
                            isModified = true;
                        }
                    }
                }

                if (!isModified) {
                    return;
                }

                // With isCanShowRemindTag false, collectRemindBooks shows this book again only
                // after its price falls below the curPrice recorded when it last showed. Every
                // duplicate of the id in shelfBooks is cleared.
                for (AddShelfBookInfo shelfBook : shelfBooks) {
                    if (shelfBook.bookId == bookId) {
                        shelfBook.isCanShowRemindTag = false;
                    }
                }
                // 保存更新主动删除的书籍提醒缓存
                saveShelfBooksAsync();
            }
        });
    }

    /**
     * Both writes run in order on one worker task; saveLastRemindBooks is synchronized on this
     * manager, saveShelfBooks is not.
     */
    public void saveAllCaches() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                saveShelfBooks();
                saveLastRemindBooks();
            }
        });
    }

    /**
     * When the stored flag is true, the tip is added if attachSignTip's conditions hold and the
     * sign data is saved; otherwise any tip held in signTip is taken out.
     */
    public void refreshSignTip() {
        if (loadSignTipShown()) {
            SignData signData = BookDigestManager.getInstance().getSignData();
            signData = attachSignTip(signData);
            BookDigestManager.getInstance().saveSignDataAsync(signData);
        } else {
            removeSignTip();
        }
    }

    /**
     * Setting shelfBooks to null makes the next loadAndCheckShelf reread the cache from the new
     * path instead of keeping the in-memory list.
     */
    public void useBackupCachePath() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                cachePath = PATH.getBackupDir() + cacheFileName;
                shelfBooks = null;
            }
        });
    }

    public void setCallback(PriceRemindCallback callback) {
        this.callback = callback;
    }

    /**
     * Ids are joined with commas, so ["12", "40"] becomes "12,40" in the query string. The signed
     * user header is sent as the url-encoded post body.
     */
    public void fetchBookDetails(List<String> bookIds) {
        if (bookIds != null && bookIds.size() > 0) {
            Map<String, String> header = new ArrayMap<>();
            header.put("usr", Account.getInstance().getUserName());
            BaseLoginTask.signParams(header);
            SimpleArrayMap<String, String> params = new ArrayMap<>();
            StringBuilder sb = new StringBuilder();
            int bookSize = bookIds.size();
            for (int i = 0; i < bookSize; i++) {
                String bookId = bookIds.get(i);
                sb.append(bookId);
                if (i != bookSize - 1) {
                    sb.append(",");
                }
            }
            params.put("bookIds", sb.toString());

            PluginRely.IPluginHttpListener request = new PluginRely.IPluginHttpListener() {

                @Override
                public <T> void onHttpEvent(int what, Object httpData, Object... obj) {
                    switch (what) {
                        case 5:
                            // Only event 5 with a String payload is handled; parsing and merging
                            // run on a worker task, so the listener returns without doing that
                            // work.
                            if (httpData != null && httpData instanceof String) {
                                TaskExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        PriceRemindList priceRemindList = parsePriceRemindList((String) httpData);
                                        mergeIntoShelfBooks(priceRemindList);
                                    }
                                });
                            }
                            break;
                    }
                }
            };
            try {
                // appendURLParam adds common parameters to the URL before the post; an encoding
                // failure while building the body is only logged.
                PluginRely.postUrlString(false, PluginRely.appendURLParam(BOOKSTORE_DETAIL_URL + "bookIds=" + sb.toString()), request, null, Util.getUrledParamStr(header, ""));
            } catch (UnsupportedEncodingException e) {
                LOG.e(e);
            }
        }
    }

    /**
     * Returns the same SignData it was given, changed in place when the tip is attached; a null
     * input comes back as null.
     */
    public SignData attachSignTip(SignData signData) {
        // The tip goes in only when all of these hold: the stored flag allows it, the last price
        // response gave a message, at least one book is reminded and the shelf is not empty.
        if (loadSignTipShown() && signData != null && !TextUtils.isEmpty(tipMessage) && remindBooks != null && remindBooks.size() > 0 && ShelfGroup.getInstance().getBookshelfSize() > 0) {
            if (signTip == null) {
                signTip = new SignData.TipInfo(DEFAULT_TIP_ID, tipMessage, PageRouter.buildPageUrl("PriceRemindFragment"));
            } else {
                signTip.id = DEFAULT_TIP_ID;
                signTip.name = tipMessage;
                signTip.url = PageRouter.buildPageUrl("PriceRemindFragment");
            }
            // A null tipList is left alone, so the tip is not attached even though signTip was
            // updated.
            if (signData.tipList != null) {
                if (!signData.tipList.contains(signTip)) {
                    signData.addTip(signTip, 0);
                }
            }
        }
        return signData;
    }

    /**
     * Loads the stored interval into refreshIntervalSec, with 0 as the default when nothing is
     * stored.
     */
    public boolean loadRefreshInterval() {
        refreshIntervalSec = SPHelper.getInstance().getLong(KEY_SWITCH_PRICE_REMIND, 0);
        return false;
    }

    /**
     * Cached state is loaded only while shelfBooks is null, so the cache file, expiry pruning and
     * last reminder list are read once per null state. The price check itself runs on every call,
     * subject to its own guards.
     */
    public void loadAndCheckShelf() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (shelfBooks == null) {
                    loadShelfBooksFromCache();
                    removeExpiredShelfBooks();
                    loadLastRemindBooks();
                }
                checkShelfPrices();
            }
        });
    }

    public void addCallback(PriceRemindCallback cb) {
        if (callbacks == null) {
            callbacks = new ArrayList<>();
        }
        if (!callbacks.contains(cb)) {
            callbacks.add(cb);
        }
    }

    public void removeCallback(PriceRemindCallback cb) {
        if (callbacks != null) {
            callbacks.remove(cb);
        }
    }

    /**
     * Updates the in-memory interval and stores it under the same key that loadRefreshInterval
     * reads.
     */
    public void setRefreshInterval(long sec) {
        refreshIntervalSec = sec;
        SPHelper.getInstance().setLong(KEY_SWITCH_PRICE_REMIND, sec);
    }

    /**
     * Nothing happens unless both the sign data and a previously built signTip exist. On removal
     * the stored flag is also cleared, so later refreshSignTip calls keep the tip out until
     * something sets the flag again.
     */
    public void removeSignTip() {
        SignData signData = BookDigestManager.getInstance().getSignData();
        if (signData != null && signTip != null) {
            signData.removeTip(signTip);
            BookDigestManager.getInstance().saveSignDataAsync(signData);
            setSignTipShown(false);
        }
    }

    // 以下静态方法供网络回调中访问成员
    public static PriceRemindList runParsePriceRemindList(PriceRemindManager manager, String json) {
        return manager.parsePriceRemindList(json);
    }

    public static void runMatchShelfBooksWithPrices(PriceRemindManager manager, List shelfBooks, PriceRemindList priceList) {
        manager.collectRemindBooks(shelfBooks, priceList);
    }

    public static void runLoadBatch(PriceRemindManager manager, int index) {
        manager.requestNextPriceBatch(index);
    }

    public static void runMergeDetailPrices(PriceRemindManager manager, List requestedBooks, PriceRemindList detailList) {
        manager.collectDetailBooks(requestedBooks, detailList);
    }

    public static void runDeliverBatchResult(PriceRemindManager manager, int index) {
        manager.requestNextDetailBatch(index);
    }

    /**
     * The instance is created when InstanceHolder is first loaded, which happens on the first
     * getInstance call.
     */
    public static class InstanceHolder {
        public static PriceRemindManager INSTANCE = new PriceRemindManager();
        public static PriceRemindManager get() {
            return INSTANCE;
        }
    }

    public static PriceRemindManager getInstance() {
        return InstanceHolder.get();
    }

    public PriceRemindManager() {
    }

    /**
     * Empty ids are ignored before any task is queued; the removal itself runs on a worker task
     * through removeShelfBookIds.
     */
    public void removeShelfBookAsync(final String bookId) {
        if (TextUtils.isEmpty(bookId)) {
            return;
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<String> bookIds = new ArrayList<>();
                bookIds.add(bookId);
                removeShelfBookIds(bookIds);
            }
        });
    }

    // 刷新一下书架上的标记提醒状态
    public synchronized void refreshRemindBooks() {

        // Needs a non-empty shelf and at least one reminded book; otherwise tags, lists and the
        // sign flag stay as they were. The method is synchronized on the manager, as is
        // saveLastRemindBooks, so a save does not run while lastRemindBooks is rebuilt here.
        if (ShelfGroup.getInstance().getBookshelfSize() <= 0 || remindBooks == null || remindBooks.size() <= 0) {
            return;
        }
        List<Integer> remindIds = new ArrayList<>();
        List<Integer> shelfIds = new ArrayList<>();
        int shelfSize = ShelfGroup.getInstance().getBookshelfSize();
        for (int i = 0; i < shelfSize; i++) {
            ShelfGroup.ShelfEntry item = ShelfGroup.getInstance().getShelfItem(i);
            if (item != null && item.item != null) {
                // Entries of type 2 are folders, so their contained books are tagged one by
                // one through the folder's holders.
                if (item.item.type == 2) {
                    CopyOnWriteArrayList<BookHolder> folderBookHolders = ShelfGroup.getInstance().getFolderBooks(item.item.name);
                    if (folderBookHolders != null && folderBookHolders.size() > 0) {
                        int folderSize = folderBookHolders.size();
                        for (int j = 0; j < folderSize; j++) {
                            BookHolder holder = folderBookHolders.get(j);
                            if (holder != null) {
                                shelfIds.add(holder.bookId);
                                holder.showRemindTag = isBookInRemindList(holder.bookId);
                                if (holder.showRemindTag) {
                                    remindIds.add(holder.bookId);
                                }
                            }
                        }
                    }
                } else if (item.book != null) {
                    item.book.showRemindTag = isBookInRemindList(item.book.bookId);
                    shelfIds.add(item.book.bookId);
                    if (item.book.showRemindTag) {
                        remindIds.add(item.book.bookId);
                    }
                }
            }
        }

        // Items from getFolderItem are tagged as well, and their ids join shelfIds and remindIds
        // the same way as top-level books.
        if (ShelfGroup.getInstance().getFolderCount() > 0) {
            for (int i = 0; i < ShelfGroup.getInstance().getFolderCount(); i++) {
                ShelfGroup.ShelfEntry item = ShelfGroup.getInstance().getFolderItem(i);
                if (item != null && item.item != null && item.book != null) {
                    item.book.showRemindTag = isBookInRemindList(item.book.bookId);
                    shelfIds.add(item.book.bookId);
                    if (item.book.showRemindTag) {
                        remindIds.add(item.book.bookId);
                    }
                }
            }
        }

        // 更新remindBooks状态，移除掉不在书架上的书籍
        if (remindBooks != null && remindBooks.size() > 0 && shelfIds.size() > 0) {
            // Runs only when at least one shelf id was collected; with an empty shelfIds nothing
            // is pruned.
            for (int i = remindBooks.size() - 1; i >= 0; i--) {
                PriceRemindBook remindBook = remindBooks.get(i);
                boolean isBookInShelf = shelfIds.contains(remindBook.bookId);
                if (!isBookInShelf) {
                    remindBooks.remove(i);
                }
            }
        }

        // 更新shownRemindBooks状态，移除掉已隐藏提醒的书籍
        if (shownRemindBooks != null && shownRemindBooks.size() > 0 && remindIds.size() > 0) {
            // Skipped when no shelf item got a tag, so an empty remindIds leaves shownRemindBooks
            // unchanged.
            for (int i = shownRemindBooks.size() - 1; i >= 0; i--) {
                PriceRemindBook remindBook = shownRemindBooks.get(i);
                boolean isBookInRemind = remindIds.contains(remindBook.bookId);
                if (!isBookInRemind) {
                    shownRemindBooks.remove(i);
                }
            }
        }

        // isRemindBooksChanged compares shownRemindBooks with the snapshot from the previous run,
        // so it must run before lastRemindBooks is overwritten below. Once the stored flag is
        // true, it stays true here.
        boolean shown = loadSignTipShown() || isRemindBooksChanged();
        setSignTipShown(shown);

        if (shown) {
            if (lastRemindBooks == null) {
                lastRemindBooks = new ArrayList<>();
            }
            // The snapshot is cleared and refilled in place. After a change it matches
            // shownRemindBooks, so the next comparison reports no change unless books or prices
            // move again.
            lastRemindBooks.clear();
            if (shownRemindBooks != null && shownRemindBooks.size() > 0) {
                lastRemindBooks.addAll(shownRemindBooks);
            }
        }
    }

    /**
     * Calls notifyCallbacks with success true and null books and message, so each listener's
     * onBooksLoaded receives nulls.
     */
    public void notifyCallbacksRefreshed() {
        notifyCallbacks(true, null, null);
    }

    /**
     * Works in epoch seconds and records the time only when it returns true. Example: with
     * interval 3600, last check 1000 and now 4500, the difference 3500 is not above 3600, so it
     * returns false and lastCheckTime stays 1000.
     */
    public boolean shouldCheckNow() {
        long now = System.currentTimeMillis() / 1000;
        if (now - lastCheckTime > refreshIntervalSec) {
            lastCheckTime = now;
            return true;
        }
        return false;
    }

    /**
     * Only ids missing from the cached shelfBooks are considered, and a fetch is made only when
     * checkTime is false; with checkTime true the task ends without a request.
     */
    public void fetchBookIfNotOnShelf(final String bookId, final boolean checkTime) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(bookId) && !isBookOnShelf(bookId)) {
                    if (checkTime) {
                        return;
                    }
                    List<String> bookIds = new ArrayList<>();
                    bookIds.add(bookId);
                    fetchDetailsIfAny(bookIds);
                }
            }
        });
    }

    /**
     * 分批次请求提醒书籍详情
     */
    public void loadRemindBookBatches() {
        // A null remindBooks returns before any dialog is shown. An empty one builds no batches,
        // and requestBatchDetails(null, 0) then just hides the dialog.
        if (getRemindBooks() == null) {
            return;
        }

        if (remindBookBatches == null) {
            remindBookBatches = new ConcurrentHashMap<>();
        }

        remindBookBatches.clear();

        int total = getRemindBooks().size();
        // Integer division gives the number of full batches. Example: 30 books give min(2, 5) = 2
        // full batches (books 0-11 and 12-23), and the remainder check below adds batch 2 with
        // books 24-29.
        int batchCount = Math.min(total / BATCH_SIZE, MAX_BATCHES);

        for (int i = 0; i < batchCount; i++) {
            List<PriceRemindBook> batch = new ArrayList<>();
            batch.addAll(getRemindBooks().subList(i * BATCH_SIZE, (i + 1) * BATCH_SIZE));
            remindBookBatches.put(i, batch);
        }

        // The partial batch is added only while fewer than MAX_BATCHES full batches exist; with 70
        // books, five full batches cover 60 and the last 10 get no batch. Its key,
        // remindBookBatches.size(), equals batchCount, which keeps the keys contiguous.
        if (batchCount < MAX_BATCHES && total % BATCH_SIZE > 0) {
            List<PriceRemindBook> lastBatch = new ArrayList<>();
            lastBatch.addAll(getRemindBooks().subList(batchCount * BATCH_SIZE, getRemindBooks().size()));
            remindBookBatches.put(remindBookBatches.size(), lastBatch);
        }

        // Earlier results are cleared so this run's batches fill detailBooks from empty.
        if (detailBooks != null) {
            detailBooks.clear();
        }

        // The dialog stays up across the batch chain. It is hidden in requestNextDetailBatch when
        // the index passes the last batch, or in requestBatchDetails when a batch is empty.
        PluginRely.showProgressDialog("\u52a0\u8f7d\u4e2d...");

        requestBatchDetails(remindBookBatches.get(0), 0);
    }

    /**
     * extra is appended as the dk query value as given; this method does no encoding.
     */
    public void requestBookRead(final Activity activity, String bookId, String extra) {
            // This local StringBuilder shadows the orderUrl field, which this method leaves
            // unchanged.
            StringBuilder orderUrl = new StringBuilder(URL.URL_READ_BOOK).append("?dk=").append(extra).append("&usr=").append(PluginRely.getUserName());

            PluginRely.IPluginHttpListener requestListener = new PluginRely.IPluginHttpListener() {

                @Override
                public <T> void onHttpEvent(int what, Object httpData, Object... obj) {
                    switch (what) {
                        // Events 0 and -1 close the dialog and show the generic load error.
                        case -1:
                        case 0:
                            PluginRely.hideProgressDialog();
                            PluginRely.showToast(activity.getString(R.string.chapter_page_load_error));
                            break;
                        case 5:
                            PluginRely.hideProgressDialog();
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }
                            if (httpData != null && httpData instanceof String) {
                                try {
                                    JSONObject json = new JSONObject(httpData.toString());
                                    int code = json.optInt("code");
                                    String msg = json.optString("msg");
                                    // Code 0 passes the body string to
                                    // invokeJavascriptActionDoCommend and code 50000 starts login.
                                    // Any other code shows the server message, or the generic
                                    // error when msg is empty.
                                    if (code == 0) {
                                        String cmmdStr = json.optString("body");
                                        PluginRely.invokeJavascriptActionDoCommend(cmmdStr);
                                    } else if (code == 50000) {
                                        // Login is posted to the UI thread and checks again that
                                        // the activity is still alive, since it may finish before
                                        // the runnable runs.
                                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (activity == null || activity.isFinishing()) {
                                                    return;
                                                }
                                                PluginRely.login(activity);
                                            }
                                        });
                                    } else {
                                        PluginRely.showToast(TextUtils.isEmpty(msg) ? activity.getString(R.string.chapter_page_load_error) : msg);
                                    }
                                } catch (JSONException e) {
                                    PluginRely.showToast(activity.getString(R.string.chapter_page_load_error));
                                    LOG.e(e);
                                }
                            }
                            break;
                    }
                }
            };
            PluginRely.showProgressDialog("\u52a0\u8f7d\u4e2d...");
            PluginRely.getUrlString(false, PluginRely.appendURLParam(orderUrl.toString()), requestListener, null);
    }

    /**
     * Sorts detailBooks in place by PriceRemindBook's natural order and returns that same list, or
     * null when it is null or empty.
     */
    public List<PriceRemindBook> getSortedDetailBooks() {
        if (detailBooks != null && detailBooks.size() > 0) {
            Collections.sort(detailBooks);
            return detailBooks;
        }
        return null;
    }

    public void setLoadListener(BookLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    /**
     * Entries that are null or have an id of 0 or below are left out of the comma-joined id list.
     */
    public void requestPriceForBatch(List<AddShelfBookInfo> booklist, int index) {
        if (booklist != null && booklist.size() > 0) {
            Map<String, String> header = new ArrayMap<>();
            header.put("usr", Account.getInstance().getUserName());
            BaseLoginTask.signParams(header);
            SimpleArrayMap<String, String> params = new ArrayMap<>();
            StringBuilder sb = new StringBuilder();
            int bookSize = booklist.size();
            for (int i = 0; i < bookSize; i++) {
                AddShelfBookInfo addShelfBookInfo = booklist.get(i);
                if (addShelfBookInfo != null && addShelfBookInfo.bookId > 0) {
                    sb.append(booklist.get(i).bookId);
                    if (i != bookSize - 1) {
                        sb.append(",");
                    }
                }
            }
            params.put("bookIds", sb.toString());

            // The listener carries this manager, the batch and its index.
            PriceRemindHttpListener request = new PriceRemindHttpListener(this, booklist, index);

            try {
                PluginRely.postUrlString(false, PluginRely.appendURLParam(BOOKSTORE_DETAIL_URL + "bookIds=" + sb.toString()), request, null, Util.getUrledParamStr(header, ""));
            } catch (UnsupportedEncodingException e) {
                LOG.e(e);
            }
        }
    }

    // 比较本次与上次提醒的书籍及价格是否有变化
    private boolean isRemindBooksChanged() {
        // An empty current list counts as unchanged. A current list with no previous snapshot, or
        // one of a different size, counts as changed.
        if (shownRemindBooks == null || shownRemindBooks.size() == 0) {
            return false;
        }
        if (lastRemindBooks == null || lastRemindBooks.size() == 0) {
            return true;
        }
        if (shownRemindBooks.size() != lastRemindBooks.size()) {
            return true;
        }
        StringBuilder shownIds = new StringBuilder();
        StringBuilder shownPrices = new StringBuilder();
        StringBuilder lastIds = new StringBuilder();
        StringBuilder lastPrices = new StringBuilder();
        // Both lists are sorted in place first, so the same books in a different order produce the
        // same keys. Example: books 3 at 1.5 and 5 at 2.0 give "3-5-" and "1.5-2.0-".
        Collections.sort(shownRemindBooks);
        int shownSize = shownRemindBooks.size();
        for (int i = 0; i < shownSize; i++) {
            PriceRemindBook book = shownRemindBooks.get(i);
            shownIds.append(book.bookId);
            shownIds.append("-");
            shownPrices.append(book.price);
            shownPrices.append("-");
        }
        Collections.sort(lastRemindBooks);
        int lastSize = lastRemindBooks.size();
        for (int i = 0; i < lastSize; i++) {
            PriceRemindBook book = lastRemindBooks.get(i);
            lastIds.append(book.bookId);
            lastIds.append("-");
            lastPrices.append(book.price);
            lastPrices.append("-");
        }
        // Equal id and price strings mean no change; a difference in either string reports a
        // change.
        if (TextUtils.equals(shownIds.toString(), lastIds.toString())
                && TextUtils.equals(shownPrices.toString(), lastPrices.toString())) {
            return false;
        }
        return true;
    }

    // 对比加入书架时的价格，挑出降价的书籍
    private void collectRemindBooks(List<AddShelfBookInfo> shelfList, PriceRemindList priceList) {
        if (shelfList == null || priceList == null || priceList.bookLists == null) {
            return;
        }
        // The message is kept even when the shelf list is empty, and attachSignTip later uses it
        // as the tip text.
        tipMessage = priceList.msg;
        if (shownRemindBooks == null) {
            shownRemindBooks = new ArrayList<>();
        }
        if (remindBooks == null) {
            remindBooks = new ArrayList<>();
        }
        try {
            int shelfSize = shelfList.size();
            for (int i = 0; i < shelfSize; i++) {
                AddShelfBookInfo info = shelfList.get(i);
                // A shelf price of zero or less is skipped because it would be the divisor in the
                // drop ratio.
                if (info.price <= 0.0F) {
                    continue;
                }
                int priceSize = priceList.bookLists.size();
                for (int j = 0; j < priceSize; j++) {
                    PriceRemindBook book = priceList.bookLists.get(j);
                    // A match needs the same id, a book not already owned (isAsset false) and fee
                    // unit 10. The drop ratio must also exceed MIN_DROP_RATIO, so an exact 20%
                    // drop or any price rise is rejected.
                    if (info.bookId == book.bookId && !book.isAsset && book.feeUnit == 10
                            && !((info.price - book.price) / info.price <= MIN_DROP_RATIO)) {
                        // remindPrice stores the saving against the shelf price, so price plus
                        // remindPrice gives back the shelf price used later in collectDetailBooks.
                        // Example: shelf 10, now 7.5, remindPrice 2.5.
                        book.remindPrice = info.price - book.price;
                        book.add2ShelfTime = info.time;
                        remindBooks.add(book);
                        // A book whose tag was turned off shows again only if the new price is
                        // below curPrice; otherwise it stays in remindBooks but not in
                        // shownRemindBooks. Example: curPrice 7.5 and new price 7.0 turn the tag
                        // back on.
                        if (!info.isCanShowRemindTag) {
                            info.isCanShowRemindTag = book.price < info.curPrice;
                            if (!info.isCanShowRemindTag) {
                                continue;
                            }
                        }
                        // curPrice moves to the price just shown, which becomes the bar for
                        // showing the tag again after a removeBookFromRemind.
                        shownRemindBooks.add(book);
                        info.curPrice = book.price;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads Data.Charging.OrderUrl into the orderUrl field. Empty input or a missing Data or
     * Charging object leaves the field as it was.
     */
    private void parseOrderUrl(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject data = new JSONObject(json).optJSONObject("Data");
            if (data == null) {
                return;
            }
            JSONObject charging = data.optJSONObject("Charging");
            if (charging == null) {
                return;
            }
            orderUrl = charging.optString("OrderUrl");
        } catch (JSONException e) {
            LOG.e(e);
        }
    }

    /**
     * Opens ActivityFee over the current activity with the stored order URL and request code 4096,
     * then applies the slide-in transition. Nothing happens when orderUrl is empty.
     */
    private void openFeePage() {
        if (TextUtils.isEmpty(orderUrl)) {
            return;
        }
        Intent intent = new Intent(APP.getCurrActivity(), ActivityFee.class);
        intent.putExtra("start_from", 1);
        intent.putExtra("feeUrl", orderUrl);
        APP.getCurrActivity().startActivityForResult(intent, 4096);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.slide_in_bottom_500, 0);
    }

    /**
     * index is the key of the next detail batch. A null batch at that key means every batch has
     * been requested, so the dialog closes and loadListener gets onSuccess if any detail was
     * collected, or onError with an empty message if none was.
     */
    private void requestNextDetailBatch(int index) {
        if (remindBookBatches != null && remindBookBatches.size() != 0) {
            List<PriceRemindBook> batch = remindBookBatches.get(index);
            if (batch == null) {
                // 所有批次已请求完毕
                PluginRely.hideProgressDialog();
                if (detailBooks != null && detailBooks.size() > 0) {
                    if (loadListener != null) {
                        loadListener.onSuccess();
                    }
                } else {
                    if (loadListener != null) {
                        loadListener.onError("");
                    }
                }
            } else {
                requestBatchDetails(batch, index);
            }
            return;
        }
        // With no batches at all, the price callbacks receive onError rather than loadListener.
        notifyCallbacks(false, null, null);
        PluginRely.hideProgressDialog();
    }

    private void fetchDetailsIfAny(List<String> bookIds) {
        if (bookIds != null && bookIds.size() > 0) {
            fetchBookDetails(bookIds);
        }
    }

    /**
     * Serialises the whole list with fastjson and writes it through FILE.writeFileDecrypt to
     * cachePath on the calling thread; a null list writes nothing.
     */
    private void saveShelfBooks() {
        if (shelfBooks != null) {
            String json = JSON.toJSONString(shelfBooks);
            if (json != null) {
                FILE.writeFileDecrypt(json.getBytes(), cachePath);
            }
        }
    }

    /**
     * Null entries are skipped. On success every listener gets onBooksLoaded with the given list
     * and message; otherwise each gets onError.
     */
    private void notifyCallbacks(boolean success, List<PriceRemindBook> books, String msg) {
        if (callbacks != null && callbacks.size() > 0) {
            for (PriceRemindCallback cb : callbacks) {
                if (cb != null) {
                    if (success) {
                        cb.onBooksLoaded(books, msg);
                        continue;
                    }
                    cb.onError();
                }
            }
        }
    }

    /**
     * An empty or null batch sends no request and only hides the progress dialog, which also ends
     * the detail chain.
     */
    private void requestBatchDetails(List<PriceRemindBook> booklist, int index) {
        if (booklist != null && booklist.size() > 0) {
            Map<String, String> header = new ArrayMap<>();
            header.put("usr", Account.getInstance().getUserName());
            BaseLoginTask.signParams(header);
            SimpleArrayMap<String, String> params = new ArrayMap<>();
            StringBuilder sb = new StringBuilder();
            int bookSize = booklist.size();
            for (int i = 0; i < bookSize; i++) {
                PriceRemindBook remindBook = booklist.get(i);
                if (remindBook != null && remindBook.bookId > 0) {
                    sb.append(booklist.get(i).bookId);
                    if (i != bookSize - 1) {
                        sb.append(",");
                    }
                }
            }
            params.put("bookIds", sb.toString());

            // The detail listener receives the batch, so collectDetailBooks can match the returned
            // details to the requested books by id.
            PriceRemindDialogListener request = new PriceRemindDialogListener(this, booklist, index);

            try {
                PluginRely.postUrlString(false, PluginRely.appendURLParam(ZYBK_DETAIL_URL + "bookIds=" + sb.toString()), request, null, Util.getUrledParamStr(header, ""));
            } catch (UnsupportedEncodingException e) {
                LOG.e(e);
            }
            return;
        }
        PluginRely.hideProgressDialog();
    }

    /**
     * Guards run in order: the result of loadRefreshInterval, the time gate in shouldCheckNow,
     * then a network type other than -1. shouldCheckNow records the time as soon as it passes,
     * even if a later guard stops the check.
     */
    private void checkShelfPrices() {
        if (!loadRefreshInterval() || !shouldCheckNow() || PluginRely.getNetTypeImmediately() == -1) {
            return;
        }
        if (shelfBooks == null || shelfBooks.size() == 0) {
            return;
        }
        if (bookBatches == null) {
            bookBatches = new ConcurrentHashMap<>();
        }
        bookBatches.clear();
        tipMessage = null;

        // 按每批BATCH_SIZE本拆分，最多MAX_BATCHES批
        int total = shelfBooks.size();
        // Same batching as loadRemindBookBatches: 30 shelf books give batches 0 and 1 of 12 books
        // each and batch 2 of 6, and books past the first 60 are left out of this run.
        int batchCount = Math.min(total / BATCH_SIZE, MAX_BATCHES);
        for (int i = 0; i < batchCount; i++) {
            List<AddShelfBookInfo> batch = new ArrayList<>();
            batch.addAll(shelfBooks.subList(i * BATCH_SIZE, (i + 1) * BATCH_SIZE));
            bookBatches.put(i, batch);
        }
        if (batchCount < MAX_BATCHES && total % BATCH_SIZE > 0) {
            List<AddShelfBookInfo> lastBatch = new ArrayList<>();
            lastBatch.addAll(shelfBooks.subList(batchCount * BATCH_SIZE, shelfBooks.size()));
            bookBatches.put(bookBatches.size(), lastBatch);
        }
        // Both lists are cleared before the first request because collectRemindBooks appends to
        // them batch by batch.
        if (shownRemindBooks != null) {
            shownRemindBooks.clear();
        }
        if (remindBooks != null) {
            remindBooks.clear();
        }
        // Starts the chain at batch 0; later batches are requested through requestNextPriceBatch
        // by index.
        requestPriceForBatch(bookBatches.get(0), 0);
    }

    /**
     * A missing preference leaves lastRemindBooks as it was. Bad JSON sets it to null, which
     * isRemindBooksChanged treats as having no previous snapshot.
     */
    private void loadLastRemindBooks() {
        try {
            String json = SPHelper.getInstance().getString(KEY_LAST_REMIND_BOOKS, null);
            if (json != null) {
                lastRemindBooks = JSON.parseArray(json, PriceRemindBook.class);
            }
        } catch (Exception e) {
            lastRemindBooks = null;
        }
    }

    /**
     * Walks from the end so that removing an entry does not shift the ones still to visit. An
     * entry is dropped when it is older than EXPIRE_MS or when its stored price is zero or less.
     */
    private void removeExpiredShelfBooks() {
        if (shelfBooks != null && shelfBooks.size() > 0) {
            try {
                long now = System.currentTimeMillis();
                for (int i = shelfBooks.size() - 1; i >= 0; i--) {
                    AddShelfBookInfo info = shelfBooks.get(i);
                    if (now - info.time > EXPIRE_MS || info.price <= 0.0F) {
                        shelfBooks.remove(i);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each returned book becomes a shelf record whose shelf price and curPrice are both the
     * current price and whose time is now. The drop test therefore starts over from this price,
     * and the expiry clock restarts.
     */
    private void mergeIntoShelfBooks(PriceRemindList priceRemindList) {
        if (priceRemindList == null) {
            return;
        }
        List<PriceRemindBook> bookLists = priceRemindList.bookLists;
        if (bookLists == null || bookLists.size() <= 0) {
            return;
        }
        if (shelfBooks == null) {
            shelfBooks = new CopyOnWriteArrayList<>();
        }
        int size = priceRemindList.bookLists.size();
        for (int i = 0; i < size; i++) {
            PriceRemindBook book = priceRemindList.bookLists.get(i);
            int shelfSize = shelfBooks.size();
            boolean found = false;
            for (int j = 0; j < shelfSize; j++) {
                AddShelfBookInfo info = shelfBooks.get(j);
                if (info.bookId == book.bookId) {
                    // Every record with the same id is updated, since the loop does not stop at
                    // the first match.
                    info.update(book.bookId, book.price, book.feeUnit, book.isAsset, System.currentTimeMillis(),
                            book.price, true);
                    found = true;
                }
            }
            if (!found) {
                AddShelfBookInfo info = new AddShelfBookInfo(book.bookId, book.price, book.feeUnit,
                        book.isAsset, System.currentTimeMillis(), book.price, true);
                shelfBooks.add(info);
            }
        }
        // Saved synchronously because this already runs on a worker task.
        saveShelfBooks();
    }

    /**
     * Ids are compared as decimal strings against each record's int id. Matches are removed from
     * shelfBooks and from all three reminder lists, then refreshRemindBooks retags the shelf.
     */
    private void removeShelfBookIds(List<String> bookIds) {
        if (bookIds == null || bookIds.size() == 0) {
            return;
        }
        if (shelfBooks == null || shelfBooks.size() == 0) {
            return;
        }
        try {
            for (int i = shelfBooks.size() - 1; i >= 0; i--) {
                AddShelfBookInfo info = shelfBooks.get(i);
                int size = bookIds.size();
                for (int j = 0; j < size; j++) {
                    // Empty strings in bookIds never match.
                    if (!TextUtils.isEmpty(bookIds.get(j))
                            && TextUtils.equals(String.valueOf(info.bookId), bookIds.get(j))) {
                        shelfBooks.remove(i);
                    }
                }
            }
            if (shownRemindBooks != null && shownRemindBooks.size() > 0) {
                for (int i = shownRemindBooks.size() - 1; i >= 0; i--) {
                    if (bookIds.contains("" + shownRemindBooks.get(i).bookId)) {
                        shownRemindBooks.remove(i);
                    }
                }
            }
            if (remindBooks != null && remindBooks.size() > 0) {
                for (int i = remindBooks.size() - 1; i >= 0; i--) {
                    if (bookIds.contains("" + remindBooks.get(i).bookId)) {
                        remindBooks.remove(i);
                    }
                }
            }
            if (lastRemindBooks != null && lastRemindBooks.size() > 0) {
                for (int i = lastRemindBooks.size() - 1; i >= 0; i--) {
                    if (bookIds.contains("" + lastRemindBooks.get(i).bookId)) {
                        lastRemindBooks.remove(i);
                    }
                }
            }
            // Retagging happens inside the try, so an exception in any removal loop skips it and
            // is only logged.
            refreshRemindBooks();
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Returns null for empty input, for a response without a body object, or when the text is not
     * valid JSON. bookLists stays null when the array is missing or empty, and callers treat that
     * as nothing to do.
     */
    private PriceRemindList parsePriceRemindList(String json) {
        boolean empty = TextUtils.isEmpty(json);
        PriceRemindList priceRemindList = null;
        if (!empty) {
            try {
                JSONObject body = new JSONObject(json).optJSONObject("body");
                if (body != null) {
                    priceRemindList = new PriceRemindList();
                    priceRemindList.msg = body.optString("msg");
                    JSONArray array = body.optJSONArray("bookLists");
                    if (array != null && array.length() > 0) {
                        priceRemindList.bookLists = new ArrayList<>();
                        int length = array.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject item = array.optJSONObject(i);
                            if (item != null) {
                                PriceRemindBook book = new PriceRemindBook();
                                book.bookId = item.optInt("bookId");
                                book.bookName = item.optString("bookName");
                                book.bookType = item.optInt("bookType");
                                book.pic = item.optString("pic");
                                book.isAsset = item.optBoolean("isAsset");
                                book.feeUnit = item.optInt("feeUnit");
                                book.author = item.optString("author");
                                book.buyStr = item.optString("buyStr");
                                book.readStr = item.optString("readStr");
                                // optDouble gives NaN when price is absent, and the cast keeps NaN
                                // as a float.
                                book.price = (float) item.optDouble("price");
                                book.url = item.optString("url");
                                priceRemindList.bookLists.add(book);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                LOG.e(e);
            }
        }
        return priceRemindList;
    }

    /**
     * Checks the cached price records rather than the live shelf, comparing ids as strings.
     */
    private boolean isBookOnShelf(String bookId) {
        if (shelfBooks != null && shelfBooks.size() != 0) {
            for (int i = 0; i < shelfBooks.size(); i++) {
                if (TextUtils.equals(bookId, "" + shelfBooks.get(i).bookId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * index is the key of the next price batch. A null batch means all batches were requested, so
     * tags are refreshed, the sign tip updated, the cache saved, and the listeners given
     * remindBooks with the tip message.
     */
    private void requestNextPriceBatch(int index) {
        if (bookBatches != null && bookBatches.size() != 0) {
            List<AddShelfBookInfo> batch = bookBatches.get(index);
            if (batch == null) {
                // 所有批次已请求完毕
                refreshRemindBooks();
                refreshSignTip();
                saveShelfBooksAsync();
                notifyCallbacks(true, getRemindBooks(), tipMessage);
            } else {
                requestPriceForBatch(batch, index);
            }
            return;
        }
        // Reached when no batches exist; every listener gets onError.
        notifyCallbacks(false, null, null);
    }

    /**
     * Linear scan over shownRemindBooks; a null or empty list means no tag.
     */
    private boolean isBookInRemindList(int bookId) {
        if (shownRemindBooks != null && shownRemindBooks.size() > 0) {
            for (PriceRemindBook book : shownRemindBooks) {
                if (bookId == book.bookId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pairs each requested book with the details of the same id. The detail's remindPrice is
     * rewritten against the shelf price, which is recovered as price plus remindPrice.
     */
    private void collectDetailBooks(List<PriceRemindBook> requestedBooks, PriceRemindList detailList) {
        if (requestedBooks == null || detailList == null || detailList.bookLists == null) {
            return;
        }
        if (detailBooks == null) {
            detailBooks = new ArrayList<>();
        }
        int size = requestedBooks.size();
        for (int i = 0; i < size; i++) {
            PriceRemindBook book = requestedBooks.get(i);
            int detailSize = detailList.bookLists.size();
            for (int j = 0; j < detailSize; j++) {
                PriceRemindBook detail = detailList.bookLists.get(j);
                if (book.bookId == detail.bookId) {
                    detail.add2ShelfTime = book.add2ShelfTime;
                    float currentPrice = detail.price;
                    float price = book.price;
                    float remindPrice = book.remindPrice;
                    // Example: the shelf price is recovered as 7.5 + 2.5 = 10. A current price of
                    // 7 gives remindPrice 3, while 10 or more gives -1, marking no saving left.
                    if (currentPrice >= price + remindPrice) {
                        detail.remindPrice = -1.0F;
                    } else {
                        detail.remindPrice = price + remindPrice - currentPrice;
                    }
                    detailBooks.add(detail);
                }
            }
        }
    }

    /**
     * Returns at once when a list is already loaded. An empty or unparsable file leaves shelfBooks
     * null, and a parse failure also deletes the file so it is not read again.
     */
    private void loadShelfBooksFromCache() {
        if (shelfBooks != null) {
            return;
        }
        String json = FILE.readDecrypt(cachePath);
        LOG.D("readBookCache", json);
        if (json != null) {
            try {
                List<AddShelfBookInfo> list = JSON.parseArray(json, AddShelfBookInfo.class);
                if (list != null && list.size() > 0) {
                    if (shelfBooks == null) {
                        shelfBooks = new CopyOnWriteArrayList<>();
                    }
                    shelfBooks.clear();
                    shelfBooks.addAll(list);
                }
            } catch (Exception e) {
                shelfBooks = null;
                FILE.delete(cachePath);
            }
        }
    }

    /**
     * Synchronized with refreshRemindBooks, so the snapshot is not serialised mid-rebuild. A null
     * or empty list writes nothing, which leaves the last stored value in place.
     */
    private synchronized void saveLastRemindBooks() {
        if (lastRemindBooks != null && lastRemindBooks.size() > 0) {
            String json = JSON.toJSONString(lastRemindBooks);
            if (!TextUtils.isEmpty(json)) {
                SPHelper.getInstance().setString(KEY_LAST_REMIND_BOOKS, json);
            }
        }
    }

    /**
     * Queues saveShelfBooks on TaskExecutor so callers return at once.
     */
    private void saveShelfBooksAsync() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                saveShelfBooks();
            }
        });
    }
}
