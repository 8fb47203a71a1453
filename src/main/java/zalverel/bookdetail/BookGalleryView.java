/*
 * Builds a swipeable gallery of the shelf's books for a detail popup. It copies the shelf list,
 * fills in missing shelf orders per class, sorts the list, and shows it in a ViewPager that starts
 * near the middle of a very large position range; positions are taken modulo the list size, so
 * swiping wraps around both ways. Each page selection loads the matching BookItem from the
 * database into currentBook and updates bookPath and the location button state. The shared click
 * listener acts on currentBook for the change-cover and location buttons, then notifies
 * dismissListener, which callers set through setDismissListener.
 */
package zalverel.bookdetail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.ActivityUpdateCover;
import com.torbedor.iReader.bookshelf.ui.bookDetail.BookDetailPagerAdapter;
import com.torbedor.iReader.bookshelf.ui.bookDetail.PagerTextView;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;

import analytics.EventReporter;
import zalverel.bookshelf.ShelfManager;
import zalverel.cartoon.CartoonBookHelper;
import app.reader.model.BookHolder;
import zalverel.permission.PermissionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

public class BookGalleryView {

    /**
     * Placeholder for the current-page text; initView overwrites it with the real 1-based position
     * before the pager text is first set.
     */
    public static final String DEFAULT_VALUE = "1";
    public Context context;
    public ZYViewPager viewPager;
    public TextView locationText;
    public ImageView locationIcon;
    public View changeCoverView;
    public View locationView;
    /**
     * Parent directory of currentBook's file, set by loadBookAt. It is cleared after the location
     * screen opens, so a repeated location click does nothing until another page is loaded.
     */
    public String bookPath;
    public BookItem currentBook;
    public BookDetailPagerAdapter.DismissListener dismissListener;
    public ViewGroup galleryLayout;
    public ArrayList<BookHolder> books;
    /**
     * Lets the check_more_detail event be sent at most once per instance.
     */
    public boolean moreDetailShown;
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (PluginRely.inQuickClick()) {
                return;
            }

