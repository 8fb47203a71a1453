/*
 * Lets the user pick books from their cloud shelf and add them to one book list; when started from
 * the cloud source, it instead returns the single tapped book to the caller. Cloud shelf pages are
 * fetched one at a time through CloudManager and added to cloudBooks, which backs the list
 * adapter. A footer row shows a loading or reconnect state, and scrolling to the end while the
 * footer is present fetches the next page. Tapping a row toggles its id in selectedIds and adjusts
 * bookCount. The selected ids are sent to BookListManager when the toolbar menu item is pressed or
 * when finish() runs, and the async result comes back on the main thread through the nested
 * callback and runnable classes.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.general.RoundRectDrawable;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import zalverel.cloud.CloudManager;
import app.cloud.model.PagedCallback;
import app.cloud.model.BookFile;
import app.velvalor.DownloadRestoreManager;
import app.booklist2.BookListManager;
import app.util2.BitmapUtils;
import app.util2.StringUtils;
import app.player.entry.PlayEntryUtils;
import zalverel.cloudnav.BookListNavigator;

import java.util.ArrayList;
import java.util.List;

/**
 * When the first cloud page comes back empty, the activity switches to the embedded search view.
 * The search view receives this activity in setup and can call the public selection and finish
 * helpers.
 */
public class ActivityBookListAddBook extends ActivityBase {

    /**
     * Intent extra keys; the list id and name are also the keys written by onSaveInstanceState.
     */
    public static final String EXTRA_BOOK_LIST_ID = "BOOK_LIST_ID";

    public static final String EXTRA_BOOK_COUNT = "BOOK_LIST_BOOK_COUNT";

    public static final String EXTRA_BOOK_LIST_NAME = "BOOK_LIST_NAME";

    public static final String EXTRA_FROM_SOURCE = "FROM_SOURCE";

    /**
     * Values of the FROM_SOURCE extra, read into sourceType; FROM_SOURCE_NONE is the default when
     * the extra is absent.
     */
    public static final int FROM_SOURCE_NONE = -1;

    public static final int SOURCE_CLOUD = 1;

    public static final int SOURCE_SEARCH = 2;

    public static final int SOURCE_BOOKSHELF = 3;

    public static final String EXTRA_BOOK_ID = "bookId";

    public static final String EXTRA_BOOK_NAME = "bookName";

    public static final String EXTRA_BOOK_AUTHOR = "bookAuthor";

    public static final String EXTRA_COVER_URL = "coverUrl";

    public static final String EXTRA_BUNDLE = "bundle";

    public int bookListId;

    /**
     * Number of books the list is taken to hold; each add or remove tap changes it by one, and
     * adds are refused once it reaches 300.
     */
    public int bookCount;

    public String bookListName = "";

    /**
     * Next cloud page to request: set to 1 in onCreate and raised by one after each page is
     * appended.
     */
    public int pageIndex;

    /**
     * Set while a scroll-triggered page fetch is running, so idle scroll events do not start a
     * second request; both fetch callbacks clear it.
     */
    public boolean loadingMore = false;

    public BookListSearchBookFrameLayout searchView;

    /**
     * True only when an empty cloud shelf forced the search view open; back then leaves the
     * activity instead of returning to the empty cloud list.
     */
    public boolean searchShown = false;

    public TextView countText;

    /**
     * Gates the submit-then-open-list branch of finish(); set by the back handler and after a
     * successful toolbar submit.
     */
    public boolean booksAdded = false;

    public View cloudView;

    public ListView bookListView;

    public BaseAdapter adapter;

    public ArrayList<BookFile> cloudBooks = new ArrayList<BookFile>();

    /**
     * Ids chosen by the user; row taps store each book's title field here, and addSelected keeps
     * the entries distinct.
     */
    public ArrayList<String> selectedIds = new ArrayList<String>();

    public LinearLayout footerView;

    public LinearLayout reconnectView;

    public View emptyView;

    public PlayTrendsView playTrendsView;

