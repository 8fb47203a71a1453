/*
 * Presents a bookshelf screen's recommended-book list, a once-a-day gift popup, and the click and
 * exposure events tied to them. The list exists only when FreeControl reports mode 5, and it holds
 * a placeholder entry that is compared by identity. loadRecommend pages through ShelfRecManager,
 * whose callback edits recBooks, advances page and clears loading. onResume and account changes
 * reset paging before asking for page 1 again. The navigation methods open plugin pages through
 * PageRouter, and only while the view is attached.
 */
package app.maintab.recommend;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BlockRes;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.rec.bean.ShelfRecBookData;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import analytics.EventReporter;
import app.bookshelf.links.BookShelfManager;
import app.bookshelf.links.BookshelfSyncManager;
import app.bookshelf.links.ShelfRecManager;
import zalverel.dialog.PopupManager;
import action.BookDigestManager;
import app.gift.GiftInfo;
import app.gift.GiftPopController;
import app.gift.GiftReadyListener;
import app.plugin.PageRouter;
import app.reader.model.BookHolder;

import java.util.ArrayList;

public class BookShelfRecPresenter extends FragmentPresenter<BookShelfFragment> implements IAccountChangeCallback {
    /**
     * Created in onCreate before setupRecBooks, which registers recCallback on it.
     */
    public ShelfRecManager recRepository;
    public GiftPopController coverPopup;
    public ArrayList<ShelfRecBookData> recBooks;
    /**
     * Found and removed by identity (remove, get(0) ==), so it must stay the same instance across
     * resets and is only replaced when setupRecBooks runs.
     */
    public ShelfRecBookData placeholderBook;
    /**
     * Reset to 0 on a first-page load and on account change; otherwise only written through
     * setOffset.
     */
    public int offset;
    public boolean booksQueried = false;
    public boolean loading;
    public boolean hasMore = true;
    /**
     * Next page to request; starts at 1, is advanced after each success, and loadRecommend refuses
     * values above 5.
     */
    public int page = 1;
    public static final int DEFAULT_SPAN = 4;
    public ShelfRecManager.ShelfRecCallback recCallback = null;
    public BookShelfRecPresenter(BookShelfFragment view) {
        super(view);
    }

    /**
     * Due when a user is logged in and their per-user stored request time is 0 (never stored) or
     * falls on a different day than DATE's fixed timestamp; with no user name it is never due.
     */
    public static boolean isGiftDue() {
        String username = Account.getInstance().getUserName();
        if (TextUtils.isEmpty(username))
            return false;
        long g = SPHelper.getInstance().getLong("gift_request_time" + username, 0);
        return g == 0 || !DATE.isSameDayOfMillis(DATE.getFixedTimeStamp(), g);
    }