            if (context == null)
                return;
            // currentBook stays null if the last load found no database row, so this retries with
            // the page now shown, using the same position-modulo-size mapping.
            if (currentBook == null) {
                loadBookAt(viewPager.getCurrentItem() % books.size());
            }
            // Without a book the listener returns here, without calling dismissListener.
            if (currentBook == null)
                return;
            if (v == changeCoverView) {
                EventReporter.reportBookEvent("change_cover",
                        currentBook.mBookID + "",
                        currentBook.mName, "window",
                        "\u8be6\u60c5\u5f39\u7a97",
                        "edit");
                // The cover editor receives the book's file path under the BookPath extra and
                // opens with a bottom slide animation.
                Intent intent = new Intent(context, ActivityUpdateCover.class);
                intent.putExtra("BookPath", currentBook.mFile);
                context.startActivity(intent);
                Util.overridePendingTransition(APP.getCurrActivity(), R.anim.pop_in_bottom, R.anim.slide_out_bottom);
            } else if (v == locationView) {
                // Needs a directory from loadBookAt and an Activity context, because the context
                // is cast to ActivityBookShelf to open the fragment.
                if (!TextUtils.isEmpty(bookPath) && context instanceof Activity) {
                    if (PermissionUtils.requestStoragePermission((Activity) context)) {
                        EventReporter.reportBookEvent("check_place",
                                currentBook.mBookID + "",
                                currentBook.mName, "window",
                                "\u8be6\u60c5\u5f39\u7a97",
                                "edit");
                        // LocalBookFragment gets tab 1, the directory to show and the book's file
                        // name taken from mFile.
                        Bundle bundle = new Bundle();
                        bundle.putInt("tab", 1);
                        bundle.putString("Path", bookPath);
                        bundle.putString("BookName", FILE.getName(currentBook.mFile));
                        ((ActivityBookShelf) context).getCoverFragmentManager().startFragment(new LocalBookFragment(), bundle);
                        bookPath = null;
                    }
                }

            }
            // Reached after either button, including when requestStoragePermission returned false,
            // so every click that passes the checks above ends in a dismiss.
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }

        }
    };

    public BookGalleryView(final Context context) {
        this.context = context;
        initView(context);
    }

    private void initView(Context context) {
        final String[] pagerTexts = new String[2];
        pagerTexts[0] = DEFAULT_VALUE;
        // Sorting is done on a new ArrayList, so the order of the list from copyToLinkedList is
        // unchanged. The BookHolder objects are shared, though, and shelfOrder is written into
        // them below.
        LinkedList<BookHolder> originBooks = ShelfManager.getInstance().copyToLinkedList();
        books = new ArrayList<>();
        books.addAll(originBooks);
        // 书架顺序未设置的书按分类查询一次并缓存
        ArrayMap<Object, Long> localArrayMap = new ArrayMap<>();
        for (BookHolder itemBook : books) {
            // A shelfOrder of -1 or 100000000 is replaced by the order queried for the book's
            // bookClass. The map caches each class's result, so five such books in two classes
            // cost two queries.
            if (itemBook != null && (itemBook.shelfOrder == -1L || itemBook.shelfOrder == 100000000L)) {
                if (localArrayMap.containsKey(itemBook.bookClass)) {
                    itemBook.shelfOrder = localArrayMap.get(itemBook.bookClass);
                } else {
                    itemBook.shelfOrder = DBAdapter.getInstance().queryShelfOrderByClass(itemBook.bookClass);
                    localArrayMap.put(itemBook.bookClass, itemBook.shelfOrder);
                }
            }
        }
        // Page order follows shelfOrder, then folderOrder.
        Collections.sort(books, new BookOrderComparator());
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.book_detail_gallary_view, null);
        viewPager = (ZYViewPager) layout.findViewById(R.id.book_detail_view_pager);
        final PagerTextView pagerTextView = (PagerTextView) layout.findViewById(R.id.pagerTextView);
        changeCoverView = layout.findViewById(R.id.change_cover);
        locationView = layout.findViewById(R.id.location_sdcard);
        locationIcon = (ImageView) layout.findViewById(R.id.location_sdcard_icon);
        locationText = (TextView) layout.findViewById(R.id.location_sdcard_text);

        viewPager.setBackgroundColor(APP.getResources().getColor(R.color.color_fffcfcfc));
        pagerTextView.setBackgroundColor(APP.getResources().getColor(R.color.color_fffcfcfc));
        galleryLayout = layout;
        // Index of the last book read; it sets the starting page and tells the starting page apart
        // from later selections.
        final int currentIndex = findCurrentIndex(books);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Maps the virtual position to a list index, e.g. position 1073741822 with 5 books
                // gives index 2.
                int index = position % books.size();
                // The counter is 1-based, so index 2 shows 3 over the total held in pagerTexts[1].
                pagerTexts[0] = (index + 1) + "";
                pagerTextView.setPagerText(pagerTexts);
                pagerTextView.postInvalidate();
                if (position != currentIndex && !moreDetailShown) {
                    BEvent.event("check_more_detail");
                    moreDetailShown = true;
                }
                loadBookAt(index);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The adapter's dismiss callback goes through pagerDismissListener to the outer
        // dismissListener.
        BookDetailPagerAdapter adapter = new BookDetailPagerAdapter(context, books);
        adapter.setDismissListener(pagerDismissListener);
        viewPager.setAdapter(adapter);
        changeCoverView.setOnClickListener(clickListener);
        locationView.setOnClickListener(clickListener);
        pagerTexts[0] = (currentIndex + 1) + "";
        pagerTexts[1] = books.size() + "";
        pagerTextView.setPagerText(pagerTexts);
        // 从中间位置开始,以便可以向两侧循环滑动
        if (books.size() > 0) {
            // Chooses the largest position not above 1073741823 that maps back to currentIndex.
            // With 5 books and currentIndex 2: (1073741821 / 5) * 5 = 1073741820, plus 2 gives
            // 1073741822, and 1073741822 % 5 = 2.
            viewPager.setCurrentItem(currentIndex + (1073741823 - currentIndex) / books.size() * books.size());
        } else {
            viewPager.setCurrentItem(currentIndex);
        }
        // Loads the starting book directly, so currentBook, bookPath and the location button are
        // set without waiting for a page selection.
        loadBookAt(currentIndex);
    }

    /**
     * Returns the index whose uniqueId matches ShelfManager's last book id. With no last id (-1)
     * or no match it picks the last book; an empty list yields -1, which loadBookAt's range check
     * ignores.
     */
    private int findCurrentIndex(ArrayList<BookHolder> books) {
        long lastBookId = ShelfManager.getInstance().getLastBookId();
        if (books == null)
            return 0;
        if (lastBookId == -1)
            return books.size() - 1;
        for (int i = 0; i < books.size(); i++) {
            if (books.get(i).uniqueId == lastBookId) {
                return i;
            }
        }
        return books.size() - 1;
    }

    /**
     * Reads the full BookItem for list index pos and derives bookPath and the location button
     * state from it; an index out of range leaves all state unchanged.
     */
    private void loadBookAt(int pos) {
        if (books == null || pos < 0 || books.size() <= pos) {
            return;
        }
        BookHolder b = books.get(pos);
        if (b != null) {
            currentBook = DBAdapter.getInstance().queryBook(b.uniqueId);
            // A missing row leaves currentBook null and keeps the previous bookPath and button
            // state.
            if (currentBook == null) {
                return;
            }
            if (currentBook == null) {
                return;
            }
            // bookPath is assigned here even when the button ends up disabled. The button is
            // enabled only when the file has a parent directory, the download check returns false,
            // and mType is neither 26 nor 27.
            if (!TextUtils.isEmpty(bookPath = new File(currentBook.mFile).getParent()) &&
                    !CartoonBookHelper.isDownloadComplete(currentBook) &&
                    (currentBook == null || currentBook.mType != 26)
                    && currentBook.mType != 27) {
                locationView.setEnabled(true);
                locationIcon.setAlpha(1.0f);
                locationText.setAlpha(1.0f);
            } else {
                // The disabled state dims the icon and text to 35% opacity rather than hiding
                // them.
                locationView.setEnabled(false);
                locationIcon.setAlpha(0.35f);
                locationText.setAlpha(0.35f);
            }
        }
    }

    public void setDismissListener(BookDetailPagerAdapter.DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Forwards the adapter's dismissal to dismissListener, so setDismissListener must be called
     * before the adapter can fire it.
     */
    public BookDetailPagerAdapter.DismissListener pagerDismissListener = new BookDetailPagerAdapter.DismissListener() {
        @Override
        public void onDismiss() {
            dismissListener.onDismiss();
        }
    };

    /**
     * 获得图集的布局
     */
    public ViewGroup getGalleryLayout() {
        return galleryLayout == null ? null : galleryLayout;
    }
}
