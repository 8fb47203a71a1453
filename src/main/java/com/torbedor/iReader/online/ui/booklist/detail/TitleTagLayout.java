/*
 * Lays out a title, a prompt and a score in one row, each centred vertically. The score goes at
 * the right edge, the title at the left, and the prompt right after the title. onMeasure finds the
 * three children by id on the first measure, then narrows the title to the width left after the
 * score and prompt. onLayout places each view by hand instead of using FrameLayout's gravity.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;

public class TitleTagLayout extends FrameLayout {
    @Nullable
    public TextView titleView;
    @Nullable
    public TextView promptView;
    @Nullable
    public TextView scoreView;

    public TitleTagLayout(@NonNull Context context) {
        super(context);
    }

    public TitleTagLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TitleTagLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // pl holds the top edge and pt the left edge. The score sits flush right, inside the right
        // padding and its right margin.
        if (scoreView != null && scoreView.getVisibility() != GONE) {
            LayoutParams params = (LayoutParams) scoreView.getLayoutParams();
            // Centres the view vertically. With a height of 48 and a child of 20, the top is 14.
            int pl = getMeasuredHeight() / 2 - scoreView.getMeasuredHeight() / 2;
            int pt = getMeasuredWidth() - getPaddingRight() - scoreView.getMeasuredWidth() - params.rightMargin;
            scoreView.layout(pt, pl, pt + scoreView.getMeasuredWidth(), pl + scoreView.getMeasuredHeight());
        }
        if (titleView != null && titleView.getVisibility() != GONE) {
            LayoutParams params = (LayoutParams) titleView.getLayoutParams();
            int pl = getMeasuredHeight() / 2 - titleView.getMeasuredHeight() / 2;
            int pt = getPaddingLeft() + params.leftMargin;
            int pr = pt + titleView.getMeasuredWidth();
            titleView.layout(pt, pl, pr, pl + titleView.getMeasuredHeight());
            // The prompt is placed only when the title is visible too.
            if (promptView != null && promptView.getVisibility() != GONE) {
                params = (LayoutParams) promptView.getLayoutParams();
                pl = getMeasuredHeight() / 2 - promptView.getMeasuredHeight() / 2;
                // Follows the title if it fits, else is pinned to the right edge. For a width of
                // 300, a title ending at 200, a prompt of 60 and a margin of 8, 268 fits, so the
                // prompt starts at 208.
                if (promptView.getMeasuredWidth() + params.leftMargin + pr <= getMeasuredWidth()) {
                    promptView.layout(pr + params.leftMargin, pl, pr + params.leftMargin + promptView.getMeasuredWidth(), pl + promptView.getMeasuredHeight());
                } else {
                    promptView.layout(getMeasuredWidth() - promptView.getMeasuredWidth(), pl, getMeasuredWidth(), pl + promptView.getMeasuredHeight());
                }
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super measures every child first, so the measured widths below are already set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        LayoutParams params;
        // Each found view is cached in its field. An id that is absent leaves the field null, and
        // the lookup is tried again on the next measure.
        if (titleView == null) {
            titleView = findViewById(R.id.tvTitle);
        }
        if (promptView == null) {
            promptView = findViewById(R.id.tvPrompt);
        }
        if (scoreView == null) {
            scoreView = findViewById(R.id.tvScore);
        }
        // The width left for the title is the total minus the score and the prompt with their
        // margins. For example, 360 - (40 + 8 + 8) - (60 + 8 + 0) = 236.
        int maxRepeatWidth = getMeasuredWidth();
        if (scoreView != null && scoreView.getVisibility() != GONE) {
            params = (LayoutParams) scoreView.getLayoutParams();
            maxRepeatWidth -= scoreView.getMeasuredWidth() + params.leftMargin + params.rightMargin;
        }
        if (promptView != null && promptView.getVisibility() != GONE) {
            params = (LayoutParams) promptView.getLayoutParams();
            maxRepeatWidth -= promptView.getMeasuredWidth() + params.leftMargin + params.rightMargin;
        }
        // Shrink the title so the score and prompt still fit
        if (titleView != null && titleView.getMeasuredWidth() > maxRepeatWidth) {
            // The title is forced to exactly that width, with its height capped at this layout's
            // height.
            titleView.measure(MeasureSpec.makeMeasureSpec(maxRepeatWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
        }
    }
}
