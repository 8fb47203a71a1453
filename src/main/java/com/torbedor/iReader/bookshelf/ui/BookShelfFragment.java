package com.torbedor.iReader.bookshelf.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.view.widget.dialog.helper.BookshelfMoreHelper;
import com.torbedor.iReader.bookshelf.rec.adapter.ShelfRecBookPagerAdapter;
import com.torbedor.iReader.bookshelf.rec.bean.ShelfRecBookData;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import action.BookDigestManager;
import action.TimerControl;
import app.bookshelf.links.BookShelfDeleteTask;
import app.bookshelf.links.BookshelfSyncManager;
import app.bookshelf.links.ShortcutHelper;
import app.bookshelf.search.BookShelfManager;
import app.plugin.PageRouter;
import app.maintab.recommend.BookShelfRecPresenter;
import app.reader.model.BookHolder;
import zalverel.bookshelf.ShelfAdapter;
import zalverel.bookshelf.ShelfClickListener;
import zalverel.callback.CacheThread;
import zalverel.cloudnav.BookBrowserLauncher;
import zalverel.bookshelf.ShelfManager;
import zalverel.popup.Popup;
import zalverel.dialog.PopupManager;
import zalverel.listener.ShelfEventListener;
import zalverel.listener.ShelfNotifyListener;

