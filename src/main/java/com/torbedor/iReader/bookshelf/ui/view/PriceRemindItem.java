/*
 * Builds a bookshelf price-reminder row entirely in code, with no XML inflation: a book cover on
 * the left, a stack of three text views to its right (book name, current price, reminder price),
 * and a fixed-size pay-now button pinned to the bottom-right corner. The constructor chain ends in
 * setupLayout, so all children exist as soon as the item is created. The children are exposed as
 * public fields, and the caller fills in their text, cover and click handling; the item itself
 * never sets any content other than the button label.
 */
package com.torbedor.iReader.bookshelf.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.tools.Util;

public class PriceRemindItem extends RelativeLayout {
    /**
     * Public and assigned once in setupLayout; because no setters exist, callers write text and
     * images through these fields directly.
     */
    public BookCoverView coverView;
    public TextView bookNameView;
    public TextView curPriceView;
    public TextView remindPriceView;
    public TextView payNowButton;

    public PriceRemindItem(Context context) {
        this(context, null);
    }

    public PriceRemindItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PriceRemindItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupLayout();
    }

    /**
     * Each child receives its id before it is added, because later RelativeLayout rules (RIGHT_OF
     * the cover, BELOW the name or the current price) point at those ids to stack the right-hand
     * column.
     */
    private void setupLayout() {
        Resources resources = getResources();
        int paddingTop = Util.dipToPixel(getContext(), 20);
        int paddingBottom = Util.dipToPixel(getContext(), 16);
        int paddingLeft = Util.dipToPixel(getContext(), 12);
        int paddingCoverTop = Util.dipToPixel(getContext(), 4);
        int bottomPadding = Util.dipToPixel(getContext(), 10);
        int marginOffset = Util.dipToPixel(getContext(), 6);

        // The padding is built from differences of scaled values: left 13.3, top 12 − 4 = 8, right
        // 20, bottom 16 − 10 = 6. Each term is rounded separately, so a difference may be off by a
        // pixel from scaling its result directly.
        setPadding(Util.dipToPixel(getContext(), 13.3f), paddingLeft - paddingCoverTop, paddingTop, paddingBottom - bottomPadding);
        Drawable drawable = resources.getDrawable(R.drawable.bg_water_wave_rectangle);
        setBackgroundDrawable(drawable);
        coverView = new BookCoverView(getContext());
        coverView.setId(R.id.id_book_cover);
        coverView.needRightShadow(true);
        // The cover has a fixed width of 94.37 scaled units, and its height follows the cover
        // view's own measurement.
        LayoutParams params = new LayoutParams(Util.dipToPixel(getContext(), 94.37f), ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(coverView, params);

        bookNameView = new TextView(getContext());
        bookNameView.setId(R.id.id_book_name);
        bookNameView.setTextColor(0xff222222);
        bookNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // One line with an end ellipsis, so a long title is cut with "…" instead of pushing down
        // the price rows below it.
        bookNameView.setLines(1);
        bookNameView.setEllipsize(TextUtils.TruncateAt.END);
        params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RIGHT_OF, R.id.id_book_cover);
        params.topMargin = paddingCoverTop;
        // Every text view in the right-hand column uses the same left margin, 12 − 6 = 6 scaled
        // units, so the three rows start at one x position.
        params.leftMargin = paddingLeft - marginOffset;
        addView(bookNameView, params);

        curPriceView = new TextView(getContext());
        curPriceView.setId(R.id.id_book_cur_price);
        curPriceView.setTextColor(0xffe8554d);
        curPriceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        curPriceView.getPaint().setFakeBoldText(true);
        params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RIGHT_OF, R.id.id_book_cover);
        params.addRule(BELOW, R.id.id_book_name);
        params.leftMargin = paddingLeft - marginOffset;
        // The 12-unit value is reused here as vertical spacing between the name and the current
        // price; the reminder price below uses the same gap.
        params.topMargin = paddingLeft;
        addView(curPriceView, params);

        remindPriceView = new TextView(getContext());
        remindPriceView.setId(R.id.id_book_remind_price);
        remindPriceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        remindPriceView.setTextColor(0xffeebb45);
        params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RIGHT_OF, R.id.id_book_cover);
        params.addRule(BELOW, R.id.id_book_cur_price);
        params.leftMargin = paddingLeft - marginOffset;
        params.topMargin = paddingLeft;
        addView(remindPriceView, params);

        // The button gets no id because no layout rule refers to it. It is positioned only by
        // parent-edge alignment.
        payNowButton = new TextView(getContext());
        payNowButton.setGravity(Gravity.CENTER);
        payNowButton.setTextColor(0xffffffff);
        payNowButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        payNowButton.setText(R.string.price_remind_pay_now);
        Drawable btnBg = resources.getDrawable(R.drawable.bg_price_remind_pay_btn_selector);
        payNowButton.setBackgroundDrawable(btnBg);
        params = new LayoutParams(Util.dipToPixel(getContext(), 80), Util.dipToPixel(getContext(), 28));
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        // The 10-unit bottom margin stacks on the 6-unit bottom padding, so the button sits about
        // 16 units above the row's lower edge.
        params.bottomMargin = bottomPadding;
        addView(payNowButton, params);
    }
}
