package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

import zalverel.cartoon.BookPayInfo;
import zalverel.cartoon.CartoonBookController;

/**
 * The pay prompt a comic page shows in place of a chapter that is not bought: the chapter, its
 * price, and the buttons to buy it or to buy several chapters at once.
 */
public class CartoonSaleView extends LinearLayout {

    /**
     * Told when one of the two buy buttons is tapped.
     */
    public interface SaleClickListener {
        void onBuy();

        void onBuyBatch();
    }

    public TextView titleView;
    public TextView priceView;
    public Button buyButton;
    public Button batchButton;
    public SaleClickListener listener;
    public CartoonBookController controller;
    public BookPayInfo payInfo;

    public CartoonSaleView(Context context) {
        super(context);
        init(context);
    }

    public CartoonSaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        priceView = new TextView(context);
        priceView.setGravity(Gravity.CENTER);
        buyButton = new Button(context);
        batchButton = new Button(context);
        addView(titleView);
        addView(priceView);
        addView(buyButton);
        addView(batchButton);
        buyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBuy();
                }
            }
        });
        batchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBuyBatch();
                }
            }
        });
    }

    /**
     * Fills the prompt from the chapter's pay info; the buttons report to the listener.
     */
    public void setOnSaleClickListener(SaleClickListener listener, CartoonBookController controller, BookPayInfo payInfo) {
        this.listener = listener;
        this.controller = controller;
        this.payInfo = payInfo;
        if (payInfo == null) {
            return;
        }
        titleView.setText(TextUtils.isEmpty(payInfo.chapterName) ? payInfo.bookName : payInfo.chapterName);
        // A pay template carries the texts the server wants shown; without one the price and the
        // discount of the charging data are shown.
        BookPayInfo.PayTemplate template = payInfo.payTemplate;
        if (template != null) {
            priceView.setText(template.price + " " + template.amount);
        } else {
            priceView.setText(payInfo.price + " " + (payInfo.discountInfo == null ? "" : payInfo.discountInfo));
        }
        if (template != null && template.buttons != null && template.buttons.size() > 0
                && !TextUtils.isEmpty(template.buttons.get(0).name)) {
            buyButton.setText(template.buttons.get(0).name);
        } else {
            buyButton.setText("购买本话");
        }
        batchButton.setText("批量购买");
        batchButton.setVisibility(payInfo.isBatch ? VISIBLE : GONE);
    }

    /**
     * In portrait the buttons fill the width; in landscape they wrap their text and the padding is
     * smaller.
     */
    public void updateLayout(boolean isLandscape) {
        int padding = Util.dipToPixel2(getContext(), isLandscape ? 12 : 24);
        setPadding(padding, padding, padding, padding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                isLandscape ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        buyButton.setLayoutParams(params);
        batchButton.setLayoutParams(new LinearLayout.LayoutParams(params));
        requestLayout();
    }
}