/**
 * The bookshelf tab: the grid of the shelf's books and folders, read from the book table each
 * time the shelf is shown, under the head (sign-in and digest) that a pull on the shelf reveals,
 * and the book recommendations. A tap opens a book, or a folder over the shelf (back closes it),
 * whose books a tap opens; a long press puts the shelf into edit mode
 * (books picked, dragged into folders), whose bar at the bottom removes the picked books; back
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
    private ViewShelfHeadParent mHeadParent;
    private ViewGridBookShelf mGridView;
    private ShelfAdapter mShelfAdapter;
    private TextView mEmptyView;
    private BottomRelativeLayout mEditBar;
    private BookshelfMoreHelper mMoreHelper;
    private FolderViewPager mFolderPager;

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
        // once: the full pinyin of books and folders stored without it, for the shelf's search
        int pinyinFlags = SPHelperTemp.getInstance().getInt(BookSHUtil.KEY_PINYIN_UPDATE_FLAGS, 0);
        if ((pinyinFlags & 0x10) == 0) {
            BookShelfManager.getInstance().updateBookPinyin(true);
        }
        if ((pinyinFlags & 0x01) == 0) {
            BookShelfManager.getInstance().updateFolderPinyin();
        }
        FrameLayout root = new FrameLayout(getActivity());

        // The head parent sits SCROLL_RANGE above the top (initScrollParams): the grid's top
        // padding shows under the title area and a pull on the shelf brings the head down.
        mHeadParent = new ViewShelfHeadParent(getActivity());
        root.addView(mHeadParent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mHeadParent.initScrollParams(getActivity());
        ViewHeadLayout head = new ViewHeadLayout(getActivity());
        mHeadParent.addView(head, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                BookSHUtil.getShelfHeaderHeight()));
        mHeadParent.setViewHeadLayout(head);
        // The head shows BookDigestManager's sign-in and reading time, which tells it of new data
        // through its view listener (TimerControl's state flags: 4 the sign-in, 2 the reading time).
        BookDigestManager.getInstance().setViewListener(new TimerControl() {
            @Override
            public void setState(int state) {
                if (head.digestLayoutNew != null) {
                    head.digestLayoutNew.updateByFlags(state);
                } else if (head.digestLayout != null) {
                    head.digestLayout.applyStateFlags(state);
                }
            }

            @Override
            public boolean isRunning() {
                return false;
            }

            @Override
            public void start() {
            }

            @Override
            public void stop() {
            }
        });
        BookDigestManager.getInstance().init(getActivity().getApplicationContext());
        PullShelfRefreshView pull = new PullShelfRefreshView(getActivity());
        mHeadParent.addView(pull, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewShelfHeadParent.HEAD_HEIGHT));
        mHeadParent.setViewShelfPullToSearch(pull);

        mGridView = new ViewGridBookShelf(getActivity());
        mGridView.setBookShelfFragment(this);
        mGridView.setHeadParent(mHeadParent);
        mGridView.setNumColumns(3);
        mShelfAdapter = new ShelfAdapter(getActivity());
        mGridView.setAdapter(mShelfAdapter);
        mGridView.setOnBookItemClickListener(new ShelfClickListener() {
            @Override
            public void onItemClick(View v, int type, int position) {
                onBookClick(position);
            }
        });
        mHeadParent.addView(mGridView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mHeadParent.setmGridBookShelf(mGridView);
        // a book dropped in a new place or a folder: the shelf reads its books again
        mGridView.setiNotifyListener(new ShelfNotifyListener() {
            @Override
            public void onNotify() {
                loadShelf();
            }
        });

        mRecPager = new ViewPager(getActivity());
        mRecAdapter = new ShelfRecBookPagerAdapter(getActivity(), mPresenter);
        mRecPager.setAdapter(mRecAdapter);
        mRecPager.setVisibility(View.GONE);
        root.addView(mRecPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                BookSHUtil.getShelfHeaderHeight()));

        mEmptyView = new TextView(getActivity());
        mEmptyView.setGravity(Gravity.CENTER);
        mEmptyView.setText(R.string.bookshelf_empty);
        root.addView(mEmptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The title bar, in the bookshelf_titlebar_height the shelf's views leave free at their top:
        // the shelf's name and its entries: the local books (the shelf's tip key "local_book"
        // points at it), and "more", which opens the more sheet.
        View titleBar = inflater.inflate(R.layout.bookshelf_titlebar, root, false);
        titleBar.findViewById(R.id.bookshelf_title_local).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLocalBooks();
            }
        });
        // the read history (the shelf's tip key "read_history" points at it)
        titleBar.findViewById(R.id.bookshelf_title_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageRouter.openUrl(getActivity(), PageRouter.buildPageUrl("ReadHistoryFragment"), null);
            }
        });
        titleBar.findViewById(R.id.bookshelf_title_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMoreHelper == null) {
                    mMoreHelper = new BookshelfMoreHelper(getActivity(), new zalverel.cache.CacheThread() {
                        @Override
                        public void onClick(View view) {
                            onMoreClick(view);
                        }
                    });
                }
                mMoreHelper.show();
            }
        });
        root.addView(titleBar);

        // a folder tapped on the shelf opens over it: a page of books for each of the shelf's folders
        mFolderPager = new FolderViewPager(getActivity());
        mFolderPager.setBookShelfFragment(this);
        mFolderPager.setVisibility(View.GONE);
        root.addView(mFolderPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mEditBar = new BottomRelativeLayout(getActivity());
        mEditBar.setVisibility(View.GONE);
        mEditBar.setIBottomClickListener(new CacheThread() {
            @Override
            public void onClick(View view) {
                onEditBarClick(view);
            }
        });
        root.addView(mEditBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.bookshelf_editbar_height), Gravity.BOTTOM));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        isFirstShow = false;
        loadShelf();
    }

    /**
     * Reads the shelf again from the book table (books added, removed or read elsewhere).
     */
    private void loadShelf() {
        BookshelfSyncManager.getInstance().markDirty();
        BookshelfSyncManager.getInstance().refreshIfNeeded();
        if (mShelfAdapter != null) {
            mShelfAdapter.notifyDataSetChanged();
        }
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (mEmptyView == null) {
            return;
        }
        boolean empty = BookshelfSyncManager.getInstance().getBookshelfSize() == 0;
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * A book opens in the reader; in edit mode the tap picks the book or lets it go.
     */
    private void onBookClick(int position) {
        BookshelfSyncManager.ShelfEntry entry = BookshelfSyncManager.getInstance().getShelfItem(position);
        BookHolder book = entry == null ? null : entry.book;
        if (book == null) {
            if (mShelfMode == ShelfMode.Normal && BookshelfSyncManager.isFolder(entry)) {
                openFolder(entry.item.name);
            }
            return;
        }
        if (mShelfMode != ShelfMode.Normal) {
            if (!ShelfManager.getInstance().addBook(book)) {
                ShelfManager.getInstance().removeBook(book);
            }
            mShelfAdapter.notifyDataSetChanged();
            mEditBar.setSelectedNum(ShelfManager.getInstance().getBookCount());
            return;
        }
        BookBrowserLauncher.openBook(DBAdapter.getInstance().queryBook(book.uniqueId), false);
    }

    /**
     * Opens the folder over the shelf, at its page among the shelf's folders; back closes it.
     */
    private void openFolder(String name) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < BookshelfSyncManager.getInstance().getBookshelfSize(); i++) {
            BookshelfSyncManager.ShelfEntry entry = BookshelfSyncManager.getInstance().getShelfItem(i);
            if (BookshelfSyncManager.isFolder(entry)) {
                names.add(entry.item.name);
            }
        }
        mFolderPager.setAdapter(new FolderPagerAdapter(getActivity(), names));
        mFolderPager.setCurrentItem(names.indexOf(name), false);
        mFolderPager.setVisibility(View.VISIBLE);
    }

    /**
     * The edit bar: tag 1 removes the picked books from the shelf, tag 17 picks all its books.
     */
    private void onEditBarClick(View view) {
        if (Integer.valueOf(1).equals(view.getTag()) && ShelfManager.getInstance().getBookCount() > 0) {
            new BookShelfDeleteTask(getHandler(), false).startDeleting();
        } else if (Integer.valueOf(17).equals(view.getTag())) {
            for (int i = 0; i < BookshelfSyncManager.getInstance().getBookshelfSize(); i++) {
                mShelfAdapter.setSelected(i, true);
            }
            mEditBar.setSelectedNum(ShelfManager.getInstance().getBookCount());
        }
    }

    /**
     * The local books page, where the picked files are added to the shelf.
     */
    private void openLocalBooks() {
        PageRouter.dispatchUrl(true, getActivity(), PageRouter.buildPageUrl(LocalBookFragment.class.getSimpleName()),
                null, -1, false);
    }

    /**
     * The more sheet's entries, by tag: 6 adds local books, 4 shares the picked book, 12 sorts the
     * shelf, 11 puts the app on the home screen.
     */
    private void onMoreClick(View view) {
        Object tag = view.getTag();
        if (Integer.valueOf(6).equals(tag)) {
            openLocalBooks();
        } else if (Integer.valueOf(4).equals(tag)) {
            List<BookHolder> books = ShelfManager.getInstance().getShareableBooks();
            if (!books.isEmpty()) {
                Share.getInstance().shareBook(getActivity(), String.valueOf(books.get(0).bookId), "", null);
            }
        } else if (Integer.valueOf(12).equals(tag)) {
            final int[] sorts = {R.string.bookshelf_sort_by_name, R.string.bookshelf_sort_by_folder,
                    R.string.bookshelf_sort_by_time, R.string.bookshelf_sort_by_local};
            final String[] names = new String[sorts.length];
            for (int i = 0; i < sorts.length; i++) {
                names[i] = getString(sorts[i]);
            }
            // the sort modes are 1 to 4 in this order (BookSHUtil)
            new AlertDialog.Builder(getActivity()).setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ConfigMgr.getInstance().getReadConfig().changeBookShelfSortMode(which + 1);
                    mMoreHelper.setCurSort(names[which]);
                    loadShelf();
                }
            }).show();
        } else if (Integer.valueOf(11).equals(tag)) {
            ShortcutHelper.getInstance().createShortcut(getActivity());
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 202) {
            // the delete task is done; a folder it emptied goes too
            DBAdapter.getInstance().clearInvalidClass(DBAdapter.getInstance().queryAllClassfy());
            setShelfMode(ShelfMode.Normal, null, null);
            loadShelf();
            return true;
        }
        return super.handleMessage(msg);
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
    public void setShelfMode(ShelfMode mode, BookImageView view, BookHolder book) {
        // a long press on a book of the shelf in edit mode shows the details of the picked books
        boolean details = mShelfMode != ShelfMode.Normal && mode == ShelfMode.Edit_Normal && view != null;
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
        if (mode == ShelfMode.Normal) {
            ShelfManager.getInstance().clearBooks();
        }
        if (mEditBar != null) {
            mEditBar.setVisibility(mode == ShelfMode.Normal ? View.GONE : View.VISIBLE);
            mEditBar.setSelectedNum(ShelfManager.getInstance().getBookCount());
        }
        if (mShelfAdapter != null) {
            mShelfAdapter.notifyDataSetChanged();
        }
        if (details) {
            zalverel.bookdetail.BookGalleryView gallery = new zalverel.bookdetail.BookGalleryView(getActivity());
            final com.torbedor.iReader.ui.view.widget.dialog.ZYDialog dialog = com.torbedor.iReader.ui.view.widget.dialog.ZYDialog
                    .newDialog(getActivity()).setGravity(Gravity.BOTTOM).setContent(gallery.getGalleryLayout())
                    .setContentHeight(getResources().getDisplayMetrics().heightPixels / 2).create();
            gallery.setDismissListener(new com.torbedor.iReader.bookshelf.ui.bookDetail.BookDetailPagerAdapter.DismissListener() {
                @Override
                public void onDismiss() {
                    dialog.dismiss();
                }
            });
            dialog.show();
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
        if (mFolderPager != null && mFolderPager.getVisibility() == View.VISIBLE) {
            mFolderPager.setVisibility(View.GONE);
            return true;
        }
        if (mShelfMode != ShelfMode.Normal) {
            setShelfMode(ShelfMode.Normal, null, null);
            return true;
        }
        return super.onBackPress();
    }
}
