/*
 * Lays a title, a prompt after it and a right-aligned score in one vertically centered row.
 * onMeasure lets FrameLayout measure every child, finds the three views by id on first use, then
 * narrows the title to the width left after the score, the prompt and their margins. onLayout does
 * not call the base class and places only these three views: the score against the right padding,
 * the title from the left padding, and the prompt just after the title unless that would pass the
 * right edge.
 */
package com.zalverel.ui.ui.booklist.detail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;

/**
 * 标题布局，自定义view
 * tvTitle 显示标题，tvPrompt 排在标题后，tvScore 靠右显示
 */

public class TitleTagLayout extends FrameLayout {

    public TitleTagLayout(@NonNull Context context) {
        super(context);
    }

    public TitleTagLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TitleTagLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Nullable
    public TextView titleView;
    @Nullable
    public TextView promptView;
    @Nullable
    public TextView scoreView;

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (scoreView != null && scoreView.getVisibility() != GONE) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) scoreView.getLayoutParams();
            // The right edge sits inside the right padding and the score's right margin.
            int l = getMeasuredWidth() - getPaddingRight() - scoreView.getMeasuredWidth() - lp.rightMargin;
            int t = getMeasuredHeight() / 2 - scoreView.getMeasuredHeight() / 2;
            scoreView.layout(l, t, l + scoreView.getMeasuredWidth(), t + scoreView.getMeasuredHeight());
        }

        if (titleView != null && titleView.getVisibility() != GONE) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) titleView.getLayoutParams();
            int t = getMeasuredHeight() / 2 - titleView.getMeasuredHeight() / 2;
            int titleR = getPaddingLeft() + lp.leftMargin + titleView.getMeasuredWidth();
            titleView.layout(getPaddingLeft() + lp.leftMargin, t, titleR, t + titleView.getMeasuredHeight());

            if (promptView != null && promptView.getVisibility() != GONE) {
                FrameLayout.LayoutParams promptLp = (FrameLayout.LayoutParams) promptView.getLayoutParams();
                int promptTop = getMeasuredHeight() / 2 - promptView.getMeasuredHeight() / 2;

                // E.g. width 300, title ending at 200, margin 8, prompt 60: 268 fits, so the
                // prompt spans 208–268; a title ending at 250 gives 318, so the prompt is pinned
                // to 240–300.
                if (titleR + promptLp.leftMargin + promptView.getMeasuredWidth() > getMeasuredWidth()) {
                    promptView.layout(getMeasuredWidth() - promptView.getMeasuredWidth(), promptTop, getMeasuredWidth(), promptTop + promptView.getMeasuredHeight());
                } else {
                    promptView.layout(titleR + promptLp.leftMargin, promptTop, titleR + promptLp.leftMargin + promptView.getMeasuredWidth(), promptTop + promptView.getMeasuredHeight());
                }
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Looked up here, after super has measured the children, and cached for later passes.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.tvTitle);
        }

        if (promptView == null) {
            promptView = (TextView) findViewById(R.id.tvPrompt);
        }

        if (scoreView == null) {
            scoreView = (TextView) findViewById(R.id.tvScore);
        }

        // E.g. width 300, score 40 with margins 4+4 leaves 252; prompt 50 with margins 8+0 leaves
        // 194.
        int w = getMeasuredWidth();
        if (scoreView != null && scoreView.getVisibility() != View.GONE) {
            FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) scoreView.getLayoutParams();
            w = w - scoreView.getMeasuredWidth() - mlp.leftMargin - mlp.rightMargin;
        }
        if (promptView != null && promptView.getVisibility() != View.GONE) {
            FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) promptView.getLayoutParams();
            w = w - promptView.getMeasuredWidth() - mlp.leftMargin - mlp.rightMargin;
        }


        if (titleView != null) {
            // Only shrinks: a title already within w keeps its measured width, and its height is
            // capped at this layout's height.
            if (titleView.getMeasuredWidth() > w) {
                titleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
            }
        }
    }
}
