package com.torbedor.iReader.bookshelf.ui.bookDetail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.view.PagerAdapter;

import java.util.ArrayList;

import app.reader.model.BookHolder;

/**
 * The details of the shelf's books in the book detail gallery, endlessly around (page position
 * modulo the number of books); a tap on a cover opens the cover choice and closes the gallery.
 */
public class BookDetailPagerAdapter extends PagerAdapter {

    public interface DismissListener {
        void onDismiss();
    }

    private final Context mContext;
    private final ArrayList<BookHolder> mBooks;
    private DismissListener mDismissListener;

    public BookDetailPagerAdapter(Context context, ArrayList<BookHolder> books) {
        mContext = context;
        mBooks = books == null ? new ArrayList<BookHolder>() : books;
    }

    public void setDismissListener(DismissListener listener) {
        mDismissListener = listener;
    }

    @Override
    public int getCount() {
        return mBooks.isEmpty() ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BookHolder book = mBooks.get(position % mBooks.size());
        BookDetailFrameLayout page = new BookDetailFrameLayout(mContext, book.uniqueId);
        page.mCoverView.setOnClickListener(page.coverClickListener);
        page.setClickListener(new BookDetailFrameLayout.ClickCallback() {
            @Override
            public void onClick() {
                if (mDismissListener != null) {
                    mDismissListener.onDismiss();
                }
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
