package com.torbedor.iReader.bookshelf.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.bookshelf.rec.adapter.ShelfRecBookPagerAdapter;
import com.torbedor.iReader.bookshelf.rec.bean.ShelfRecBookData;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.maintab.recommend.BookShelfRecPresenter;
import app.reader.model.BookHolder;
import zalverel.bookshelf.ShelfAdapter;
import zalverel.bookshelf.ShelfManager;
import zalverel.popup.Popup;
import zalverel.dialog.PopupManager;
import zalverel.listener.ShelfEventListener;

/**
 * The bookshelf tab: the book recommendations above, the grid of the shelf's books and folders
 * below. A long press puts the shelf into edit mode (books picked, dragged into folders); back
 * leaves it.
 */
public class BookShelfFragment extends BaseFragment<BookShelfRecPresenter> {

    public enum ShelfMode {
        Normal,
        Edit_Normal,
        Eidt_Drag
    }

    /**
     * The shelf has not been shown since the program started (the first show plays the intro).
     */
    public static boolean isFirstShow = true;
    /**
     * Books changed elsewhere; the grid loads again when the shelf is shown.
     */
    public static boolean needRefresh = false;

    private static final CopyOnWriteArrayList<PluginRely.IPluginShelfLongClickListener> sLongClickListeners =
            new CopyOnWriteArrayList<>();

    private ShelfMode mShelfMode = ShelfMode.Normal;
    private ShelfEventListener mShelfEventListener;
    private ViewPager mRecPager;
    private ShelfRecBookPagerAdapter mRecAdapter;
    private ViewGridBookShelf mGridView;
    private ShelfAdapter mShelfAdapter;
    private TextView mEmptyView;

    public BookShelfFragment() {
        setPresenter(new BookShelfRecPresenter(this));
    }

    /**
     * A plugin that wants to hear of long presses on the shelf's books.
     */
    public static void addPluginLongClickListener(PluginRely.IPluginShelfLongClickListener listener) {
        if (listener != null) {
            sLongClickListeners.addIfAbsent(listener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);

        mRecPager = new ViewPager(getActivity());
        mRecPager.setId(R.id.bookshelf_head_content);
        mRecAdapter = new ShelfRecBookPagerAdapter(getActivity(), mPresenter);
        mRecPager.setAdapter(mRecAdapter);
        mRecPager.setVisibility(View.GONE);
        root.addView(mRecPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                BookSHUtil.getShelfHeaderHeight()));

        mGridView = new ViewGridBookShelf(getActivity());
        mGridView.setBookShelfFragment(this);
        mShelfAdapter = new ShelfAdapter(getActivity());
        mGridView.setAdapter(mShelfAdapter);
        root.addView(mGridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        mEmptyView = new TextView(getActivity());
        mEmptyView.setGravity(Gravity.CENTER);
        mEmptyView.setText("书架还没有书");
        root.addView(mEmptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        updateEmptyView();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        isFirstShow = false;
        if (needRefresh && mShelfAdapter != null) {
            needRefresh = false;
            mShelfAdapter.notifyDataSetChanged();
        }
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (mEmptyView == null) {
            return;
        }
        boolean empty = mShelfAdapter == null || mShelfAdapter.getCount() == 0;
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        mGridView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the recommendation cards over the shelf.
     */
    public void setRecBookData(List<ShelfRecBookData> books) {
        if (mRecAdapter == null) {
            return;
        }
        mRecAdapter.setRecBooks(books);
        mRecPager.setVisibility(books == null || books.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * How far (pixels) the shelf is scrolled down.
     */
    public int getScrollOffset() {
        if (mGridView == null || mGridView.getChildCount() == 0) {
            return 0;
        }
        View first = mGridView.getChildAt(0);
        int columns = Math.max(1, mGridView.getNumColumns());
        return mGridView.getFirstVisiblePosition() / columns * first.getHeight() - first.getTop();
    }

    public ShelfMode getShelfMode() {
        return mShelfMode;
    }

    /**
     * Puts the shelf in mode, from the book cell view (book: its book, when it is not the cell's
     * first); the plugins hear of the long press.
     */
    public void onItemClick2(ShelfMode mode, BookImageView view, BookHolder book) {
        mShelfMode = mode;
        ShelfManager.getInstance().setShelfMode(mode);
        BookHolder picked = book != null ? book : view == null ? null : view.getBookHolder(0);
        if (mode != ShelfMode.Normal && picked != null && !ShelfManager.getInstance().containsBook(picked.uniqueId)) {
            ShelfManager.getInstance().addBook(picked);
        }
        int count = mode == ShelfMode.Normal ? 0 : 1;
        for (PluginRely.IPluginShelfLongClickListener listener : sLongClickListeners) {
            listener.onLongClickStart(count);
            listener.onLongClick(count);
        }
        if (mShelfEventListener != null) {
            mShelfEventListener.onStateChanged(mode.ordinal());
        }
        if (mShelfAdapter != null) {
            mShelfAdapter.notifyDataSetChanged();
        }
    }

    public void setShelfEventListener(ShelfEventListener listener) {
        mShelfEventListener = listener;
    }

    /**
     * The panel of the edit mode (delete, move to folder) is shown.
     */
    public boolean isActionPanelShown() {
        return mShelfMode != ShelfMode.Normal;
    }

    /**
     * A popup (gift, guide) is shown over the shelf.
     */
    public boolean isPopupImageShown() {
        Popup popup = PopupManager.getInstance().currentPopup;
        return popup != null && popup.isShowing();
    }

    public void dismissVisiblePopups() {
        Popup popup = PopupManager.getInstance().currentPopup;
        if (popup != null && popup.isShowing()) {
            PopupManager.getInstance().dismissPopup(popup);
        }
    }

    public boolean isEmptyShelfShown() {
        return mEmptyView != null && mEmptyView.getVisibility() == View.VISIBLE;
    }

    /**
     * The shelf may scroll by itself while a book is dragged to its edge.
     */
    public boolean allowAutoScroll() {
        return !isPopupImageShown();
    }

    @Override
    public boolean onBackPress() {
        if (mShelfMode != ShelfMode.Normal) {
            onItemClick2(ShelfMode.Normal, null, null);
            return true;
        }
        return super.onBackPress();
    }
}
