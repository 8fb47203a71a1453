/*
 * One page of the comic pager, holding a zoomable image, a loading layout with spinner and retry
 * icon, a page number and a pay panel. A page enters the loading state through setPosition,
 * setPageInfo or a retry click, then leaves it through setImageBitmap or showError, and
 * showSaleView covers the page with the pay panel when no live bitmap is shown. As an Observer it
 * receives a Boolean visibility flag that, together with loading, decides whether
 * updateProgressVisibility turns the spinner on. Retry clicks are handed to a ReloadListener using
 * the Page stored in the R.id.tag_key view tag.
 */
package com.torbedor.iReader.cartoon.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;

import zalverel.cartoon.CartoonBookController;
import zalverel.cartoon.CartoonBookHelper;
import zalverel.cartoon.BookPayInfo;
import analytics.EventTracker;

import java.util.Observable;
import java.util.Observer;

public class CartoonPageView extends RelativeLayout implements Observer {

    public TextView positionView;
    public ImageView retryView;
    public ZoomImageView imageView;
    public LinearLayout loadingLayout;
    public CartoonSaleView saleView;
    public MaterialProgressBar progressBar;
    /**
     * While null, retry clicks change nothing.
     */
    public ReloadListener reloadListener;

    public Paint bgPaint;
    public int position;
    /**
     * True from showLoading until setImageBitmap or showError runs.
     */
    public boolean loading;
    public boolean visibleToUser = true;

    /**
     * onReloadPage is chosen when CartoonBookHelper.isInvalidPaint reports the tagged page
     * invalid, onLoadPaintHead otherwise.
     */
    public interface ReloadListener {
        void onReloadPage(int pos);

        void onLoadPaintHead(CartoonPaintHead.Page page);

    }

    public CartoonPageView(Context context) {
        super(context);
        init(context);
    }

    public CartoonPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        bgPaint = new Paint();
        bgPaint.setColor(Color.BLACK);

