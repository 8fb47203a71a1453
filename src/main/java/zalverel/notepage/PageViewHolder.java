/*
 * Shows one notebook page as an image in a RecyclerView row. A progress bar is visible while the
 * page bitmap loads, and a failure layout appears if loading fails. bind tags the image view with
 * the page, releases the previous page's bitmap and loader registration, sizes the row for the
 * page-turn mode, and asks the presenter to load the page, which reports back through
 * pageListener. The listener compares page numbers with the current tag so that a result for a
 * page this row no longer shows does not overwrite it.
 */
package zalverel.notepage;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.handwrite.widget.LinearLayoutGestureDetector;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;

import zalverel.notebitmap.NotePageBitmapUtil;
import zalverel.notebitmap.PageCache;
import app.maintab.recommend.NotebookBrowserPresenter;

public class PageViewHolder extends RecyclerView.ViewHolder {

    public ZoomImageView imageView;
    public LinearLayoutGestureDetector failLayout;
    public MaterialProgressBar progressBar;
    /**
     * Only code 110202 takes the success branch; every other code takes the failure branch.
     */
    public PageCache.Callback2 pageListener = new PageCache.Callback2() {
        @Override
        public void onPageResult(int code, NotePage notePage) {
            // 页面位图加载成功
            if (code == 110202) {

                NotePage page = (NotePage) imageView.getTag();
                // The bitmap is set only for the page currently tagged; the two visibility changes
                // below run even when the numbers differ.
                if (page.mPageNum == notePage.mPageNum) {
                    Bitmap temp = notePage.getBackground().bitmap;
                    imageView.setImageBitmap(temp);
                    progressBar.setVisibility(View.GONE);
                }

                imageView.setVisibility(View.VISIBLE);
                failLayout.setVisibility(View.GONE);
            } else {
                NotePage page = (NotePage) imageView.getTag();
                // A failure for a null page or a different page leaves the row unchanged.
                if (notePage != null && page.mPageNum == notePage.mPageNum) {
                    imageView.setImageBitmap(null);
                    imageView.setVisibility(View.GONE);
                    failLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    };


    /**
     * Supplied by the adapter; bind calls removeNote for the old page and saveNote for the new
     * one.
     */
    public NotebookBrowserPresenter pageLoader;

    public PageViewHolder(View itemView, NotebookBrowserPresenter pageReader) {
        super(itemView);
        this.pageLoader = pageReader;
        imageView = (ZoomImageView) itemView.findViewById(R.id.img);
        failLayout = (LinearLayoutGestureDetector) itemView.findViewById(R.id.fail_layout);
        progressBar = (MaterialProgressBar) itemView.findViewById(R.id.progress);
    }

    public void bind(NotePage notePage, int position) {
        Object object = imageView.getTag();
        // A non-null tag means this holder is being reused, so the previous page must be released
        // first.
        if (object != null) {
            NotePage oldnotePage = (NotePage) object;
            pageLoader.removeNote(oldnotePage);
            Bitmap temp = imageView.getBitmap();
            if (temp != null) {
                // The old bitmap is recycled here, so nothing may draw it afterwards; the old
                // page's background reference is cleared next.
                temp.recycle();
            }
            oldnotePage.setBackground(null);
            imageView.setTag(null);
        }
        imageView.setTag(notePage);
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        // In curl mode the row is scaled to the display width while keeping the page aspect ratio.
        // Example: display 1080 wide, page 1440×1920, ratio 0.75, row 1080×1440.
        if (NotePageBitmapUtil.getPageTurnType() == NotePageBitmapUtil.turnTypeCurl) {
            double radio = (double) (DeviceInfor.DisplayWidth(APP.getAppContext())) / (double) (notePage.getWidth());
            layoutParams.width = (int) (notePage.getWidth() * radio);
            layoutParams.height = (int) (notePage.getHeight() * radio);
        } else {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        itemView.setLayoutParams(layoutParams);
        // Clears the image so the recycled row does not show the old page while the progress bar
        // is visible.
        imageView.setImageBitmap(null);
        progressBar.setVisibility(View.VISIBLE);
        // Starts the load; the outcome arrives through pageListener.
        pageLoader.saveNote(notePage, pageListener);
    }

}
