package com.torbedor.iReader.bookshelf.ui.bookDetail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import android.support.v4.view.PagerAdapter;

import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

import app.reader.model.BookHolder;

/**
 * The covers of the shelf's books in the book detail gallery, endlessly around (page position
 * modulo the number of books); a tap on a cover closes the gallery.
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
        FrameLayout page = new FrameLayout(mContext);
        BookCoverView cover = new BookCoverView(mContext);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Util.dipToPixel(mContext, 180),
                Util.dipToPixel(mContext, 240));
        params.gravity = Gravity.CENTER;
        page.addView(cover, params);
        if (!TextUtils.isEmpty(book.coverPath) && FILE.isExist(book.coverPath)) {
            Bitmap bitmap = BitmapFactory.decodeFile(book.coverPath);
            if (bitmap != null) {
                cover.setImageBitmap(bitmap, false);
            }
        } else {
            cover.setCoverDefault();
        }
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
