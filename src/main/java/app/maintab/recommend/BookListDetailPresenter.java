/*
 * Drives a book-list detail screen. It reads the list id from the fragment arguments, fetches the
 * first page through BookListApi, and merges each later page into one detailModel; that model's
 * header and books become the adapter rows. Load callbacks parse the body, switch to the UI thread
 * through response.runOnUiThread, and check isViewAttached before touching the fragment. Favorite,
 * like, dislike and delete actions send requests, then patch counters or lists in the model and
 * refresh single rows. Exposure entries collect in exposeBlocks and are flushed as one analytics
 * event on pause and destroy, while a show event goes out once on the first successful load
 * callback.
 */
package app.maintab.recommend;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BlockRes;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.ui.booklist.ActivityMyBookList;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;
import com.torbedor.iReader.online.ui.booklist.detail.model.BookListDetailModel;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.net.NetResponse;

import zalverel.http2.CancellableHandle;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.http2.ResponseCallback;
import zalverel.model.BookListBookItem;
import zalverel.model.BookListHeaderItem;
import zalverel.booklist.BookListApi;
import zalverel.cloudnav.BookBrowserLauncher;
import app.payment.BookshelfAddHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BookListDetailPresenter extends FragmentPresenter<BookListDetailFragment> {
    /**
     * Page numbers start at 1; loadDetail always requests this page and loadMore requests page +
     * 1.
     */
    public static final int FIRST_PAGE = 1;
    public BookListApi api = new BookListApi();
    /**
     * Holds the state of every loaded page, built up by buildItems. It is null until the first
     * page arrives, and loadDetail resets it to null before merging a fresh first page.
     */
    @Nullable
    public BookListDetailModel detailModel;
    /**
     * Number of the last page merged into detailModel. It is saved and restored with the instance
     * state, so paging resumes after the screen is recreated.
     */
    public int page = FIRST_PAGE;
    /**
     * One handle per kind of request; loadDetail and loadMore share loadRequestTag, and each other
     * operation has its own.
     */
    public CancellableHandle loadRequestTag = new CancellableHandle();
    public CancellableHandle likeRequestTag = new CancellableHandle();
    public CancellableHandle dislikeRequestTag = new CancellableHandle();
    public CancellableHandle deleteBookRequestTag = new CancellableHandle();
    public CancellableHandle addFavoriteRequestTag = new CancellableHandle();
    public CancellableHandle deleteFavoriteRequestTag = new CancellableHandle();
    public CancellableHandle deleteListRequestTag = new CancellableHandle();
    /**
     * Empty when the fragment arguments lack an id or cannot be read; both load paths then return
     * without sending a request.
     */
    @NonNull
    public String bookListId = "";
    /**
     * Exposure entries waiting to be reported; sendExposeEvent sends them and clears the list.
     */
    @NonNull
    public List<BlockRes> exposeBlocks = new ArrayList<>();
    /**
     * Set on the first sendShowEvent call, so the show event goes out at most once per presenter.
     */
    public boolean showEventSent = false;

    public BookListDetailPresenter(BookListDetailFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() may return null; the catch turns that, or any other read failure, into an
        // empty id.
        try {
            bookListId = getView().getArguments().getString("bookListId", "");
        } catch (Exception e) {
            bookListId = "";
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending exposures are flushed before api.release() tears down the network side.
        sendExposeEvent();
        api.release();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the whole model, with all loaded pages, so a recreated screen can redraw without
        // fetching again.
        outState.putSerializable("model", detailModel);
        outState.putInt("page", page);
        // layoutManager may not be set yet if state is saved before the list is built.
        if (getView().layoutManager != null) {
            outState.putParcelable("scrollState", getView().layoutManager.onSaveInstanceState());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On a fresh start, or when no model was saved, the first page is fetched.
        if (savedInstanceState == null || !savedInstanceState.containsKey("model")) {
            loadData();
        } else {
            BookListDetailModel model = null;
            Parcelable scrollState = null;

            Serializable serializable = savedInstanceState.getSerializable("model");
            if (serializable instanceof BookListDetailModel) {
                model = (BookListDetailModel) serializable;
            }
            // The page counter is restored before rendering so the next loadMore continues from
            // it; for example, a saved page 3 makes loadMore ask for page 4.
            page = savedInstanceState.getInt("page", FIRST_PAGE);
            scrollState = savedInstanceState.getParcelable("scrollState");

            if (model != null) {
                // detailModel is still null in a new presenter, so buildItems rebuilds from the
                // saved model instead of appending its books twice.
                renderModel(model);
                // The scroll position is applied after the rows are in place; scrollState is null
                // when no layout manager state was saved.
                getView().layoutManager.onRestoreInstanceState(scrollState);
            } else {
                loadData();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        sendExposeEvent();
    }

    @NonNull
    public String getBookListId() {
        return bookListId;
    }

    /**
     * Reloads from page one; loaded pages are replaced once a response with a model arrives.
     */
    public void loadData() {
        loadDetail();
    }

    public void loadMore() {
        if (TextUtils.isEmpty(bookListId)) return;
        // Scrolling is enabled while the request is in flight and disabled again when it
        // completes, whether it succeeds or fails.
        getView().setScrollEnabled(true);
        api.getBookListInfo(loadRequestTag, bookListId, false, page + 1, new ResponseCallback() {
            @Override
            public void onSuccess(@NonNull NetResponse response) {
                // Parsing happens on the callback thread; only the UI updates are posted to the
                // main thread.
                final BookListDetailModel model = JSON.parseObject(response.body, BookListDetailModel.class);
                response.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) return;
                        // The page counter advances on every successful response, even one with no
                        // books; for example, page 2 becomes 3, and the next call asks for page 4.
                        page++;
                        getView().setScrollEnabled(false);
                        if (model == null || model.books == null || model.books.isEmpty()) {
                            getView().showNoMore();
                            return;
                        }
                        // buildItems appends the new books to detailModel and returns the header
                        // plus every loaded book, so updateBooks receives the full list, not just
                        // this page.
                        List items = buildItems(model);
                        if (items != null) {
                            getView().updateBooks(items);
                            getView().hideFooter();
                        }
                    }
                });
            }

            @Override
            public void onFailure(@NonNull NetResponse response) {
                response.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) return;
                        getView().setScrollEnabled(false);
                        // page is left unchanged, so a retry asks for the same page again.
                        getView().showFooterRetry();
                    }
                });
            }
        });
    }

    /**
     * 发送曝光事件
     */
    public void sendExposeEvent() {
        // Nothing is sent when no book has been exposed since the last flush.
        if (exposeBlocks.isEmpty()) return;
        try {
            EventMapData data = new EventMapData();
            data.page_key = "book_list";
            data.cli_res_type = "expose";
            data.station_uid = "13-203-300-400-501-e";
            List<ExposeBlock> blocks = new ArrayList<>();
            ExposeBlock block = new ExposeBlock();
            block.id = getBookListId();
            // The entries are copied into the event and the pending list is cleared, so each
            // exposure goes into only one event; this runs from both onPause and onDestroy.
            block.res = new ArrayList<>(exposeBlocks);
            exposeBlocks.clear();
            blocks.add(block);
            data.blocks = blocks;
            Util.showEvent(data, false);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * 曝光某本书（还未发送）
     */
    public void addExposeBlock(@NonNull BookListDetailModel.Book book) {
        // Books already flagged isAddShowEvent are skipped; this method does not set that flag
        // itself.
        if (book.isAddShowEvent) return;
        BlockRes res = new BlockRes();
        res.id = book.id;
        res.type = "book_list";
        exposeBlocks.add(res);
    }

    /**
     * Null arguments are passed into the event as they are; block_id is always the current list
     * id.
     */
    public void sendClickEvent(@Nullable String cli_res_type, @Nullable String cli_res_id, @Nullable String station_uid) {
        try {
            EventMapData data = new EventMapData();
            data.page_key = "book_list";
            data.cli_res_type = cli_res_type;
            data.cli_res_id = cli_res_id;
            data.block_id = getBookListId();
            data.station_uid = station_uid;
            Util.clickEvent(data, false);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public boolean isOwner() {
        return isOwnerOf(detailModel);
    }

    /**
     * Owner means the model's user name equals the logged-in user name from PluginRely; a null
     * model, user or user name gives false.
     */
    public static boolean isOwnerOf(@Nullable BookListDetailModel model) {
        if (model == null) return false;
        BookListDetailModel.User user = model.user;
        return user != null && user.userName != null && user.userName.equals(PluginRely.getUserName());
    }

    @Nullable
    public String getListName() {
        return detailModel != null && detailModel.info != null ? detailModel.info.name : null;
    }

    @Nullable
    public BookListDetailModel getDetailModel() {
        return detailModel;
    }

    public void setPublic(@Nullable String status) {
        // A null or empty status is ignored, as is a call made before the model and its info are
        // loaded.
        if (!TextUtils.isEmpty(status) && detailModel != null && detailModel.info != null) {
            detailModel.info.isPublic = status;
        }
    }

    public void showMessage(@Nullable String url) {
        getView().openUrl(url);
    }

    /**
     * 添加书籍到书架
     */
    public void importToBookshelf(@NonNull String bookId) {
        // The dialog is hidden on both the finish and the error event; other event types leave it
        // showing.
        PluginRely.showProgressDialog("");
        api.downloadOneBookInfo(bookId, new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int eventType, Object param) {
                switch (eventType) {
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        PluginRely.hideProgressDialog();
                        // A null body hides the dialog with no toast. Otherwise the body is parsed
                        // as JSON, its "command" object is flagged jsonClientAddToBookshelfOnly
                        // and passed to BookshelfAddHelper; a missing key or bad JSON ends in the
                        // failure toast.
                        if (param != null) {
                            try {
                                JSONObject jsonObject = new JSONObject((String) param);
                                jsonObject = jsonObject.getJSONObject("command");
                                jsonObject.put("jsonClientAddToBookshelfOnly", true);
                                BookshelfAddHelper.executeCommand(jsonObject, false, false, false);
                            } catch (Exception e) {
                                APP.showToast(APP.getString(R.string.booklist_detail_add_shelf_fail));
                            }
                        }
                        break;
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        PluginRely.hideProgressDialog();
                        APP.showToast(APP.getString(R.string.network_invalid));
                        break;
                }
            }
        });
    }

    /**
     * 打开阅读器阅读
     *
     * @param bookId 书籍id（在本地的id）
     */
    public void openBook(@Nullable String bookId) {
        // bookId is the local database id as text. Non-numeric text is caught and logged, values
        // of zero or below are ignored, and an id with no stored book does nothing.
        if (bookId == null) return;
        try {
            int id = Integer.parseInt(bookId);
            if (id > 0) {
                BookItem bookItem = DBAdapter.getInstance().queryBookID(id);
                if (bookItem != null) {
                    BookBrowserLauncher.openBook(bookItem, false);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public void deleteList() {
        // These callbacks act directly, without runOnUiThread, guarding only on the view being
        // attached.
        api.operateBookList(deleteListRequestTag, "delete", bookListId, new ResponseCallback() {
            @Override
            public void onSuccess(@NonNull NetResponse response) {//删除成功
                if (!isViewAttached()) return;
                getView().finishAfterDelete();
            }

            @Override
            public void onFailure(@NonNull NetResponse response) {//删除失败
                if (!isViewAttached()) return;
                PluginRely.showToast("删除失败");
            }
        });
    }

    /**
     * 添加书单到书单夹
     */
    public void addToFavorites(@NonNull final BookListDetailModel model) {
        if (model.info == null) return;
        // A list whose status is "check", in any letter case, cannot be collected; the prompt is
        // shown and no request is sent.
        if ("check".equalsIgnoreCase(model.info.status)) {
            APP.showToast(R.string.booklist_detail_collect_prompt);
            return;
        }
        api.operateBookList(addFavoriteRequestTag, "addFavorite", bookListId, new ResponseCallback() {
            @Override
            public void onSuccess(@NonNull NetResponse response) {//收藏成功
                // Set before the attach check, so the my-book-list screen refreshes even if this
                // view is gone.
                ActivityMyBookList.needRefresh = true;
                if (!isViewAttached()) return;
                BookListDetailModel.Info info = model.info;
                info.canCollect = false;
                try {
                    // collectNum is a numeric string, so "12" becomes "13"; non-numeric text is
                    // left as it is, and null stays null.
                    if (info.collectNum != null) {
                        info.collectNum = String.valueOf(Integer.parseInt(info.collectNum) + 1);
                    }
                } catch (Exception e) {
                }
                getView().bindCollect(model);
                PluginRely.showToast("书单已收藏");
            }

            @Override
            public void onFailure(@NonNull NetResponse response) {//收藏失败
                if (!isViewAttached()) return;
                PluginRely.showToast("收藏失败");
            }
        });
    }

    /**
     * 把书单从书单夹移除
     */
    public void removeFromFavorites(@NonNull final BookListDetailModel model) {
        // Unlike addToFavorites, there is no "check" status guard here.
        if (model.info == null) return;
        api.operateBookList(deleteFavoriteRequestTag, "deleteFavorite", bookListId, new ResponseCallback() {
            @Override
            public void onSuccess(@NonNull NetResponse response) {//取消收藏成功
                ActivityMyBookList.needRefresh = true;
                if (!isViewAttached()) return;
                BookListDetailModel.Info info = model.info;
                info.canCollect = true;
                try {
                    if (info.collectNum != null) {
                        // The decrement mirrors the add: "13" becomes "12", and unparseable text
                        // stays unchanged.
                        info.collectNum = String.valueOf(Integer.parseInt(info.collectNum) - 1);
                    }
                } catch (Exception e) {
                }
                getView().bindCollect(model);
                PluginRely.showToast("已取消收藏");
            }

            @Override
            public void onFailure(@NonNull NetResponse response) {//取消收藏失败
                if (!isViewAttached()) return;
                PluginRely.showToast("取消收藏失败");
            }
        });
    }

    /**
     * 删除书单中的某本书
     */
    public void deleteBook(@NonNull final BookListDetailModel.Book book, final int position) {
        api.operateBookInList(deleteBookRequestTag, "delete", bookListId, book.id, new ResponseCallback() {
            @Override
            public void onSuccess(@NonNull NetResponse response) {//删除成功
                if (!isViewAttached()) return;
                if (getDetailModel() != null && getDetailModel().books != null) {
                    // The book object is removed from the accumulated list, so a later save or
                    // rebuild does not bring it back; position is the adapter row supplied by the
                    // caller.
                    getDetailModel().books.remove(book);
                }
                getView().removeItemAt(position);
                if (getDetailModel() != null) {
                    // Lets the fragment adjust the footer to the shorter book list.
                    getView().updateFooterVisibility(getDetailModel());
                }
            }

            @Override
            public void onFailure(@NonNull NetResponse response) {//删除失败
                if (!isViewAttached()) return;
                PluginRely.showToast("删除失败");
            }
        });
    }

    /**
     * 喜欢书单中的某本书
     */
    public void likeBook(@NonNull final BookListDetailModel.Book book, final int position) {
        // If the user is not logged in, the login screen opens and no request is sent.
        if (loginRequired()) return;
        api.operateBookInList(likeRequestTag, "like", bookListId, book.id, new ResponseCallback() {
            @Override
            public void onSuccess(@NonNull NetResponse response) {
                if (!isViewAttached()) return;
                // Clearing likable makes the row show the liked state, and pendingLikeAnimate asks
                // the row to play its animation on refreshItemAt.
                book.likable = false;
                book.pendingLikeAnimate = true;
                try {
                    if (book.like != null) {
                        // "7" becomes "8"; a null count stays null, and non-numeric text is left
                        // alone.
                        book.like = String.valueOf(Integer.parseInt(book.like) + 1);
                    }
                } catch (NumberFormatException e) {
                }
                getView().refreshItemAt(position);
            }

            @Override
            public void onFailure(@NonNull NetResponse response) {
                if (!isViewAttached()) return;
                if (!TextUtils.isEmpty(response.msg)) {
                    PluginRely.showToast(response.msg);
                }
            }
        });
    }

    /**
     * 不喜欢书单中的某本书
     */
    public void dislikeBook(@NonNull final BookListDetailModel.Book book, final int position) {
        if (loginRequired()) return;
        api.operateBookInList(dislikeRequestTag, "dislike", bookListId, book.id, new ResponseCallback() {
            @Override
            public void onSuccess(@NonNull NetResponse response) {
                if (!isViewAttached()) return;
                book.dislikeable = false;
                try {
                    if (book.dislike != null) {
                        book.dislike = String.valueOf(Integer.parseInt(book.dislike) + 1);
                    } else {
                        // Unlike likeBook, a missing dislike count starts at "1".
                        book.dislike = "1";
                    }
                } catch (NumberFormatException e) {
                }
                getView().refreshItemAt(position);
            }

            @Override
            public void onFailure(@NonNull NetResponse response) {
                if (!isViewAttached()) return;
                if (!TextUtils.isEmpty(response.msg)) {
                    PluginRely.showToast(response.msg);
                }
            }
        });
    }

    private void loadDetail() {
        if (TextUtils.isEmpty(bookListId)) return;
        api.getBookListInfo(loadRequestTag, bookListId, false, FIRST_PAGE, new ResponseCallback() {
            @Override
            public void onSuccess(@NonNull NetResponse response) {//加载成功
                final BookListDetailModel model = JSON.parseObject(response.body, BookListDetailModel.class);
                response.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) return;
                        // Called on every success callback, but showEventSent limits it to one
                        // event.
                        sendShowEvent();
                        if (model != null) {
                            // A non-null first page discards the accumulated pages, so buildItems
                            // starts a fresh model instead of appending to old books. A null parse
                            // result leaves the state untouched, and renderModel then draws
                            // nothing.
                            page = FIRST_PAGE;
                            detailModel = null;
                        }
                        renderModel(model);
                    }
                });
            }

            @Override
            public void onFailure(@NonNull final NetResponse response) {
                response.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {//加载失败
                        if (!isViewAttached()) return;
                        // Passes the server message, which may be empty, to the fragment.
                        getView().onLoadFailed(response.msg);
                    }
                });
            }
        });
    }

    private void renderModel(BookListDetailModel model) {
        List items = buildItems(model);
        if (items != null) {
            // The header is bound to the model passed in, while updateBooks gets rows built from
            // the merged detailModel.
            getView().bindDetail(model);
            getView().updateBooks(items);
            getView().onLoadComplete();
        }
    }

    /**
     * 用户登录
     */
    private boolean loginRequired() {
        // Returns true when the caller must stop; the login screen opens only when a view and its
        // activity are available.
        if (!PluginRely.isLoginSuccess()) {
            if (getView() != null && getView().getActivity() != null) {
                PluginRely.login(getView().getActivity());
            }
            return true;
        }
        return false;
    }

    /**
     * 发送show事件
     */
    public void sendShowEvent() {
        if (showEventSent) return;
        // The flag is set before sending, so a failure inside the try is logged and not retried.
        showEventSent = true;
        try {
            EventMapData data = new EventMapData();
            data.page_key = "book_list";
            data.cli_res_type = "show";
            data.station_uid = "13-203-300-400-501-s";
            List<ExposeBlock> blocks = new ArrayList<>();
            ExposeBlock block = new ExposeBlock();
            block.id = getBookListId();
            blocks.add(block);
            data.blocks = blocks;
            Util.showEvent(data, false);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * 构造适配器所需要的数据
     */
    @Nullable
    private List<Object> buildItems(@Nullable BookListDetailModel model) {
        if (model == null) return null;
        // Merge rule: user and info are replaced only by non-null values, and new books are
        // appended to those already held.
        if (detailModel == null) detailModel = new BookListDetailModel();
        if (model.user != null) detailModel.user = model.user;
        if (model.info != null) detailModel.info = model.info;
        if (model.books != null && !model.books.isEmpty()) {
            if (detailModel.books == null) {
                detailModel.books = model.books;
            } else {
                // For example, 20 held books plus a 10-book page gives 30 books, and a 31-row list
                // once the header is added.
                detailModel.books.addAll(model.books);
            }
        }
        List<Object> list = new ArrayList<>();
        BookListHeaderItem header = new BookListHeaderItem();
        header.user = detailModel.user;
        header.info = detailModel.info;
        // The header is always row 0, so each book's row index is its place in detailModel.books
        // plus one.
        list.add(header);
        if (detailModel.books != null) {
            for (BookListDetailModel.Book book : detailModel.books) {
                BookListBookItem item = new BookListBookItem();
                item.book = book;
                list.add(item);
            }
        }
        return list;
    }
}
