/*
 * Builds, in code, a white bottom panel. At the top is a 103dp book header with a cover, name,
 * author and a "view details" link. Below it are a horizontally scrolling ReadMoreMenu, a divider,
 * and a cancel button that starts hidden. setBookInfo either fills the header from the reader's
 * current book, or hides the header and shows cancel. dispatchDraw lays a night mask over
 * everything when night mode is on.
 */
package com.torbedor.iReader.knowledge.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.batch.ui.view.CoverView;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import app.chm.reader.BaseBookReader;
import zalverel.c7JatnSX4O.ColorUtils2;
import app.knowledge.MaskPaint;
import app.util2.StringUtils;

public class ReadMoreLayout  extends LinearLayout {


    public RelativeLayout      bookInfoLayout;
    public CoverView           coverView;
    public TextView            bookNameView;
    public TextView            authorView;
    public TextView            detailView;
    public HorizontalScrollView scrollView;
    public ReadMoreMenu         menu;
    public TextView            cancelView;

    public ReadMoreLayout(Context context) {
        this(context, null);
    }

    public ReadMoreLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReadMoreLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    private void initView(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.white));

        bookInfoLayout = new RelativeLayout(context);
        addView(bookInfoLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel2(103)));

        // Its id is the anchor for the info block's RIGHT_OF rule, which starts that block 12dp
        // right of the 47x63dp cover.
        coverView = new BookCoverView(context);
        coverView.setId(R.id.id_book_cover);
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(Util.dipToPixel2(47), Util.dipToPixel2(63));
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.leftMargin = Util.dipToPixel2(20);
        bookInfoLayout.addView(coverView, layoutParams);

        RelativeLayout infoLayout = new RelativeLayout(context);
        layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.id_book_cover);
        layoutParams.leftMargin = Util.dipToPixel2(12);
        bookInfoLayout.addView(infoLayout, layoutParams);

        bookNameView = new TextView(context);
        bookNameView.setTextColor(0xff222222);
        bookNameView.setTextSize(16);
        // This id is the anchor for the BELOW rules of the detail and author views.
        bookNameView.setId(R.id.id_book_name);

        infoLayout.addView(bookNameView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        detailView = new TextView(context);
        detailView.setTextColor(0xff222222);
        detailView.setTextSize(12);
        detailView.setId(R.id.id_book_name);
        detailView.setText("查看详情");
        // This color replaces the one set a few lines above, so the label ends up drawn in the
        // translucent grey.
        detailView.setTextColor(0x59222222);
        detailView.setGravity(Gravity.CENTER_VERTICAL);

        // This id replaces the one set above. Only the name view keeps id_book_name, so the BELOW
        // rules resolve to it.
        detailView.setId(R.id.id_book_desc);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_read_menu_arrow);
        // Bounds are set before setCompoundDrawables, which draws by the drawable's own bounds.
        // Here that is a 12dp square at the text's right.
        drawable.setBounds(0, 0, Util.dipToPixel2(12), Util.dipToPixel2(12));
        drawable = ColorUtils2.tintDrawable(drawable, 0.65f);
        detailView.setCompoundDrawables(null, null, drawable, null);

        layoutParams =  new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Detail is pinned right, with a 30dp margin. Author is on the left, on the same row 8dp
        // below the name.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.id_book_name);
        layoutParams.topMargin = Util.dipToPixel2(8);
        layoutParams.rightMargin = Util.dipToPixel2(30);
        infoLayout.addView(detailView, layoutParams);

        authorView = new TextView(context);
        authorView.setTextColor(0x59222222);
        authorView.setTextSize(12);

        layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.id_book_name);
        layoutParams.topMargin = Util.dipToPixel2(8);
        infoLayout.addView(authorView, layoutParams);

        View divider = new View(context);
        divider.setBackgroundColor(getResources().getColor(R.color.color_1A222222));
        layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bookInfoLayout.addView(divider, layoutParams);

        scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);

        addView(scrollView, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        menu = new ReadMoreMenu(context);
        // The scroll view lets the menu grow wider than the panel and be scrolled sideways.
        scrollView.addView(menu, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        divider = new View(context);
        divider.setBackgroundColor(getResources().getColor(R.color.color_1A222222));
        addView(divider, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));


        cancelView = new TextView(context);
        cancelView.setTextColor(getResources().getColor(R.color.color_222222));
        cancelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        cancelView.setGravity(Gravity.CENTER);
        cancelView.setText(getResources().getString(R.string.read_more_menu_cancel));
        cancelView.setBackgroundDrawable(Util.getItemBackground());
        // Hidden until setBookInfo finds no usable book.
        cancelView.setVisibility(View.GONE);
        addView(cancelView, new LayoutParams(LayoutParams.MATCH_PARENT, Util.dipToPixel(context, 52)));
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Drawing after super puts the mask over all children. It is drawn only while the general
        // config has night mode on.
        super.dispatchDraw(canvas);

        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), MaskPaint.getPaint());
        }
    }

    public void setBookInfo(BaseBookReader bookReader) {
        int bookId = 0;
        // bookId stays 0 when the reader or its item is null. The check below tests bookId first,
        // so the item is read only when it exists.
        if (bookReader != null && bookReader.getBookItem() != null) {
            bookId = bookReader.getBookItem().mBookID;
        }
        // no book, or a book of type 28: hide the book info and show the cancel button
        if (bookId <= 0 || bookReader.getBookItem().mType == 28) {
            if (bookInfoLayout != null) {
                bookInfoLayout.setVisibility(View.GONE);
            }
            cancelView.setVisibility(View.VISIBLE);
            return;
        }

        String bookName = bookReader.getBookItem().mName;
        String author = bookReader.getBookItem().mAuthor;
        ColorUtils2.applyTheme(this);

        bookNameView.setText(bookName);
        authorView.setText(author);

        // The default cover shows at once. It stays if the load fails or returns an unusable
        // bitmap.
        coverView.setImageBitmap(VolleyLoader.getInstance().get(getContext(), R.drawable.cover_default_2),
                false);
        // The cover URL is the download base with the book id added, then passed through
        // appendURLParam.
        String url = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + bookId);
        if (!StringUtils.isBlank(url)) {
            ZyImageLoader.getInstance().get(url, new ZyImageLoaderListener() {
                @Override
                public void onError(Exception exception, String url, Drawable errorDrawable) {
                    coverView.setImageBitmap(VolleyLoader.getInstance().get(getContext(),
                            R.drawable.cover_default_2), false);
                }

                @Override
                public void onResponse(Bitmap response, String url, boolean isFromCache) {
                    // Null or recycled bitmaps are ignored, leaving the default cover. The second
                    // argument is true only for bitmaps not served from cache.
                    if((response != null) && (!response.isRecycled())) {
                        coverView.setImageBitmap(response, isFromCache ? false : true);
                    }
                }
            }, 0, 0, Bitmap.Config.ARGB_8888);
        }

        // Name is tinted at full strength. Detail and author are tinted at 65%, matching their
        // translucent grey.
        ColorUtils2.tintTextWithAlpha(detailView, 0.65f);
        ColorUtils2.tintText(bookNameView);
        ColorUtils2.tintTextWithAlpha(authorView, 0.65f);
    }
}
