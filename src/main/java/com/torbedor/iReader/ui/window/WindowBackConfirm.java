package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

/**
 * Asked when leaving a book: a card in the middle of the page with a picture and a title of
 * something to read next, an exit button and a go-look button. The picture and the go-look
 * button lead to the recommendation; the listener decides what each does.
 */
public class WindowBackConfirm extends AbsWindow {

    public interface OnBottomBtnClickListener {
        void onExitClick();

        void onGoLookClick();

        void onPicClick();
    }

    public OnBottomBtnClickListener mListener;
    public LinearLayout mCard;
    public ImageView mImageView;
    public TextView mTvTitle;

    public WindowBackConfirm(Context context) {
        super(context);
    }

    public void setOnBottomBtnClickListener(OnBottomBtnClickListener listener) {
        mListener = listener;
    }

    @Override
    public void build(int id) {
        super.build(id);
        Context context = getContext();
        setBackgroundColor(0x99000000);
        int padding = Util.dipToPixel2(context, 20);

        mCard = new LinearLayout(context);
        mCard.setOrientation(LinearLayout.VERTICAL);
        mCard.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(Util.dipToPixel2(context, 8));
        mCard.setBackgroundDrawable(background);
        mCard.setPadding(padding, padding, padding, padding);

        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImageView.setVisibility(GONE);
        mImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null && !Util.inQuickClick()) {
                    mListener.onPicClick();
                }
            }
        });
        mCard.addView(mImageView, new LinearLayout.LayoutParams(Util.dipToPixel2(context, 90),
                Util.dipToPixel2(context, 120)));

        mTvTitle = new TextView(context);
        mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mTvTitle.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        mTvTitle.setGravity(Gravity.CENTER);
        mTvTitle.setPadding(0, padding / 2, 0, padding);
        mCard.addView(mTvTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.addView(newButton("退出阅读", Color.rgb(0x66, 0x66, 0x66), true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(newButton("去看看", Color.rgb(0xE8, 0x55, 0x4D), false),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mCard.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Util.dipToPixel2(context, 280),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(mCard, params);
    }

    private TextView newButton(String text, int color, final boolean exit) {
        TextView button = new TextView(getContext());
        int padding = Util.dipToPixel2(getContext(), 10);
        button.setPadding(0, padding, 0, padding);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTextColor(color);
        button.setText(text);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener == null || Util.inQuickClick()) {
                    return;
                }
                if (exit) {
                    mListener.onExitClick();
                } else {
                    mListener.onGoLookClick();
                }
            }
        });
        return button;
    }

    @Override
    public boolean contains(float x, float y) {
        return mCard != null && x >= mCard.getLeft() && x < mCard.getRight()
                && y >= mCard.getTop() && y < mCard.getBottom();
    }

    public void setTvTitle(String title) {
        if (mTvTitle != null) {
            mTvTitle.setText(title);
        }
    }

    /** The picture; 0 leaves it out. */
    public void setImageResource(int resId) {
        if (mImageView == null) {
            return;
        }
        if (resId == 0) {
            mImageView.setVisibility(GONE);
        } else {
            mImageView.setImageResource(resId);
            mImageView.setVisibility(VISIBLE);
        }
    }
}
