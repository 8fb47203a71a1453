package com.torbedor.iReader.cloud3.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cloud3.vo.CloudAlbum;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.cloud3.vo.CloudNotebookBean;
import com.torbedor.iReader.cloud3.vo.CloudReserveBean;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.cloud.dao.CloudBookDao;
import app.cloud.model.BaseBook;
import app.maintab.recommend.CloudPresenter;
import app.torvenor.CloudAlbumAdapter;
import app.torvenor.CloudBookAdapter;
import app.torvenor.CloudBookAdapter2;
import app.torvenor.CloudNotebookListAdapter;
import zalverel.openbook.OpenBookUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * "My cloud shelf": four tabs - the books bought or read on the account (0), the audio albums
 * (1), the books reserved for paper delivery (2) and the note books (3). Each tab has a filter
 * (toolbar), the list can be searched (the presenter filters the loaded data by keyword), and the
 * books, albums and note books can be ticked (long press or "edit") to add them to the bookshelf
 * or remove them from the cloud.
 *
 * The presenter does the loading; every load carries the id the fragment gave the request
 * (bookRequestId and so on), and a result whose id is no longer the current one is dropped.
 */
public class CloudFragment extends BaseFragment<CloudPresenter> {

    public static final int TAB_BOOK = 0;
    public static final int TAB_ALBUM = 1;
    public static final int TAB_RESERVE = 2;
    public static final int TAB_NOTEBOOK = 3;

    /** The asset check of the presenter found the book or album: obj is it, open it now. */
    public static final int MSG_OPEN_ITEM = 920016;

    private static final int MENU_SEARCH = 1;
    private static final int MENU_FILTER = 2;
    private static final int MENU_EDIT = 3;

    private static final String[] TAB_TITLES = {"书籍", "听书", "预订", "笔记本"};
    private static final String[] BOOK_FILTERS = {"全部", "已购", "其它", "未在书架"};
    private static final String[] RESERVE_FILTERS = {"全部", "未读", "已读"};

    public int bookRequestId;
    public int albumRequestId;
    public int reserveRequestId;
    public int notebookRequestId;

    /** Book tab filter: 0 all, 1 bought, 2 the others, 3 not on the bookshelf. */
    public int sortMode;
    /** Album tab filter, same codes as sortMode. */
    public int albumFilter;
    /** Reserve tab filter: 0 all, 1 unread, 2 read. */
    public int reserveFilter;
    public int notebookFilter;

    /** The item whose page was opened last, to refresh its row when the user comes back. */
    public BaseBook pendingBook;

    public ViewPager mPager;
    public LinearLayout mHeader;
    public LinearLayout mSearchBar;
    public EditText mSearchEdit;
    public LinearLayout mEditBar;
    public TextView mSelectAllView;
    public TextView mAddShelfView;
    public TextView mDeleteView;
    public final TextView[] mTabViews = new TextView[4];
    public final ListView[] mLists = new ListView[4];
    public final TextView[] mStates = new TextView[4];

    public CloudBookAdapter2 mBookAdapter;
    public CloudAlbumAdapter mAlbumAdapter;
    public ReserveAdapter mReserveAdapter;
    public CloudNotebookListAdapter mNotebookAdapter;

    public boolean mEditMode;

    /** How the adding of ticked items to the bookshelf went: 0 started, 1 cancelled, 2 done. */
    public interface BookshelfAddListener {
        void onAddResult(int code);
    }

