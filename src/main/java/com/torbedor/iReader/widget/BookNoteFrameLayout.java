package com.torbedor.iReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds one foldable text of a note card (the quoted text or the remark) with its fold icon.
 * The card's click listener switches the text's max lines and the icon; this layout then keeps
 * the icon honest: it is hidden when the text is empty, expanded, or short enough to fit in the
 * limit, so only texts that really were cut show it.
 */
public class BookNoteFrameLayout extends FrameLayout {

    private boolean mIsSpread;
    private int mLimitCount = Integer.MAX_VALUE;
    private boolean mContentEmpty;

    public BookNoteFrameLayout(Context context) {
        super(context);
    }

    public BookNoteFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookNoteFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** True when the text shows all its lines. */
    public void setIsSpread(boolean spread) {
        mIsSpread = spread;
        requestLayout();
    }

    public boolean isSpread() {
        return mIsSpread;
    }

    /** Lines shown while folded. */
    public void setLimitCount(int count) {
        mLimitCount = count;
        requestLayout();
    }

    /** An empty text hides the whole container. */
    public void setcontentEmpty(boolean empty) {
        mContentEmpty = empty;
        setVisibility(empty ? GONE : VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        TextView text = null;
        ImageView icon = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ImageView && icon == null) {
                icon = (ImageView) child;
            } else if (child instanceof TextView && text == null) {
                text = (TextView) child;
            }
        }
        if (text == null || icon == null) {
            return;
        }
        boolean show = false;
        if (!mContentEmpty && !mIsSpread && text.getLayout() != null) {
            // A folded text was cut when its layout has more lines than the limit or the last
            // shown line ends in an ellipsis.
            android.text.Layout layout = text.getLayout();
            int lines = layout.getLineCount();
            show = lines > mLimitCount || (lines > 0 && layout.getEllipsisCount(lines - 1) > 0)
                    || (lines >= mLimitCount && layout.getLineEnd(lines - 1) < text.getText().length());
        }
        int want = show ? VISIBLE : GONE;
        if (icon.getVisibility() != want) {
            icon.setVisibility(want);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
