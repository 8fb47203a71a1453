package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.maintab.recommend.NotebookBrowserPresenter;
import zalverel.notebitmap.PageCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a handwritten notebook page after page in a list. The presenter opens the notebook and
 * loads its pages; a page is drawn once the note engine has rendered it.
 */
public class NotebookBrowserFragment extends BaseFragment<NotebookBrowserPresenter> {

    public ListView mListView;
    public final List<NotePage> mPages = new ArrayList<NotePage>();
    public final PageAdapter mAdapter = new PageAdapter();

    /** A reader fragment for the notebook file. */
    public static NotebookBrowserFragment newInstance(String filePath) {
        NotebookBrowserFragment fragment = new NotebookBrowserFragment();
        Bundle args = new Bundle();
        args.putString(ActivityBookBrowserNotebook.KEY_BOOK_PATH, filePath);
        fragment.setArguments(args);
        fragment.setPresenter(new NotebookBrowserPresenter(fragment));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListView = new ListView(getActivity());
        mListView.setDivider(null);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && mPresenter != null) {
                    mPresenter.updateCurrentPage();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        return mListView;
    }

    public void showPages(List<NotePage> pages) {
        mPages.clear();
        if (pages != null) {
            mPages.addAll(pages);
        }
        refreshPages();
    }

    public void refreshPages() {
        mAdapter.notifyDataSetChanged();
    }

    public void onOpenFailed() {
        finish();
    }

    /** Index of the page at the top of the list. */
    public int getCurrentIndex() {
        return mListView == null ? 0 : mListView.getFirstVisiblePosition();
    }

    public void setCurrentIndex(int index) {
        scrollToIndex(index);
    }

    public void scrollToIndex(int index) {
        if (mListView != null && index >= 0 && index < mPages.size()) {
            mListView.setSelection(index);
            if (mPresenter != null) {
                mPresenter.updateCurrentPage();
            }
        }
    }

    public void showNoPrevPage() {
        APP.showToast(R.string.tip_already_first_page);
    }

    public void showNoNextPage() {
        APP.showToast(R.string.read_next_Chap_last);
    }

    /** The window lost focus: the reading place is saved. */
    public void onWindowFocusLost() {
        if (mPresenter != null) {
            mPresenter.updateBookInfo();
        }
    }

    /** The screen finished opening: the pages are drawn again. */
    public void onOpenComplete() {
        refreshPages();
    }

    /** Views at the bottom of the screen; this reader has none. */
    public ArrayList<View> getBottomViews() {
        return new ArrayList<View>();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPresenter != null) {
            mPresenter.updateBookInfo();
        }
    }

    /** Draws a rendered page: its colour, background and the written content over it. */
    public static class PageView extends View {
        public NotePage mPage;

        public PageView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = mPage == null || mPage.mWidth <= 0 ? width : width * mPage.mHeight / mPage.mWidth;
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mPage == null) {
                return;
            }
            canvas.drawColor(mPage.getBGColor());
            Rect dst = new Rect(0, 0, getWidth(), getHeight());
            drawPic(canvas, mPage.getBackground(), dst);
            drawPic(canvas, mPage.mContent, dst);
            if (mPage.mPics != null && mPage.mWidth > 0) {
                float scale = (float) getWidth() / mPage.mWidth;
                for (NotePage.PicInfo pic : mPage.mPics) {
                    drawPic(canvas, pic, new Rect((int) (pic.left * scale), (int) (pic.top * scale),
                            (int) (pic.right * scale), (int) (pic.bottom * scale)));
                }
            }
        }

        private static void drawPic(Canvas canvas, NotePage.PicInfo pic, Rect dst) {
            if (pic != null && pic.bitmap != null && !pic.bitmap.isRecycled()) {
                Bitmap bitmap = pic.bitmap;
                canvas.drawBitmap(bitmap, null, dst, null);
            }
        }
    }

    public class PageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public Object getItem(int position) {
            return mPages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PageView view = convertView instanceof PageView ? (PageView) convertView : new PageView(parent.getContext());
            final NotePage page = mPages.get(position);
            view.mPage = page;
            if ((page.mContent == null || page.mContent.bitmap == null) && mPresenter != null) {
                mPresenter.saveNote(page, new PageCache.Callback2() {
                    @Override
                    public void onPageResult(int result, NotePage rendered) {
                        notifyDataSetChanged();
                    }
                });
            }
            view.invalidate();
            return view;
        }
    }
}
