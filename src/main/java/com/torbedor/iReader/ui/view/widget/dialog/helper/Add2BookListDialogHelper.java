/*
 * Shows a bottom dialog that lists the user's book lists so the given book ids can be added to one
 * of them, and offers a header row that opens a second dialog to create a new list instead. The
 * constructor takes the first page of lists, builds the views in initViews, then creates and shows
 * the ZYDialog. Further pages load when the list is scrolled to its end or the retry button is
 * tapped; both go through loadNextPage and fetchBookLists, whose callbacks are posted to the
 * main-looper handler before they touch bookLists, offset, hasMore or the footer. Item clicks and
 * the static create dialog report their outcome through the caller's ResultCallback.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import app.booklist.ResultCallback;
import app.booklist.BooklistInfo;
import app.booklist2.ApiResponse;
import app.booklist2.BookListManager;
import app.booklist2.PagedResult;
import zalverel.cloudnav.BookListNavigator;

import java.util.ArrayList;
import java.util.HashMap;

public class Add2BookListDialogHelper {

    /**
     * Header row above the lists; it has its own click listener, so clicks on it open the create
     * dialog rather than going through onItemClick.
     */
    public View headerView = null;
    public View tipsView;
    public ArrayList<BooklistInfo> bookLists = new ArrayList<>();
    /**
     * Footer shown while more pages may exist; it holds the loading image, the loadMore area and
     * the reconnect button, which are toggled in turn by showLoading and showReconnectView.
     */
    public View loadingView = null;
    public LinearLayout reconnectView;  //重连按钮界面
    public ListView listView;
    public View contentView = null;
    public AnimationDrawable loadingAnimation = null;  //正在加载动画;
    /**
     * Rows come straight from bookLists, so callers must call notifyDataSetChanged after changing
     * that list.
     */
    public BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return bookLists.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions past the data yield null rather than throwing, and onItemClick ignores a
            // null item.
            if (position >= bookLists.size()) {
                return null;
            }
            return bookLists.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the id passed to onItemClick carries no meaning.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when the ListView has none to recycle; a recycled row has both
            // of its views reset below.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.book_list__add2_book_list_dialog__book_list_item_view, parent, false);
            }
            TextView tv = convertView.findViewById(R.id.book_list__book_list_item_view__title);
            tv.setText(bookLists.get(position).detailUrl);


            TextView create = convertView.findViewById(R.id.book_list_item_select);
            // The marker view is shown only for public lists, the same flag onItemClick uses to
            // open a list instead of adding to it.
            create.setVisibility(bookLists.get(position).isPublic ? View.VISIBLE : View.GONE);


            return convertView;
        }
    };
    public String[] bookIds;
    public Context context;
    public boolean isLoading = false;
    public boolean hasMore = false;
    /**
     * Start position of the next page request, stepped by the page size of 10. It begins at 1, and
     * the constructor moves it to 11 when more pages exist.
     */
    public int offset = 1;
    public boolean showTips = false;
    public final ResultCallback callback;

    public Handler handler;
    public ZYDialog dialog;

    /**
     * Only taps on the reconnect button start a retry.
     */
    public View.OnClickListener retryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == reconnectView) {
                loadNextPage();
            }
        }
    };

    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Fires when the last row, header and footer included, is on screen. Paging also needs
            // more data, no request in flight, and a hidden reconnect button, so a failed load
            // waits for a tap instead of retrying on every scroll event.
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                if (totalItemCount > 0) {
                    if (hasMore) {
                        if (!isLoading) {
                            if (reconnectView.getVisibility() == View.GONE) {
                                // Selects the last visible row before the footer changes and the
                                // next page arrives.
                                listView.setSelection(listView.getLastVisiblePosition());
                                loadNextPage();
                            }
                        }
                    }
                }
            }
        }
    };
    public View.OnClickListener createClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HashMap<String, String> map = new HashMap<>();
            // The event carries the first book id only when at least one id was given.
            if (bookIds.length > 0) {
                map.put("bid", bookIds[0]);
            }
            BEvent.event("bklistCreate0", map);

            // Opens the create dialog without tips and closes this one. The create dialog reports
            // to the same callback.
            showBookListDialog((ActivityBase) context, bookIds, false, callback);
            dismissDialog();
        }
    };

    public Add2BookListDialogHelper(Context context, boolean showTips, BooklistInfo[] bookList, String[] bookIds, boolean hasMore, ResultCallback callback) {
        this.callback = callback;
        this.hasMore = hasMore;
        this.showTips = showTips;
        // The first page was supplied by the caller, so the first fetched page starts one page
        // further on: 1 + 10 = 11.
        if (hasMore) {
            offset += 10;
        }
        this.context = context;
        this.bookIds = bookIds;
        // Bound to the main looper, so UI changes from BookListManager callbacks run on the main
        // thread whatever thread calls them.
        handler = new Handler(context.getMainLooper());

        if (bookList != null) {
            for (BooklistInfo bookListBook : bookList) {
                bookLists.add(bookListBook);
            }
        }

        // Views must exist before the dialog is built, because setContent takes contentView from
        // getContentView.
        initViews();

        dialog = ZYDialog.newDialog(context)
                .setGravity(Gravity.BOTTOM)
                .setContent(getContentView())
                .create();
        showDialog();
    }

    private void showDialog() {
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Inflating with a null parent drops layout params from the root, which is why the lint
     * warning is suppressed.
     */
    @SuppressLint("InflateParams")
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(context);

        loadingView = inflater.inflate(R.layout.online_loading_prompt_view, null);//加载更多
        // The background of the loading image must be an AnimationDrawable, or this cast throws.
        loadingAnimation = (AnimationDrawable) loadingView
                .findViewById(R.id.online_loading_prompt_view__image).getBackground();
        reconnectView = loadingView
                .findViewById(R.id.reConnection);//刷新的点击
        reconnectView.setOnClickListener(retryClickListener);

        headerView = inflater.inflate(R.layout.book_list__add2_book_list_dialog__book_list_header, null);
        tipsView = headerView.findViewById(R.id.tv_add_book_list_tips);
        tipsView.setVisibility(showTips ? View.VISIBLE : View.GONE);
        headerView.setOnClickListener(createClickListener);

        contentView = LayoutInflater.from(context).inflate(R.layout.book_list__add_to_book_list_dialog, null, false);
        listView = contentView.findViewById(R.id.book_list__add_to_book_list_dialog__list);
        // The header is added before setAdapter, and the footer only when another page may exist.
        listView.addHeaderView(headerView);
        if (hasMore) {
            listView.addFooterView(loadingView);
        }

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The adapter from parent wraps headers and footers, so positions count the header
                // row. Header and footer positions give null and are skipped.
                final BooklistInfo bookListBook = (BooklistInfo) parent.getAdapter().getItem(position);
                if (bookListBook == null) {
                    return;
                }
                // A public list is opened by its remark value, and the dialog closes without
                // adding any book.
                if (bookListBook.isPublic) {
                    String booklistId = bookListBook.remark;
                    BookListNavigator.openBookList(APP.getCurrActivity(), booklistId);
                    dismissDialog();
                    return;
                }
                // For other lists the remark must hold a decimal integer, or Integer.valueOf
                // throws before any request is made.
                final int listId = Integer.valueOf(bookListBook.remark);
                BookListManager.getInstance().addBook(
                        listId,
                        bookIds,
                        new BookListManager.AddBookCallback() {

                            @Override
                            public void onAddBookSuccess() {
                                // Success closes the dialog, shows the toast, and hands the list
                                // id to the callback, all on the main thread.
                                new Handler(context.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissDialog();
                                        APP.showToast(R.string.book_list__general__add_book_success_toast);
                                        if (callback != null) {
                                            callback.onSuccess(listId);
                                        }
                                    }
                                });

                            }

                            @Override
                            public void onAddBookError(final int code, final String msg) {

                                new Handler(context.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Code 31206 closes the dialog and shows the repetition
                                        // toast. Any other code shows the server message and
                                        // leaves the dialog open so another list can be picked.
                                        // The callback's onError runs in both cases.
                                        if (31206 == code) {
                                            dismissDialog();
                                            APP.showToast(R.string.book_list__general__add_book_repetition_toast);
                                        } else {
                                            APP.showToast(msg);
                                        }
                                        if (callback != null) {
                                            callback.onError();
                                        }
                                    }
                                });
                            }
                        }
                );
            }
        });

        // Scroll events pass through APP.setPauseOnScrollListener, which takes scrollListener to
        // forward them to.
        APP.setPauseOnScrollListener(listView, scrollListener);
    }

    /**
     * Starts the animation, shows the loadMore area and hides the retry button, the reverse of
     * showReconnectView.
     */
    private void showLoading() {
        loadingAnimation.start();
        loadingView.findViewById(R.id.loadMore).setVisibility(View.VISIBLE);
        reconnectView.setVisibility(View.GONE);

    }

    /**
     * 加载下一页数据
     */
    private void loadNextPage() {
        showLoading();
        fetchBookLists();
    }

    private void fetchBookLists() {
        // Set before the request so that onScroll cannot start a second fetch while this one is
        // pending. Both callbacks clear it.
        isLoading = true;
        // Asks for 10 entries from offset. The 10 matches the step that offset and hasMore use
        // below.
        BookListManager.getInstance().fetchMyBookList(3, offset, 10, "",
                new BookListManager.FetchBookListCallback() {
                    @Override
                    public void onFetchMyBookListError(int code, String msg) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                isLoading = false;
                                showReconnectView();
                            }
                        });

                    }

                    @Override
                    public void onFetchMyBookListSuccess(final PagedResult<BooklistInfo[]> result) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                isLoading = false;
                                loadingAnimation.stop();
                                // A null or empty result counts as a failure: the retry button
                                // appears, and offset and hasMore stay as they were.
                                if (result != null && result.data.length != 0) {
                                    for (BooklistInfo aResult : result.data) {
                                        bookLists.add(aResult);
                                    }
                                    // hasMore is checked before offset advances. With offset 11
                                    // and total 25, 21 <= 25 keeps paging and offset becomes 21.
                                    // On the next page, 31 <= 25 is false, so the footer is
                                    // removed.
                                    hasMore = offset + 10 <= result.total;
                                    offset += 10;
                                    if (!hasMore) {
                                        listView.removeFooterView(loadingView);
                                    }
                                    adapter.notifyDataSetChanged();
                                } else {
                                    showReconnectView();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Posts to the main handler so it can be called from any thread. When it is already on that
     * thread, the change runs on a later loop pass.
     */
    private void showReconnectView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingAnimation.stop();
                loadingView.findViewById(R.id.loadMore).setVisibility(View.GONE);
                reconnectView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Skips dismissing when there is no dialog or it is already hidden, so success paths can call
     * this more than once without harm.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public ViewGroup getContentView() {
        // Returns null until initViews has inflated the content view.
        return contentView != null ? (ViewGroup) contentView : null;
    }

    /**
     * Shows an edit dialog for naming a new book list and creates it with the given book ids. It
     * uses only its arguments and none of the helper's fields.
     */
    public static void showBookListDialog(ActivityBase activity,
                                          String[] bookIds,
                                          boolean showTips,
                                          ResultCallback callback) {
        AlertDialogController alertController = activity.getAlertDialogController();
        // Kept in a one-element array so the callbacks can change it. It blocks a second create
        // request while one is pending.
        final boolean[] isCreating = {false};

        EditText editText = EditDialogHelper.getView(activity, APP
                .getString(R.string.book_list__general__input_hint), 15);

        alertController.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int eventType, final Object msg) {
                // The keyboard is hidden for every footer event, including EVENT_CLOSE, which
                // does nothing else.
                UiUtil.hideVirtualKeyboard(activity, editText);
                switch (eventType) {
                    case AlertDialogController.EVENT_CLOSE:
                        return;
                    case AlertDialogController.EVENT_RIGHT:
                        // The name is trimmed, so a name of only spaces counts as empty and shows
                        // the input-null toast instead of sending a request.
                        String name = editText.getText().toString().trim();
                        if (TextUtils.isEmpty(name)) {
                            APP.showToast(R.string.book_list_general__input_null);
                        } else {
                            if (isCreating[0]) {
                                return;
                            }
                            isCreating[0] = true;
                            // Nothing resets the flag on success, because the dialog is dismissed.
                            BookListManager.getInstance().createBookList(
                                    1,
                                    name,
                                    "",
                                    bookIds,
                                    new BookListManager.CreateBookListCallback() {
                                        @Override
                                        public void onCreateSuccess(final ApiResponse<Integer> response) {
                                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    UiUtil.hideVirtualKeyboard(APP.getAppContext(), editText);
                                                    alertController.dismiss();
                                                    // A times value of 0 or 1 shows the plain success
                                                    // toast. Any larger value is formatted into the
                                                    // divide-parts string, for example 3.
                                                    if (response.times == 1 || response.times == 0) {
                                                        APP.showToast(R.string.booklist_create_success);
                                                    } else {
                                                        APP.showToast(String.format(APP.getString(R.string.booklist_create_divide_parts),response.times));
                                                    }
                                                    if (callback != null) {
                                                        // The callback receives the Integer carried in
                                                        // response.data.
                                                        callback.onSuccess(response.data);
                                                    }

                                                }
                                            });
                                        }

                                        @Override
                                        public void onCreateError(final int code, final String msg) {
                                            // Cleared right away so the user can press the right
                                            // button again after an error. The dialog stays open.
                                            isCreating[0] = false;

                                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Codes 31213 to 31220 inclusive go to the
                                                    // callback's onError with no toast. Any other code
                                                    // shows the message and does not call the callback.
                                                    if (code >= 31213 && code <= 31220) {
                                                        if (callback != null) {
                                                            callback.onError();
                                                        }
                                                    } else {
                                                        APP.showToast(msg);
                                                    }
                                                }
                                            });
                                        }
                                    });
                        }
                        break;
                }
            }
        });
        // With tips, the tip layout and the edit text are stacked in a vertical container, both
        // full width, and the container gets the dialog's center margin.
        if(showTips) {
            LinearLayout layout= (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.book_list__add_to_book_list_dialog_tip,null);
            LinearLayout container = new LinearLayout(activity);
            container.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            container.addView(layout, params);
            container.addView(editText, params);
            Util.applyAlertDialogCenterMargin(container);
            alertController.showDialog(activity, container,
                    APP.getString(R.string.book_list_add_to_book_list_dialog__create_new));
        }else{
            alertController.showDialog(activity, editText,
                    APP.getString(R.string.book_list_add_to_book_list_dialog__create_new));
        }
        // Posted so it runs after showDialog returns. It puts the cursor at the start of the field
        // and asks for the keyboard.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                editText.setSelection(0);
                UiUtil.requestVirtualKeyboard(activity, editText);
            }
        });
    }
}