    private void initRecCallback() {
        recCallback = new ShelfRecManager.ShelfRecCallback() {

            @Override
            public void onEmpty() {
                // The list can still be null here when the presenter started outside mode 5, so it
                // is created before use.
                if (recBooks == null) {
                    recBooks = new ArrayList<>();
                }
                if (isViewAttached()) {
                    recBooks.remove(placeholderBook);
                    getView().setRecBookData(recBooks);
                }
                // page is not advanced on an empty result, so the same page can be requested
                // again.
                loading = false;
            }

            @Override
            public void onSuccess(ArrayList<ShelfRecBookData> data) {
                placeholderBook.setViewType(1111);
                int validSize = 0;
                if (data != null) {
                    validSize = data.size();
                }
                // Clearing hasMore makes loadRecommend reject further pages until onResume or an
                // account change sets it true again.
                hasMore = false;
                // Page 1 replaces the whole list; for example, three books on page 1 turn the list
                // into [placeholder], and the next block then leaves [b1, b2, b3] with page
                // becoming 2.
                if (page == 1) {
                    recBooks.clear();
                    recBooks.add(placeholderBook);
                    offset = 0;
                }
                // With hasMore already false, the else branch is taken: the placeholder is dropped
                // and the new books are appended at the end.
                if (validSize > 0) {
                    if (hasMore) {
                        // insert the new books before the trailing placeholder
                        int index = recBooks.size() - 1;
                        index = Math.max(index, 0);
                        recBooks.addAll(index, data);
                    } else {
                        recBooks.remove(placeholderBook);
                        recBooks.addAll(data);
                    }
                } else {
                    // An empty first page keeps the placeholder but switches it to view type 5555;
                    // an empty later page just removes it.
                    if (page == 1) {
                        placeholderBook.setViewType(5555);
                    } else {
                        recBooks.remove(placeholderBook);
                    }
                }
                // Only a first-page success records the refresh time that onResume compares
                // against its one-hour limit.
                if (page == 1) {
                    SPHelper.getInstance().setLong("free_rec_book_refresh_time", System.currentTimeMillis());
                }
                if (isViewAttached()) {
                    getView().setRecBookData(recBooks);
                }
                page++;
                loading = false;
            }

            @Override
            public void onFail() {
                // The list itself is left unchanged on failure; only the placeholder's view type
                // changes, to 2222.
                placeholderBook.setViewType(2222);
                if (isViewAttached()) {
                    getView().setRecBookData(recBooks);
                }
                loading = false;
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        coverPopup = new GiftPopController(getView());
        Account.getInstance().addAccountChangeCallback(this);
        recRepository = new ShelfRecManager();
        setupRecBooks();
    }


    /**
     * Outside mode 5, recBooks, placeholderBook and the callback stay null, so showRecBooks and
     * onItemClick do nothing.
     */
    private void setupRecBooks() {
        if (FreeControl.getInstance().getCurrentMode() == 5) {
            recBooks = new ArrayList<>();
            placeholderBook = new ShelfRecBookData();
            placeholderBook.setViewType(1111);//添加一个空白视图占位
            recBooks.add(placeholderBook);
            if (recCallback == null) {
                initRecCallback();
            }
            recRepository.setCallback(recCallback);
        }
    }

    public void loadRecommend(boolean first) {
        // Requests are dropped while one is in flight, after hasMore is cleared, or once page is
        // past 5; the page check runs before first resets page to 1.
        if (!loading && hasMore && page <= 5) {
            if (first) {
                page = 1;
            }
            loading = true;
            recRepository.loadRecBooks(page);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Account.getInstance().removeAccountChangeCallback(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Called on every pause; onResume restarts syncing after a delay.
        BookshelfSyncManager.getInstance().resetUploading();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The gift check runs before the current list is pushed to the view.
        refreshIfDue();
        showRecBooks();
    }

    private void refreshIfDue() {
        if (BookShelfRecPresenter.isGiftDue()) {
            loadCover();
        }
    }

    private void loadCover() {
        // Guards calls made before onCreate has built the popup controller.
        if (coverPopup == null) {
            return;
        }
        coverPopup.registerCallback(new GiftReadyListener() {
            @Override
            public void onGiftReady(GiftInfo giftInfo, Bitmap image) {
                // A null gift is ignored, so nothing is queued.
                if (giftInfo == null) {
                    return;
                }
                coverPopup.setGiftData(giftInfo, image);
                coverPopup.enqueue();
            }
        });
    }

    public void showRecBooks() {
        if (FreeControl.getInstance().getCurrentMode() == 5) {
            if (recBooks != null && isViewAttached()) {
                getView().setRecBookData(recBooks);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PopupManager.getInstance().resume();

        int delay;
        int offset = getView().getScrollOffset();
        // The sync restart is delayed more the further the shelf is scrolled; with an item height
        // of 100, an offset of 1500 exceeds 1000 and waits 800 ms, 0 waits nothing, and 400 waits
        // 500 ms.
        if (offset > BookImageView.itemHeight * 10)
            delay = 800;
        else if (offset == 0)
            delay = 0;
        else
            delay = 500;
        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BookshelfSyncManager.getInstance().resumeSync();
            }
        }, delay);
        reportBookExposure();
        long lastTime = SPHelper.getInstance().getLong("free_rec_book_refresh_time", -1);
        // A reload is needed in mode 5 when the list is missing, empty, or holds only the
        // placeholder, or when more than 3600000 ms (one hour) has passed since the last
        // first-page success; the stored -1 always counts as stale.
        boolean needReq = FreeControl.getInstance().getCurrentMode() == 5 && (recBooks == null || recBooks.size() == 0 || (recBooks.size() == 1 && recBooks.get(0) == placeholderBook) || System.currentTimeMillis() - lastTime > 3600000);
        if (needReq) {
            // A success clears hasMore, so it is set again for the refresh to pass loadRecommend.
            hasMore = true;
            loadRecommend(true);
        }
    }

    public void reportBookExposure() {
        // The flag is set before the shelf query, so this report runs at most once per presenter,
        // even when the shelf turns out to be empty.
        if (booksQueried)
            return;
        booksQueried = true;
        StringBuilder sb = new StringBuilder();
        ArrayList<BookItem> browserBooks = DBAdapter.getInstance().queryALLBook();
        if (browserBooks == null || browserBooks.size() == 0) {
            return;
        }
        boolean shouldReport = false;
        int top1 = 0;
        // Joins the IDs of books whose source is 2 with commas; top1 is overwritten each time, so
        // it ends as the last match. Matches 12 and 40 give "12,40" with top1 = 40.
        for (int i = 0; i < browserBooks.size(); i++) {
            BookItem book = browserBooks.get(i);
            if (book.mBookSrc == 2) {
                if (shouldReport) {
                    sb.append(",");
                }
                sb.append(book.mBookID);
                shouldReport = true;
                top1 = book.mBookID;
            }
        }
        if (shouldReport) {
            EventMapData data = new EventMapData();
            data.page_type = "bookshelf";
            data.page_name = "书架页";
            data.cli_res_type = "expose";
            data.cli_res_id = sb.toString();
            ArrayMap<String, String> extra = new ArrayMap<>();
            extra.put("book_type", "1");
            // Only that last matching book decides the activity_type value.
            extra.put("activity_type", BookShelfManager.getInstance().isLimitedFree(String.valueOf(top1)) ? "限免" : "");
            data.ext = extra;
            Util.showEvent(data);
        }
    }

    public void onItemClick(int position) {
        // Positions past the end, and entries with no books, are ignored before any event is sent.
        if (recBooks != null && (recBooks.size() > position)) {
            if (recBooks.get(position) == null || recBooks.get(position).getBooks() == null || recBooks.get(position).getBooks().size() == 0) {
                return;
            }
            EventMapData data = new EventMapData();
            data.page_type = "bookshelf";
            data.cli_res_type = "expose";
            data.block_type = "button";
            data.block_name = "书架页";
            ExposeBlock exposeBlock = new ExposeBlock();
            exposeBlock.res = new ArrayList<>();
            BlockRes res = new BlockRes();
            res.id = "";
            res.name = BookDigestManager.getInstance().getShelfRecConfig().buttonText;
            exposeBlock.res.add(res);
            data.blocks = new ArrayList<>();
            data.blocks.add(exposeBlock);
            Util.showEvent(data);
            // A single-book entry is reported as that book's click; an entry with several books is
            // reported as a list click.
            if (recBooks.get(position).getBooks().size() == 1) {
                EventReporter.reportBookClick(recBooks.get(position).getBooks().get(0));
            } else {
                EventReporter.reportBookListClick(recBooks.get(position));
            }
        }
    }

    @Override
    public boolean onBeforeAccountChange(String fromId, String toId) {
        // Returning false is the only reaction before the switch; all reset work happens after it.
        return false;
    }

    @Override
    public boolean onAfterAccountChange(String fromId, String toId) {
        // A callback where the old and new IDs are equal and non-empty returns true at once, so
        // the list is kept.
        if (!TextUtils.isEmpty(fromId) && fromId.equals(toId)) {
            return true;
        }
        // The list is reset to the placeholder alone, and the refresh time is set to -1 so
        // onResume treats it as stale; loading and hasMore are reset so that loadRecommend(true)
        // is not blocked by the previous account's state.
        if (recBooks != null) {
            recBooks.clear();
            recBooks.add(placeholderBook);
            placeholderBook.setViewType(1111);
            offset = 0;
            SPHelper.getInstance().setLong("free_rec_book_refresh_time", -1);
            getView().setRecBookData(recBooks);
            loading = false;
            hasMore = true;
            loadRecommend(true);
        }
        // A gift popup that is showing is dismissed unless it is waiting for login, and then the
        // new user's daily gift eligibility is checked.
        if (coverPopup != null && !coverPopup.isAwaitingLogin() && coverPopup.isShowing()) {
            coverPopup.dequeue();
        }
        refreshIfDue();
        // Reports true unless Account says a switch is still in progress.
        return !Account.getInstance().isSwitchingAccount();
    }

    public void openSimilarityDefault(int bookId, int selectId) {
        // Opens without animation, so no animation location is needed.
        openSimilarityPage(bookId, selectId, false, null);
    }

    public void openSimilarityPage(int bookId, int selectId, boolean anim, int[] location) {
        if (!isViewAttached()) {
            return;
        }

        Bundle args = new Bundle();
        args.putInt("key_similarity_book", bookId);
        args.putInt("key_similarity_book_select_id", selectId);
        // The animated path adds entry-animation arguments and the caller's location and asks for
        // a new activity; both paths open the same SimilarityBookFragment URL with the same book
        // arguments.
        if (anim) {
            args.putInt("inAnim", 0);
            args.putBoolean("newActivity", true);
            args.putIntArray("animLocation", location);
            String kSID_SIMILARITY_BOOK = PageRouter.buildPluginUrl("pluginwebdiff_bookshelf") + "/SimilarityBookFragment";
            PageRouter.dispatchWebUrl(false, getView().getActivity(), kSID_SIMILARITY_BOOK, args, false);

        } else {
            String kSID_SIMILARITY_BOOK = PageRouter.buildPluginUrl("pluginwebdiff_bookshelf") + "/SimilarityBookFragment";
            PageRouter.openUrl(getView().getActivity(), kSID_SIMILARITY_BOOK, args);
        }
    }

    public void openRecInfo(DigestData item) {
        // Entries without recommendation info are ignored; the URL comes straight from the item.
        if (item == null || item.mBookShelfRecInfo == null) {
            return;
        }
        if (isViewAttached()) {
            PageRouter.openUrl(getView().getActivity(), item.mBookShelfRecInfo.url, null);
        }
    }

    public void openLiveRoom(DigestData item) {
        // Opens the live room only when the item carries streamer data; the room and streamer IDs
        // are passed in the bundle.
        if (item != null && item.mBookShelfRecStreamer != null && isViewAttached()) {
            Bundle bundle = new Bundle();
            bundle.putString("page_source", "bookshelf");
            bundle.putString("room_id", item.mBookShelfRecStreamer.roomId);
            bundle.putString("anchor_num", item.mBookShelfRecStreamer.streamerId);
            PageRouter.openUrl(getView().getActivity(), "plugin://pluginwebdiff_live/AudienceLiveRoomFragment", bundle);
        }
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void onEvent(BookHolder holder) {
        // Holders with bookType 29 are removed from the repository; every other type is
        // downloaded.
        if (holder.bookType == 29) {
            recRepository.removeUnfoundBook(holder);
        } else {
            recRepository.downloadBook(holder);
        }
    }
}