    public final BookshelfAddListener mAddListener = new BookshelfAddListener() {
        @Override
        public void onAddResult(final int code) {
            if (getHandler() == null) {
                return;
            }
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (code == 1) {
                        APP.hideProgressDialog();
                    } else if (code == 2) {
                        APP.hideProgressDialog();
                        APP.showToast("已加入书架");
                        setEditMode(false);
                        reloadTab(currentTab());
                    }
                }
            });
        }
    };

    public CloudFragment() {
        setPresenter(new CloudPresenter(this));
    }

    // ---- the presenter's questions ----

    public int getSortMode() {
        return sortMode;
    }

    public int getBookFilter() {
        return albumFilter;
    }

    public int getReserveFilter() {
        return reserveFilter;
    }

    public int getNotebookFilter() {
        return notebookFilter;
    }

    public boolean isSearchVisible() {
        return mSearchBar != null && mSearchBar.getVisibility() == View.VISIBLE;
    }

    public int currentTab() {
        return mPager == null ? TAB_BOOK : mPager.getCurrentItem();
    }

    // ---- page ----

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        int padding = Util.dipToPixel2(context, 12);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        ZYToolbar toolbar = new ZYToolbar(context);
        toolbar.setId(R.id.toolbar_layout_id);
        toolbar.setNavigationIcon(R.drawable.titlebar_navi_back_icon);
        toolbar.setTitle("我的云书架");
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mHeader = new LinearLayout(context);
        mHeader.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < TAB_TITLES.length; i++) {
            TextView tab = new TextView(context);
            tab.setText(TAB_TITLES[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setPadding(0, padding * 3 / 4, 0, padding * 3 / 4);
            final int index = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(index);
                }
            });
            mTabViews[i] = tab;
            tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        mHeader.addView(tabs);

        mSearchBar = new LinearLayout(context);
        mSearchBar.setOrientation(LinearLayout.HORIZONTAL);
        mSearchBar.setGravity(Gravity.CENTER_VERTICAL);
        mSearchBar.setPadding(padding, padding / 2, padding, padding / 2);
        mSearchBar.setVisibility(View.GONE);
        mSearchEdit = new EditText(context);
        mSearchEdit.setSingleLine(true);
        mSearchEdit.setHint("搜索书名或作者");
        mSearchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search(mSearchEdit.getText().toString().trim());
                return true;
            }
        });
        mSearchBar.addView(mSearchEdit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView cancel = new TextView(context);
        cancel.setText("取消");
        cancel.setPadding(padding, 0, 0, 0);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });
        mSearchBar.addView(cancel);
        mHeader.addView(mSearchBar);
        root.addView(mHeader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mBookAdapter = new CloudBookAdapter2(context);
        mAlbumAdapter = new CloudAlbumAdapter(context);
        mReserveAdapter = new ReserveAdapter();
        mNotebookAdapter = new CloudNotebookListAdapter(context);
        mBookAdapter.setListener(mPresenter);
        mAlbumAdapter.setFragment(mPresenter);
        mNotebookAdapter.setPresenter(mPresenter);
        CloudBookAdapter[] editable = {mBookAdapter, mAlbumAdapter, mNotebookAdapter};
        for (CloudBookAdapter adapter : editable) {
            adapter.setSelectionListener(new CloudBookAdapter.SelectionListener() {
                @Override
                public void onSelectionChanged(int allCount, int bookShelfCount) {
                    updateEditBar(allCount, bookShelfCount);
                }

                @Override
                public void onEmptyStateChanged(boolean isEmpty) {
                    showState(currentTab(), isEmpty ? emptyText(currentTab()) : null, false);
                }

                @Override
                public void onViewClick(View v) {
                    hideKeyboard();
                }
            });
            adapter.setLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!mEditMode) {
                        setEditMode(true);
                    }
                    return true;
                }
            });
        }

        List<View> pages = new ArrayList<>();
        BaseAdapter[] adapters = {mBookAdapter, mAlbumAdapter, mReserveAdapter, mNotebookAdapter};
        for (int i = 0; i < 4; i++) {
            FrameLayout page = new FrameLayout(context);
            ListView list = new ListView(context);
            list.setDivider(null);
            list.setAdapter(adapters[i]);
            list.setOnScrollListener(new CloudFragmentScrollListener(this, i));
            page.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            TextView state = new TextView(context);
            state.setGravity(Gravity.CENTER);
            state.setTextColor(Color.rgb(0x99, 0x99, 0x99));
            state.setText("加载中…");
            final int tab = i;
            state.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mStates[tab].getTag() == Boolean.TRUE) {
                        reloadTab(tab);
                    }
                }
            });
            page.addView(state, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mLists[i] = list;
            mStates[i] = state;
            pages.add(page);
        }
        mLists[TAB_RESERVE].setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openReserve(mReserveAdapter.getItem(position));
            }
        });

        mPager = new ViewPager(context);
        mPager.setId(View.generateViewId());
        mPager.setAdapter(new CloudAdapterViewPager(pages));
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mEditMode) {
                    setEditMode(false);
                }
                selectTabView(position);
                showTabStripFor(CloudFragment.this);
            }
        });
        root.addView(mPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        mEditBar = new LinearLayout(context);
        mEditBar.setOrientation(LinearLayout.HORIZONTAL);
        mEditBar.setGravity(Gravity.CENTER_VERTICAL);
        mEditBar.setPadding(padding, padding / 2, padding, padding / 2);
        mEditBar.setVisibility(View.GONE);
        mSelectAllView = barButton(context, "全选");
        mAddShelfView = barButton(context, "加入书架");
        mDeleteView = barButton(context, "删除");
        mEditBar.addView(mSelectAllView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mEditBar.addView(mAddShelfView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mEditBar.addView(mDeleteView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mSelectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudBookAdapter adapter = editableAdapter(currentTab());
                if (adapter == null) {
                    return;
                }
                if (adapter.selectedCount > 0 && adapter.selectedCount == adapter.getCount()) {
                    adapter.clearSelection();
                } else {
                    adapter.selectAll();
                }
            }
        });
        mAddShelfView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudBookAdapter adapter = editableAdapter(currentTab());
                if (adapter != null && adapter.selectedCount > adapter.selectedInShelfCount) {
                    adapter.setFragmentListener(mAddListener);
                }
            }
        });
        mDeleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudBookAdapter adapter = editableAdapter(currentTab());
                if (adapter != null && adapter.selectedCount > 0) {
                    adapter.showDeleteDialog();
                }
            }
        });
        root.addView(mEditBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        selectTabView(TAB_BOOK);
        return root;
    }

    private static TextView barButton(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        view.setPadding(0, Util.dipToPixel2(context, 8), 0, Util.dipToPixel2(context, 8));
        return view;
    }

    @Override
    public void assembleToolbar() {
        if (mToolbar == null) {
            return;
        }
        mToolbar.getMenu().clear();
        mToolbar.getMenu().add(0, MENU_SEARCH, 0, "搜索").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mToolbar.getMenu().add(0, MENU_FILTER, 1, "筛选").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mToolbar.getMenu().add(0, MENU_EDIT, 2, "编辑").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case MENU_SEARCH:
                openSearch();
                return true;
            case MENU_FILTER:
                showFilterDialog();
                return true;
            case MENU_EDIT:
                if (editableAdapter(currentTab()) != null) {
                    setEditMode(!mEditMode);
                }
                return true;
            default:
                return super.onToolMenuItemClick(menuItem);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingBook != null) {
            // Back from the item's page: its shelf state may have changed.
            pendingBook = null;
            mBookAdapter.notifyDataSetChanged();
            mAlbumAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onBackPress() {
        if (mEditMode) {
            setEditMode(false);
            return true;
        }
        if (isSearchVisible()) {
            closeSearch();
            return true;
        }
        return super.onBackPress();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_OPEN_ITEM) {
            Object item = msg.obj;
            if (item instanceof CloudAlbum) {
                CloudAlbum album = (CloudAlbum) item;
                pendingBook = album;
                mPresenter.openClubPlayer(album.type, album.id);
            } else if (item instanceof BaseBook && getActivity() != null) {
                pendingBook = (BaseBook) item;
                OpenBookUtil.openCloudItem((BaseBook) item, getActivity(), 0);
            }
            return true;
        }
        return super.handleMessage(msg);
    }

    // ---- tab strip and keyboard ----

    public static void hideTabStripFor(CloudFragment fragment) {
        if (fragment != null && fragment.mHeader != null && !fragment.isSearchVisible()) {
            fragment.mHeader.setVisibility(View.GONE);
        }
    }

    public static void showTabStripFor(CloudFragment fragment) {
        if (fragment != null && fragment.mHeader != null) {
            fragment.mHeader.setVisibility(View.VISIBLE);
        }
    }

    public void hideKeyboard() {
        if (mSearchEdit == null || getActivity() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
        }
    }

    private void selectTabView(int tab) {
        for (int i = 0; i < mTabViews.length; i++) {
            mTabViews[i].setTextColor(i == tab ? Color.rgb(0xE8, 0x55, 0x4D) : Color.rgb(0x33, 0x33, 0x33));
        }
    }

    /**
     * Scroll listener of a tab's list: tells whether the list moves down (content goes up) or up,
     * for the tab it belongs to only (tabShow), so the tab strip can follow.
     */
    public abstract class PageScrollListener implements AbsListView.OnScrollListener {
        public final int tabShow;
        private int mLastFirst = -1;
        private int mLastTop;

        public PageScrollListener(int tabShow) {
            this.tabShow = tabShow;
        }

        public abstract void onScrollDown();

        public abstract void onScrollUp();

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mPager == null || mPager.getCurrentItem() != tabShow || view == null || view.getChildCount() == 0) {
                return;
            }
            int top = view.getChildAt(0).getTop();
            if (mLastFirst >= 0) {
                if (firstVisibleItem > mLastFirst || (firstVisibleItem == mLastFirst && top < mLastTop - 8)) {
                    onScrollDown();
                } else if (firstVisibleItem < mLastFirst || (firstVisibleItem == mLastFirst && top > mLastTop + 8)) {
                    onScrollUp();
                }
            }
            mLastFirst = firstVisibleItem;
            mLastTop = top;
        }
    }

    // ---- search, filter, edit ----

    private void openSearch() {
        mSearchBar.setVisibility(View.VISIBLE);
        showTabStripFor(this);
        mSearchEdit.requestFocus();
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(mSearchEdit, 0);
            }
        }
    }

    private void closeSearch() {
        hideKeyboard();
        mSearchEdit.setText("");
        mSearchBar.setVisibility(View.GONE);
        for (int tab = 0; tab < 4; tab++) {
            reloadTab(tab);
        }
    }

    private void search(String keyword) {
        hideKeyboard();
        if (TextUtils.isEmpty(keyword)) {
            closeSearch();
            return;
        }
        mPresenter.search(keyword);
    }

    private void showFilterDialog() {
        if (getActivity() == null) {
            return;
        }
        final int tab = currentTab();
        String[] options;
        int checked;
        switch (tab) {
            case TAB_BOOK:
                options = BOOK_FILTERS;
                checked = sortMode;
                break;
            case TAB_ALBUM:
                options = BOOK_FILTERS;
                checked = albumFilter;
                break;
            case TAB_RESERVE:
                options = RESERVE_FILTERS;
                checked = reserveFilter;
                break;
            default:
                APP.showToast("笔记本没有筛选");
                return;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle("筛选")
                .setSingleChoiceItems(options, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (tab == TAB_BOOK) {
                            sortMode = which;
                        } else if (tab == TAB_ALBUM) {
                            albumFilter = which;
                        } else {
                            reserveFilter = which;
                        }
                        reloadTab(tab);
                    }
                })
                .show();
    }

    private int filterOf(int tab) {
        switch (tab) {
            case TAB_BOOK:
                return sortMode;
            case TAB_ALBUM:
                return albumFilter;
            case TAB_RESERVE:
                return reserveFilter;
            default:
                return notebookFilter;
        }
    }

    private void reloadTab(int tab) {
        if (isSearchVisible() && !TextUtils.isEmpty(mSearchEdit.getText())) {
            mPresenter.search(mSearchEdit.getText().toString().trim());
        } else {
            mPresenter.loadTab(tab, filterOf(tab));
        }
    }

    private CloudBookAdapter editableAdapter(int tab) {
        switch (tab) {
            case TAB_BOOK:
                return mBookAdapter;
            case TAB_ALBUM:
                return mAlbumAdapter;
            case TAB_NOTEBOOK:
                return mNotebookAdapter;
            default:
                return null;
        }
    }

    public void setEditMode(boolean edit) {
        mEditMode = edit;
        CloudBookAdapter[] adapters = {mBookAdapter, mAlbumAdapter, mNotebookAdapter};
        for (CloudBookAdapter adapter : adapters) {
            adapter.clearSelection();
            boolean on = edit && adapter == editableAdapter(currentTab());
            adapter.selectable = on;
            adapter.longPressDisabled = on;
            adapter.notifyDataSetChanged();
        }
        mEditBar.setVisibility(edit ? View.VISIBLE : View.GONE);
        mAddShelfView.setVisibility(currentTab() == TAB_NOTEBOOK ? View.GONE : View.VISIBLE);
        updateEditBar(0, 0);
    }

    private void updateEditBar(int selected, int inShelf) {
        CloudBookAdapter adapter = editableAdapter(currentTab());
        boolean all = adapter != null && selected > 0 && selected == adapter.getCount();
        mSelectAllView.setText(all ? "取消全选" : "全选");
        int addable = selected - inShelf;
        mAddShelfView.setText(addable > 0 ? "加入书架(" + addable + ")" : "加入书架");
        mAddShelfView.setEnabled(addable > 0);
        mDeleteView.setText(selected > 0 ? "删除(" + selected + ")" : "删除");
        mDeleteView.setEnabled(selected > 0);
    }

    // ---- loading states and results ----

    private static String emptyText(int tab) {
        switch (tab) {
            case TAB_BOOK:
                return "云书架还没有书";
            case TAB_ALBUM:
                return "还没有听过的书";
            case TAB_RESERVE:
                return "还没有预订的书";
            default:
                return "还没有笔记";
        }
    }

    /** text null: the list is shown; retry: a tap on the text loads the tab again. */
    private void showState(int tab, String text, boolean retry) {
        if (tab < 0 || tab >= 4 || mStates[tab] == null) {
            return;
        }
        TextView state = mStates[tab];
        if (text == null) {
            state.setVisibility(View.GONE);
            mLists[tab].setVisibility(View.VISIBLE);
        } else {
            state.setText(text);
            state.setTag(retry ? Boolean.TRUE : Boolean.FALSE);
            state.setVisibility(View.VISIBLE);
            mLists[tab].setVisibility(View.GONE);
        }
    }

    public void showLoadingState(int tab) {
        showState(tab, "加载中…", false);
    }

    public void scrollPageToTop(int tab) {
        if (tab >= 0 && tab < 4 && mLists[tab] != null) {
            mLists[tab].setSelection(0);
        }
    }

    private void showResult(int tab, BaseAdapter adapter, boolean success) {
        if (!success) {
            showState(tab, "加载失败，点击重试", true);
        } else if (adapter.getCount() == 0) {
            showState(tab, isSearchVisible() ? "没有找到相关内容" : emptyText(tab), false);
        } else {
            showState(tab, null, false);
        }
    }

    /**
     * Books of the book tab: either a cursor over the cloud book table (then list holds the ids
     * of the books, unused here) or the list of CloudBook itself.
     */
    public void onBooksLoaded(Cursor cursor, List list, boolean success, int requestId) {
        if (requestId != bookRequestId || mBookAdapter == null) {
            closeQuietly(cursor);
            return;
        }
        List<CloudBook> books = new ArrayList<>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        books.add(CloudBookDao.cursorToBook(cursor));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                LOG.e(e);
            } finally {
                closeQuietly(cursor);
            }
        } else if (list != null) {
            for (Object o : list) {
                if (o instanceof CloudBook) {
                    books.add((CloudBook) o);
                }
            }
        }
        mBookAdapter.setItems(books);
        mBookAdapter.recountSelection();
        showResult(TAB_BOOK, mBookAdapter, success);
    }

    public void onAlbumsLoaded(List<CloudAlbum> albums, boolean success, int requestId) {
        if (requestId != albumRequestId || mAlbumAdapter == null) {
            return;
        }
        mAlbumAdapter.setItems(albums == null ? new ArrayList<CloudAlbum>() : new ArrayList<>(albums));
        mAlbumAdapter.recountSelection();
        showResult(TAB_ALBUM, mAlbumAdapter, success);
    }

    public void onNotebookLoaded(List<CloudNotebookBean> notebooks, boolean success, boolean hasMoreData, int requestId) {
        if (requestId != notebookRequestId || mNotebookAdapter == null) {
            return;
        }
        mNotebookAdapter.setItems(notebooks == null ? new ArrayList<CloudNotebookBean>() : new ArrayList<>(notebooks));
        mNotebookAdapter.recountSelection();
        showResult(TAB_NOTEBOOK, mNotebookAdapter, success);
    }

    /** Reserved books of the current filter, straight from the loader (no request id). */
    public void onReserveLoaded(CloudReserveBean bean, boolean success) {
        if (mReserveAdapter == null) {
            return;
        }
        mReserveAdapter.setBean(bean);
        showResult(TAB_RESERVE, mReserveAdapter, success && bean != null);
    }

    /** Reserved books filtered by the search keyword or the filter. */
    public void onReserveListLoaded(CloudReserveBean bean, boolean success, int requestId) {
        if (requestId != reserveRequestId) {
            return;
        }
        onReserveLoaded(bean, success);
    }

    private static void closeQuietly(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
    }

    private void openReserve(CloudReserveBean.BookItem item) {
        if (item == null || getActivity() == null) {
            return;
        }
        hideKeyboard();
        String url = !TextUtils.isEmpty(item.bookUrl) ? item.bookUrl : item.buyUrl;
        if (TextUtils.isEmpty(url)) {
            return;
        }
        pendingBook = item;
        PluginRely.startActivityOrFragment(getActivity(), PluginRely.appendURLParam(url), null);
    }

    /** Rows of the reserve tab: the tip of the list first (if any), then the books. */
    public class ReserveAdapter extends BaseAdapter {
        private String mTip;
        private List<CloudReserveBean.BookItem> mBooks = new ArrayList<>();

        public void setBean(CloudReserveBean bean) {
            mTip = bean == null ? null : bean.mTipMessage;
            mBooks = bean == null || bean.mBookList == null
                    ? new ArrayList<CloudReserveBean.BookItem>()
                    : new ArrayList<>(bean.mBookList);
            notifyDataSetChanged();
        }

        private boolean hasTip() {
            return !TextUtils.isEmpty(mTip) && !mBooks.isEmpty();
        }

        @Override
        public int getCount() {
            return mBooks.size() + (hasTip() ? 1 : 0);
        }

        @Override
        public CloudReserveBean.BookItem getItem(int position) {
            int index = position - (hasTip() ? 1 : 0);
            return index >= 0 && index < mBooks.size() ? mBooks.get(index) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            LinearLayout row;
            if (convertView instanceof LinearLayout) {
                row = (LinearLayout) convertView;
            } else {
                int padding = Util.dipToPixel2(context, 16);
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(padding, padding * 3 / 4, padding, padding * 3 / 4);
                TextView name = new TextView(context);
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                name.setTextColor(Color.rgb(0x22, 0x22, 0x22));
                name.setSingleLine();
                row.addView(name);
                TextView info = new TextView(context);
                info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                info.setTextColor(Color.rgb(0x99, 0x99, 0x99));
                row.addView(info);
            }
            TextView name = (TextView) row.getChildAt(0);
            TextView info = (TextView) row.getChildAt(1);
            CloudReserveBean.BookItem item = getItem(position);
            if (item == null) {
                name.setText(mTip);
                info.setVisibility(View.GONE);
                return row;
            }
            name.setText(item.name);
            StringBuilder text = new StringBuilder();
            if (!TextUtils.isEmpty(item.author)) {
                text.append(item.author);
            }
            if (!TextUtils.isEmpty(item.createTime)) {
                text.append(text.length() > 0 ? "  " : "").append(item.createTime);
            }
            if (!TextUtils.isEmpty(item.bottom)) {
                text.append(text.length() > 0 ? "  " : "").append(item.bottom);
            }
            if (item.isShelf) {
                text.append(text.length() > 0 ? "  " : "").append("已在书架");
            }
            info.setText(text);
            info.setVisibility(View.VISIBLE);
            return row;
        }
    }
}