    /**
     * Only the reconnect row responds; tapping it fetches the current pageIndex again, since a
     * failed fetch never advanced it.
     */
    public View.OnClickListener footerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v == reconnectView) {
                loadCloudBooks();
            }
        }
    };

    public int sourceType = FROM_SOURCE_NONE;

    public boolean isFromSearch() {

        return sourceType == SOURCE_SEARCH;
    }

    public boolean isFromCloud() {

        return sourceType == SOURCE_CLOUD;
    }

    public boolean isFromBookList() {

        return sourceType == SOURCE_BOOKSHELF;
    }

    public void removeSelectedBook(String bookName) {

        removeSelected(bookName);
    }

    public void addSelectedBook(String bookName) {

        addSelected(bookName);
    }

    /**
     * Returns true and ends the activity with the book as its result only in cloud mode; otherwise
     * the caller goes on to treat the tap as a selection toggle.
     */
    public boolean tryFinishWithBook(String bookName, String bookId, String bookAuthor, String coverUrl) {

        if (this.isFromCloud()) {

            finishWithBook(bookName, bookId, bookAuthor, coverUrl);

            return true;
        }

        return false;
    }

    private void finishWithBook(String bookName, String bookId, String bookAuthor, String coverUrl) {

        Intent i = new Intent();
        i.putExtra(EXTRA_BOOK_NAME, bookName);
        i.putExtra(EXTRA_BOOK_ID, bookId);
        i.putExtra(EXTRA_BOOK_AUTHOR, bookAuthor);
        i.putExtra(EXTRA_COVER_URL, coverUrl);

        // The result carries the book fields under the EXTRA_BOOK_* keys with result code 1.
        this.setResult(1, i);
        this.finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Only the list id and name are kept; selections, loaded pages and bookCount are not saved
        // here.
        outState.putInt(EXTRA_BOOK_LIST_ID, bookListId);
        outState.putString(EXTRA_BOOK_LIST_NAME, bookListName);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent it = getIntent();

        if (it != null) {
            // A missing list id reads as 0, which makes the activity finish below.
            bookListId = it.getIntExtra(EXTRA_BOOK_LIST_ID, 0);
            bookListName = it.getStringExtra(EXTRA_BOOK_LIST_NAME);
            bookCount = it.getIntExtra(EXTRA_BOOK_COUNT, 0);
            sourceType = it.getIntExtra(EXTRA_FROM_SOURCE, FROM_SOURCE_NONE);
        }

        if (savedInstanceState != null) {
            bookListId = savedInstanceState.getInt(EXTRA_BOOK_LIST_ID);
            bookListName = it.getStringExtra(EXTRA_BOOK_LIST_NAME);
        }

        if (bookListId == 0) {
            finish();
        }
        setContentView(R.layout.book_list__add_book_view);
        cloudView = this.findViewById(R.id.book_list__add_book_view__cloud);
        this.searchView = (BookListSearchBookFrameLayout) this.findViewById(R.id.book_list__add_book_view__search);
        this.searchView.setup(this.bookListId, this);

        // The search view keeps its own default when the intent did not pass a count.
        if (this.bookCount != 0) {
            this.searchView.setBookListTotalCount(bookCount);
        }
        bookListView = (ListView) this.findViewById(R.id.book_list__add_book_view__cloud_book_list);
        this.emptyView = this.findViewById(R.id.book_list__add_book_view__empty);

        TextView title = (TextView) this.findViewById(R.id.common_left_title_tv);
        title.setText(R.string.book_list__cloud_book_shelf__title);
        countText = (TextView) this.findViewById(R.id.common_right_content_tv);
        View inputView = this.findViewById(R.id.book_list__add_book_view__input_view);
        // One square framed drawable gives the search entry box its grey border.
        final RoundRectDrawable rect = new RoundRectDrawable(0);
        rect.setFrameColor(Color.rgb(204, 204, 204));
        rect.setHasFrame(true);
        // Tapping the entry box swaps the cloud list for the search view and opens the keyboard on
        // the search field.
        inputView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ActivityBookListAddBook.this.searchView.setVisibility(View.VISIBLE);
                ActivityBookListAddBook.this.cloudView.setVisibility(View.GONE);
                UiUtil.requestVirtualKeyboard(ActivityBookListAddBook.this, searchView.getSearchInput());
            }
        });
        inputView.setBackgroundDrawable(rect);
        // Paging starts from page 1; setupListView then clears the list and fetches that page.
        pageIndex = 1;
        this.setupListView();
    }

    @Override
    public void onBackPressed() {

        this.handleBack();
    }

    @Override
    public void onNavigationClick(View v) {

        this.handleBack();
    }

    private void handleBack() {

        // Back first returns from a search that the user opened over the cloud list; in every
        // other case it marks booksAdded and finishes, which sends the selection.
        if (this.searchView.getVisibility() == View.VISIBLE && !searchShown) {
            UiUtil.hideVirtualKeyboard(this, searchView.getSearchInput());
            this.searchView.setVisibility(View.GONE);
            this.cloudView.setVisibility(View.VISIBLE);
        } else {
            this.booksAdded = true;
            this.finish();
        }
    }

    @Override
    public void assembleToolbar() {

        // The toolbar shows the list name; the submit menu is added only when not picking a single
        // book for the cloud source.
        mToolbar.setTitle(bookListName);
        mToolbar.setTitleTextColor(Color.rgb(230, 86, 78));
        if (!isFromCloud()) {
            mToolbar.inflateMenu(R.menu.menu_booklist_addbook);
        }
        // The play indicator is sized from dimension resources and registered with PlayEntryUtils.
        playTrendsView = new PlayTrendsView(this);
        playTrendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        playTrendsView.setApplyTheme(false);
        playTrendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        playTrendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        int padding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        playTrendsView.setPadding(padding, padding, padding, padding);
        mToolbar.addCustomView(playTrendsView);
        PlayEntryUtils.addView(playTrendsView);
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public boolean isSupportTranslucentBar() {

        return false;
    }

    private void setupListView() {

        // The footer must exist before the adapter is set and before loadCloudBooks, which changes
        // the footer's child views.
        this.addFooter();

        adapter = new BaseAdapter() {

            @Override
            public int getCount() {

                return cloudBooks.size();
            }

            @Override
            public Object getItem(int position) {

                // Positions past the data are the footer row, so getItem returns null and getView
                // leaves such rows untouched.
                if (position >= cloudBooks.size()) {
                    return null;
                }
                return cloudBooks.get(position);
            }

            @Override
            public long getItemId(int position) {

                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(ActivityBookListAddBook.this);
                    convertView = inflater.inflate(R.layout.book_list__clound_book_item_view, parent, false);
                }
                BookFile book = (BookFile) this.getItem(position);
                if (book == null) {
                    return convertView;
                }
                View bookContainer = convertView.findViewById(R.id.book_list__clound_book_item_view__book_root);
                bookContainer.setVisibility(View.VISIBLE);
                String bookName = PATH.getBookNameNoQuotation(book.fileName);
                ImageView cover = (ImageView) convertView.findViewById(R.id.book_list__clound_book_item_view__book_icon);
                // The local cover file is named after the book name with quotes stripped, for
                // example a cover directory plus "Dune.jpg".
                String path = PATH.getCoverDir() + bookName + ".jpg";
                // The placeholder's size fixes the decode size for both the cached cover lookup
                // and the network request.
                Bitmap defBitmap = VolleyLoader.getInstance().get(ActivityBookListAddBook.this, R.drawable.booklist_channel_cover);
                int width = defBitmap.getWidth();
                int height = defBitmap.getHeight();
                Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(path, width, height);
                DrawableCover drawable;
                // Recycled rows reuse their DrawableCover; a fresh row or one holding a different
                // drawable gets a new cover drawable built around the placeholder.
                if (cover.getDrawable() == null || !(cover.getDrawable() instanceof DrawableCover)) {
                    drawable = new DrawableCover(ActivityBookListAddBook.this, null, defBitmap, null, book.version);
                    cover.setImageDrawable(drawable);
                } else {
                    drawable = (DrawableCover) cover.getDrawable();
                }
                // mCoverPath names the cover this row now expects; async callbacks compare their
                // cache key to it so a recycled row never takes another book's image.
                drawable.mCoverPath = path;
                // With no usable cached bitmap the cover is loaded from the download URL built
                // from the book's title field; a blank title leaves the placeholder in place.
                if (BitmapUtils.isBitmapInvalid(bitmap)) {
                    drawable.resetAnim(cover);
                    String coverURI = book.title;
                    if (!StringUtils.isBlank(coverURI)) {
                        DrawableCover d = drawable;
                        VolleyLoader.getInstance().get(URL.appendURLParam(URL.URL_COVER_DOWNLOAD + coverURI), drawable.mCoverPath, new ImageListener() {

                            @Override
                            public void onErrorResponse(ErrorVolley error) {

                                // On error, the default cover is shown only if the row still
                                // expects this path.
                                if (error != null && error.mCacheKey.equals(d.mCoverPath)) {
                                    Bitmap defaultBitmap = VolleyLoader.getInstance().get(ActivityBookListAddBook.this, R.drawable.book_cover_default);
                                    d.resetDefaultBitmap(defaultBitmap);
                                    d.invalidateSelf();
                                }
                            }

                            @Override
                            public void onResponse(ImageContainer response, boolean isImmediate) {

                                // An invalid bitmap in a response is ignored, so the current image
                                // stays.
                                if (BitmapUtils.isBitmapInvalid(response.mBitmap)) {
                                    return;
                                }
                                if (response.mCacheKey.equals(d.mCoverPath)) {
                                    d.setCoverAnim(response.mBitmap, cover);
                                    d.invalidateSelf();
                                }
                            }

                        }, width, height);
                    }
                } else {
                    drawable.setCover(bitmap);
                    drawable.invalidateSelf();
                }
                TextView bookTitle = (TextView) bookContainer.findViewById(R.id.book_list__clound_book_item_view__book_name);
                bookTitle.setText(bookName);
                TextView bookAuthor = (TextView) bookContainer.findViewById(R.id.book_list__clound_book_item_view__author);
                bookAuthor.setText(book.author);

                View add = convertView.findViewById(R.id.book_list__clound_book_item_view__add);
                View remove = convertView.findViewById(R.id.book_list__clound_book_item_view__delete);

                // Cloud mode hides both add and remove buttons, since a tap returns the book at
                // once.
                if (ActivityBookListAddBook.this.isFromCloud()) {
                    add.setVisibility(View.GONE);
                    remove.setVisibility(View.GONE);
                } else {
                    RoundRectDrawable normal = new RoundRectDrawable(0);
                    normal.setFrameColor(Color.rgb(232, 85, 77));
                    normal.setHasFrame(true);
                    RoundRectDrawable pressed = new RoundRectDrawable(0);
                    pressed.setFrameColor(Color.rgb(194, 68, 62));
                    pressed.setHasFrame(true);
                    add.setBackgroundDrawable(UiUtil.getPressedStatesDrawable(normal, pressed));
                    RoundRectDrawable normal2 = new RoundRectDrawable(0);
                    normal2.setFrameColor(Color.rgb(153, 153, 153));
                    normal2.setHasFrame(true);
                    remove.setBackgroundDrawable(normal2);
                    // The button state comes from selectedIds, so recycled rows show the right
                    // state after scrolling.
                    if (ActivityBookListAddBook.this.isSelected(book.title)) {
                        add.setVisibility(View.GONE);
                        remove.setVisibility(View.VISIBLE);
                    } else {
                        add.setVisibility(View.VISIBLE);
                        remove.setVisibility(View.GONE);
                    }
                }

                return convertView;
            }
        };
        bookListView.setAdapter(adapter);

        bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                BookFile book = (BookFile) adapter.getItem(position);
                // In cloud mode the tap returns the book's fileName as the name and its title as
                // the id, with an empty cover URL.
                if (book != null && ActivityBookListAddBook.this.tryFinishWithBook(book.fileName, book.title, book.author,
                        "")) {
                    return;
                } else if (book != null && !ActivityBookListAddBook.this.isSelected(book.title)
                        && bookCount >= 300) {
                    APP.showToast(APP.getString(R.string.booklist_most_add_book_numbers));
                    return;
                }
                View addView = view.findViewById(R.id.book_list__clound_book_item_view__add);
                View removeView = view.findViewById(R.id.book_list__clound_book_item_view__delete);
                // A null book is a footer tap, which does nothing here.
                if (book != null) {
                    if (ActivityBookListAddBook.this.isSelected(book.title)) {
                        // The tap is logged with tg 0 for remove and 1 for add, on page 2, the
                        // cloud list.
                        ArrayMap<String, String> eventParams = new ArrayMap<String, String>();
                        eventParams.put("tg", "0");
                        eventParams.put("page", "2");
                        BEvent.event("bookPlus_search", eventParams);
                        ActivityBookListAddBook.this.removeSelectedBook(book.title);
                        bookCount--;
                        addView.setVisibility(View.VISIBLE);
                        removeView.setVisibility(View.GONE);
                    } else {
                        ArrayMap<String, String> eventParams = new ArrayMap<String, String>();
                        eventParams.put("tg", "1");
                        eventParams.put("page", "2");
                        BEvent.event("bookPlus_search", eventParams);
                        ActivityBookListAddBook.this.addSelectedBook(book.title);
                        bookCount++;
                        addView.setVisibility(View.GONE);
                    removeView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // The list is cleared before the first page is fetched, so cloudBooks holds only the pages
        // of this screen.
        cloudBooks.clear();
        this.loadCloudBooks();
        APP.setPauseOnScrollListener(bookListView, new AbsListView.OnScrollListener() {

            public int lastVisibleIndex;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

               // firstVisibleItem plus visibleItemCount minus 1 is the last visible position,
               // which includes the footer; one more is subtracted to reach the last book. For
               // example, 20 books with first 12 and 9 visible gives 19, which equals getCount()
               // minus 1 and so triggers a load.
               this.lastVisibleIndex = firstVisibleItem + visibleItemCount - 1 - 1;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                LOG.I("LOG", "onScrollStateChanged:" + scrollState);
                // A new page is fetched only when scrolling stops on the last book while the
                // footer is still present, no fetch is running, and the footer is not in reconnect
                // state.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && lastVisibleIndex == adapter.getCount() - 1
                        && bookListView.getFooterViewsCount() > 0 && !loadingMore
                        && reconnectView.getVisibility() == View.GONE) {
                    loadingMore = true;
                    loadCloudBooks();
                }

            }

        });
    }

    private void loadCloudBooks() {

        // The footer shows the loading indicator before each request, whether first load, scroll
        // or reconnect.
        this.showLoadingFooter();
        CloudManager.getInstance().fetchBookList(new PagedCallback<BookFile>() {

            @Override
            public void onLoaded(int code, List<BookFile> items, int maxPage, int totalCount) {

                // pageIndex is advanced inside the posted append, not here, so a failed fetch
                // leaves it unchanged for a retry.
                appendBooks(items, maxPage, totalCount);
                loadingMore = false;
                APP.hideProgressDialog();
            }

            @Override
            public void onError(String msg) {

                loadingMore = false;
                APP.showToast(R.string.tip_net_error);
                // On failure the footer switches to the reconnect row, and the scroll trigger
                // stays off until a retry succeeds.
                ActivityBookListAddBook.this.showReconnect();
                APP.hideProgressDialog();
            }
        }, pageIndex);
    }

    private void appendBooks(final List<BookFile> tempBooks, final int maxPage, final int totalCount) {

        // The callback result is applied through the activity's handler, and all list and view
        // changes happen inside the posted runnable.
        getHandler().post(new Runnable() {

            @Override
            public void run() {

                // The count label shows the server's totalCount, not the number of rows loaded.
                countText.setText(String.format(getResources().getString(R.string.book_list__general_title__book_count), totalCount));

                // An empty first page with no rows loaded means the shelf is empty, so the search
                // view replaces it; a later empty page just falls through.
                if ((tempBooks == null || tempBooks.isEmpty()) && adapter.getCount() == 0) {
                    ActivityBookListAddBook.this.showSearchView();
                    return;
                }

                // mark books that are already on disk (4) or still downloading (1)
                int totoalCount = tempBooks == null ? 0 : tempBooks.size();
                for (int i = 0; i < totoalCount; i++) {
                    BookFile file = tempBooks.get(i);
                    String bookPath = file.getBookPath();
                    if (FILE.isExist(bookPath)) {
                        file.pageCount = 4;
                    } else {
                        DOWNLOAD_INFO downLoadInfo = DownloadRestoreManager.getInstance().getTaskInfo(bookPath);
                        if (downLoadInfo != null && downLoadInfo.downloadStatus == 1) {
                            file.pageCount = 1;
                        }
                    }
                }

                // Reaching maxPage removes the footer; the scroll check then needs a footer and so
                // stops further fetches.
                if (pageIndex >= maxPage) {
                    ActivityBookListAddBook.this.removeFooter();
                }

                if (tempBooks != null) {
                    for (BookFile book : tempBooks) {

                        cloudBooks.add(book);
                    }
                }

                adapter.notifyDataSetChanged();
                // Incremented only after a page is appended, so the next fetch asks for the
                // following page.
                pageIndex++;
            }

        });
    }

    @SuppressLint("InflateParams")
    private void addFooter() {

        // Keeps the list to a single footer if this is called again.
        if (bookListView.getFooterViewsCount() > 0) {

            return;
        }
        // footerView and reconnectView are kept in fields because the loading, reconnect and
        // remove helpers all work on them.
        footerView = (LinearLayout) LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.cloud_note_book_footer, null);
        reconnectView = (LinearLayout) footerView.findViewById(R.id.reConnection);
        bookListView.addFooterView(footerView);
        reconnectView.setOnClickListener(footerClickListener);
    }

    private void removeFooter() {

        if (bookListView.getFooterViewsCount() != 0) {
            bookListView.removeFooterView(footerView);
        }
    }

    private void showLoadingFooter() {

        footerView.findViewById(R.id.loadMore).setVisibility(View.VISIBLE);
        reconnectView.setVisibility(View.GONE);
    }

    private void showReconnect() {

        // Posted because it is called from the fetch error callback.
        getHandler().post(new Runnable() {

            @Override
            public void run() {

                footerView.findViewById(R.id.loadMore).setVisibility(View.GONE);
                reconnectView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void removeSelected(String selectId) {

        // The loop stops right after remove, so the iterator is never advanced over the changed
        // list; at most one matching entry is removed.
        for (String id : selectedIds) {
            if (selectId.equals(id)) {
                selectedIds.remove(id);
                break;
            }
        }
    }

    private void addSelected(String selectId) {

        // A duplicate id is ignored, so each id appears at most once.
        for (String id : selectedIds) {
            if (selectId.equals(id)) {
                return;
            }
        }
        selectedIds.add(selectId);
    }

    public boolean isSelected(String selectId) {

        for (String id : selectedIds) {
            if (selectId.equals(id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void finish() {

        // Without a pending add, or when started from cloud, search or bookshelf, the activity
        // closes at once while the selection is sent with no callback. Otherwise it waits for the
        // submit, then opens the book list on both success and error.
        if (!booksAdded || this.isFromCloud() || this.isFromSearch() || this.isFromBookList()) {
            exitWithAnimation();
        } else {
            this.submitSelectedBooks(new BookListManager.AddBookCallback() {
                
                @Override
                public void onAddBookSuccess() {
                    superFinish();
                    BookListNavigator.openBookList(ActivityBookListAddBook.this, "" + bookListId);
                }
                
                @Override
                public void onAddBookError(int resId, String error) {
                    APP.showToast(error);
                    superFinish();
                    BookListNavigator.openBookList(ActivityBookListAddBook.this, "" + bookListId);
                    
                }
            });
        }
    }

    private void submitSelectedBooks(BookListManager.AddBookCallback callback) {

        // An empty selection reports success at once with no request or dialog, so finish paths
        // still complete.
        if (this.selectedIds == null || this.selectedIds.size() == 0) {
            if(callback != null){
                callback.onAddBookSuccess();
            }
            return;
        }
        // The id list is copied to an array, in selection order, for BookListManager.addBook.
        String[] bookIds = new String[this.selectedIds.size()];
        int i = 0;
        for (String bookId : selectedIds) {
            bookIds[i++] = bookId;
        }
        // The progress dialog is hidden by AddBookCallbackListener when the add request completes.
        APP.showProgressDialog(getResources().getString(R.string.bksh_dialog_processing));
        BookListManager.getInstance().addBook(this.bookListId, bookIds, new AddBookCallbackListener(this, callback));
    }

    private void exitWithAnimation() {

        // Without a callback, a failed submit clears selectedIds through AddBookErrorRunnable and
        // a successful one clears them through AddBookSuccessRunnable.
        this.submitSelectedBooks(null);
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Calls the base finish directly, skipping this class's override, which would submit again.
     */
    private void superFinish() {
        super.finish();
    }

    private void setResultCode(boolean hasSelection) {

        // Sets a result code for the search and bookshelf sources only, and only when something
        // was selected; other cases keep the default result.
        if (hasSelection && sourceType == SOURCE_SEARCH) {
            this.setResult(4358);
        }
        if (hasSelection && sourceType == SOURCE_BOOKSHELF) {
            this.setResult(4359);
        }
    }

    public boolean hasSelection() {

        return selectedIds != null && selectedIds.size() > 0;
    }

    private void showSearchView() {

        // Marking searchShown makes back leave the activity rather than return to the empty cloud
        // list.
        this.searchShown = true;
        this.cloudView.setVisibility(View.GONE);
        this.bookListView.setVisibility(View.GONE);
        this.emptyView.setVisibility(View.VISIBLE);
        this.searchView.setVisibility(View.VISIBLE);
        UiUtil.requestVirtualKeyboard(this, searchView.getSearchInput());
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        // The submit event records the number of selected books and page 1 when the search view is
        // visible, else page 2.
        params.put("num", "" + selectedIds.size());
        if(searchView.getVisibility() == View.VISIBLE){
            params.put("page", "1");
        }else{
            params.put("page", "2");
        }
        BEvent.event("bookPlus_submit", params);
        // Read before submitting because the success runnable clears selectedIds before the
        // callback runs.
        final boolean hasSelection = hasSelection();
        submitSelectedBooks(new BookListManager.AddBookCallback() {
            
            @Override
            public void onAddBookSuccess() {
                ActivityBookListAddBook.this.setResultCode(hasSelection);
                ActivityBookListAddBook.this.booksAdded = true;
                // selectedIds is already empty here, so the overridden finish either closes at
                // once or goes through the empty-selection success path without a second request.
                ActivityBookListAddBook.this.finish();
            }
            
            @Override
            public void onAddBookError(int resId, String error) {
                APP.showToast(error);
                
            }
        });
        // The menu click returns at once; the submit finishes later through the callback.
        return  super.onToolMenuItemClick(item);
    }

    // Hides the progress dialog and forwards the result to the main thread.
    public static class AddBookCallbackListener implements BookListManager.AddBookCallback {
        /**
         * The activity is held for its main looper and for clearing its selection when no callback
         * was given.
         */
        public final ActivityBookListAddBook activity;
        public final BookListManager.AddBookCallback callback;

        public AddBookCallbackListener(ActivityBookListAddBook activity, BookListManager.AddBookCallback callback) {
            super();
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void onAddBookError(int errorCode, String errorMessage) {
            APP.hideProgressDialog();
            // The error code and message are handed to a runnable so the caller's callback runs on
            // the main thread.
            new Handler(this.activity.getMainLooper()).post(new AddBookErrorRunnable(this, errorCode, errorMessage));
        }

        @Override
        public void onAddBookSuccess() {
            APP.hideProgressDialog();
            // The success runnable clears the selection before calling the caller's callback.
            new Handler(this.activity.getMainLooper()).post(new AddBookSuccessRunnable(this));
        }
    }

    // Runs on the main thread after adding a book failed.
    public static class AddBookErrorRunnable implements Runnable {
        public final AddBookCallbackListener listener;
        public final int errorCode;
        public final String errorMessage;

        public AddBookErrorRunnable(AddBookCallbackListener listener, int errorCode, String errorMessage) {
            super();
            this.listener = listener;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        @Override
        public void run() {
            // With a callback the selection is kept, so the user can retry; without one the
            // selection is dropped.
            BookListManager.AddBookCallback callback = this.listener.callback;
            if (callback != null) {
                callback.onAddBookError(this.errorCode, this.errorMessage);
            } else {
                this.listener.activity.selectedIds.clear();
            }
        }
    }

    // Runs on the main thread after a book was added successfully.
    public static class AddBookSuccessRunnable implements Runnable {
        public final AddBookCallbackListener listener;

        public AddBookSuccessRunnable(AddBookCallbackListener listener) {
            super();
            this.listener = listener;
        }

        @Override
        public void run() {
            // Cleared first so the callback, such as finish, sees an empty selection and does not
            // send the same ids again.
            listener.activity.selectedIds.clear();
            BookListManager.AddBookCallback callback = listener.callback;
            if (callback != null) {
                callback.onAddBookSuccess();
            }
        }
    }
}