        inflate(context, R.layout.cartoon_viewpager_item, this);
        loadingLayout = (LinearLayout) findViewById(R.id.cartoon_page_loading_layout);
        positionView = (TextView) findViewById(R.id.cartoon_viewpager_item_position_tv);
        retryView = (ImageView) findViewById(R.id.cartoon_loading_view);
        imageView = (ZoomImageView) findViewById(R.id.cartoon_viewpager_item_iv);
        progressBar = (MaterialProgressBar) findViewById(R.id.cartoon_progress);
        saleView = (CartoonSaleView) findViewById(R.id.cartoon_sale_view);
        retryView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The cast throws ClassCastException if the tag holds another type.
                CartoonPaintHead.Page page = (CartoonPaintHead.Page) getTag(R.id.tag_key);
                if (reloadListener != null) {
                    // Loading is shown before the listener runs, so a listener that finishes
                    // synchronously through setImageBitmap or showError leaves its own state in
                    // place.
                    showLoading();

                    if (CartoonBookHelper.isInvalidPaint(page)) {
                        reloadListener.onReloadPage(position);
                    } else {
                        reloadListener.onLoadPaintHead(page);
                    }
                    // The spinner that showLoading turned on is hidden again only when loading has
                    // already ended.
                    if (!loading) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    public View getImageView() {
        return imageView;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Non-null data must be a Boolean or the cast throws, and null is ignored.
        if (data != null) {
            visibleToUser = (Boolean) data;
            updateProgressVisibility();
        }
    }

    public int getPosition() {
        return position;
    }

    private void updateProgressVisibility() {
        // This only turns the spinner on; showError, setImageBitmap and showSaleView turn it off.
        if (loading && getVisibility() == View.VISIBLE && visibleToUser && !progressBar.isShown()) {
            progressBar.setVisibility(VISIBLE);
        }
    }

    public void setPosition(int position) {
        this.position = position;
        // The number stays hidden until setPageInfo fills in the page id.
        positionView.setVisibility(View.INVISIBLE);
        showLoading();
    }

    private void showLoading() {
        loading = true;
        updateProgressVisibility();

        // Clears the previous bitmap so a reused view does not show the old page, and retry is
        // disabled while loading.
        imageView.setImageBitmap(null);
        retryView.setClickable(false);
        loadingLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        saleView.setVisibility(View.GONE);
    }

    public void showError() {
        loading = false;
        // The page background color serves as a placeholder, and retry becomes clickable.
        imageView.setImageResource(R.color.cartoon_page_bg);
        retryView.setClickable(true);
        retryView.setImageResource(R.drawable.cartoon_refresh_selector);
        retryView.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        saleView.setVisibility(View.GONE);
    }

    public void setImageBitmap(Bitmap bitmap) {
        loading = false;
        // A recycled bitmap counts as a failure, since drawing one throws.
        if (bitmap == null || bitmap.isRecycled()) {
            showError();
        } else {
            retryView.setImageBitmap(null);
            loadingLayout.setVisibility(View.INVISIBLE);

            imageView.setImageBitmap(bitmap);
            progressBar.setVisibility(View.GONE);
            saleView.setVisibility(View.GONE);
        }
    }

    public void setReloadListener(ReloadListener reloadListener) {
        this.reloadListener = reloadListener;
    }

    public void resetZoom() {
        if (imageView != null) {
            imageView.reset();
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();

        // Fill the padding areas with the background paint
        if (paddingTop > 0) {
            // The padding strips are painted before the children so the image draws on top.
            canvas.drawRect(0, 0, getWidth(), paddingTop, bgPaint);
        }
        if (paddingBottom > 0) {
            canvas.drawRect(0, getHeight() - paddingBottom, getWidth(), getHeight(), bgPaint);
        }
        super.dispatchDraw(canvas);
    }

    public void restoreZoom() {
        if (imageView != null) {
            imageView.resetRenderer();
        }
    }

    public Bitmap getBitmap() {
        return imageView.getBitmap();
    }

    /**
     * Returns the image's display height, or 0 when there is no image view.
     */
    public int getZoomLevel() {
        if (imageView != null) {
            return imageView.getDisplayHeight();
        }
        return 0;
    }

    public void setZoomEnabled(boolean enabled) {
        if (imageView != null) {
            imageView.setDanmuScrollEnabled(enabled);
        }
    }

    @SuppressLint("SetTextI18n")
    public void setPageInfo(CartoonPaintHead.Page page, boolean isLandScape) {
        if (page == null) {
            return;
        }
        positionView.setText("" + page.pageId);
        positionView.setVisibility(View.VISIBLE);
        if (isLandScape) {
            // In landscape the image gets 8dp of top padding.
            imageView.setPadding(0, Util.dipToPixel2(APP.getAppContext(), 8), 0, 0);
        } else {
            imageView.setPadding(0, 0, 0, 0);
        }
        showLoading();
    }

    public void showSaleView(final CartoonBookController controller, final BookPayInfo payInfo, CartoonSaleView.SaleClickListener listener) {
        // The pay panel appears only with both payInfo and listener present and no live bitmap on
        // screen.
        if (payInfo == null || listener == null || (getBitmap() != null && !getBitmap().isRecycled())) {
            return;
        }
        retryView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        saleView.setVisibility(View.VISIBLE);
        saleView.setOnSaleClickListener(listener, controller, payInfo);
        // Records that the pay panel was shown, sending book and chapter IDs as strings.
        EventTracker.showBaseEvent("cartoon_pay", "漫画付费页", payInfo.bookId + "", "show",
                payInfo.chapterId + "");
    }

    public void updateSaleLayout(boolean isLandscape) {
        // Relayout happens only while the panel is visible.
        if (saleView != null && saleView.getVisibility() == VISIBLE) {
            saleView.updateLayout(isLandscape);
        }
    }

    public void setGestureEnable(boolean enable) {
        imageView.setGestureEnable(enable);
    }

    public boolean isSaleShowing() {
        return saleView != null && saleView.getVisibility() == View.VISIBLE;
    }

    public void retry() {
        // performClick calls the retry listener directly, so it runs even while the icon is set
        // non-clickable.
        retryView.performClick();
    }
}
