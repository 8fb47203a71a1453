/*
 * Action button for a book list item whose like animation is driven by one progress value.
 * playLikeAnimation resets the icon and text to the plain state and runs an ObjectAnimator from 0
 * to 625 that calls setAnimateProgress, which stores the value and invalidates. onDraw reads
 * mProgress to scale and fade the icon, swap in the highlighted icon and text color once, and draw
 * three spark strokes above it. When the animator ends, the icon's scale and alpha go back to 1.
 */
package com.zalverel.ui.ui.booklist.detail;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;

/**
 * 书单条目操作按钮，带点赞动画
 */

public class BookListItemActionView extends FrameLayout {

    public final ImageView mImageView;
    public final TextView mTextView;

    /**
     * All three constructors do the same setup, so a change to one must be made to all.
     */
    public BookListItemActionView(@NonNull Context context) {
        super(context);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.booklist_detail_item_action, this);
        mImageView = (ImageView) view.findViewById(R.id.imageView);
        mTextView = (TextView) view.findViewById(R.id.textView);
        view.setBackground(Util.getItemBackground());
        // Spark sizes in pixels: 2dp stroke, 6dp length, 1dp corner radius, and an 8dp gap from
        // the pivot.
        mSparkStroke = Util.dipToPixel2(2);
        mSparkSize = Util.dipToPixel2(6);
        mSparkRadius = Util.dipToPixel2(1);
        mSparkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSparkRect = new RectF();
        mInset = Util.dipToPixel2(8);
        mIsHighlight = false;
        mSparkPaint.setColor(Color.parseColor("#E8554D"));
    }

    public BookListItemActionView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.booklist_detail_item_action, this);
        mImageView = (ImageView) view.findViewById(R.id.imageView);
        mTextView = (TextView) view.findViewById(R.id.textView);
        view.setBackground(Util.getItemBackground());
        mSparkStroke = Util.dipToPixel2(2);
        mSparkSize = Util.dipToPixel2(6);
        mSparkRadius = Util.dipToPixel2(1);
        mSparkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSparkRect = new RectF();
        mInset = Util.dipToPixel2(8);
        mIsHighlight = false;
        mSparkPaint.setColor(Color.parseColor("#E8554D"));
    }

    public BookListItemActionView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.booklist_detail_item_action, this);
        mImageView = (ImageView) view.findViewById(R.id.imageView);
        mTextView = (TextView) view.findViewById(R.id.textView);
        view.setBackground(Util.getItemBackground());
        mSparkStroke = Util.dipToPixel2(2);
        mSparkSize = Util.dipToPixel2(6);
        mSparkRadius = Util.dipToPixel2(1);
        mSparkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSparkRect = new RectF();
        mInset = Util.dipToPixel2(8);
        mIsHighlight = false;
        mSparkPaint.setColor(Color.parseColor("#E8554D"));
    }

    public float mProgress;
    @Nullable
    public ObjectAnimator mAnimator;

    public void playLikeAnimation() {
        // A tap during a run is ignored, so a run is never restarted midway.
        if (mAnimator != null && mAnimator.isRunning()) {
            return;
        }
        mImageView.setImageResource(R.drawable.booklist_detail_like);
        mTextView.setTextColor(getResources().getColor(R.color.item_h2_text_color));
        // Cleared so the highlight swap in onDraw happens again on this run.
        mIsHighlight = false;
        if (mAnimator == null) {
            // The animator finds setAnimateProgress by reflection from the property name; it is
            // built once and reused.
            mAnimator = ObjectAnimator.ofObject(this, "animateProgress", new FloatEvaluator(), 0, (long) DURATION);
            mAnimator.setDuration((long) DURATION);
            mAnimator.setInterpolator(new LinearInterpolator());
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mImageView.setScaleX(1f);
                    mImageView.setScaleY(1f);
                    mImageView.setAlpha(1f);
                }
            });
        }
        // Progress runs linearly from 0 to 625 over 625 ms, so one progress unit is one
        // millisecond.
        mAnimator.setFloatValues(0, (float)DURATION);
        mAnimator.start();
    }

    public static final long DURATION = 625L;
    public int mSparkStroke;
    public RectF mSparkRect;
    public int mSparkSize;
    public int mSparkRadius;
    public int mInset;
    public boolean mIsHighlight;
    public Paint mSparkPaint;

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 0–150: shrink and fade, e.g. at 75 scale and alpha are 0.5; at progress 0 the icon is
        // full size.
        if (mProgress < 150) {
            float scaleValue = Math.max(0, 1 - mProgress / 150);
            mImageView.setScaleX(scaleValue);
            mImageView.setScaleY(scaleValue);
            mImageView.setAlpha(scaleValue);
        } else if (mProgress < 375) {
            if (!mIsHighlight) {
                mIsHighlight = true;
                mImageView.setImageResource(R.drawable.booklist_detail_like_highlight);
                mTextView.setTextColor(getResources().getColor(R.color.color_FFE8554D));
                mImageView.setAlpha(1f);
            }
            // 150–375: grows from 0 to 1.2, e.g. at 262.5 the scale is 0.6.
            float scaleValue = Math.max(0, (mProgress - 150) / 225) * 1.2f;
            mImageView.setScaleX(scaleValue);
            mImageView.setScaleY(scaleValue);
        } else if (mProgress < 500) {
            // 375–500: settles from 1.2 down to 0.9, e.g. at 437.5 the scale is 1.05.
            float scaleValue = 1.2f - (mProgress - 375) / 125 * 0.3f;
            scaleValue = Math.max(0, scaleValue);
            mImageView.setScaleX(scaleValue);
            mImageView.setScaleY(scaleValue);
        } else if (mProgress < 625) {
            // 500–625: grows from 0.9 back to 1.0; at exactly 625 no branch applies, and the end
            // listener restores scale 1.
            float scaleValue = 0.9f + (mProgress - 500) / 125 * 0.1f;
            scaleValue = Math.max(0, scaleValue);
            mImageView.setScaleX(scaleValue);
            mImageView.setScaleY(scaleValue);
        }
        // Sparks show from 250; the 650 bound lies above the animator's 625 maximum, so they stay
        // until the end.
        if (mProgress >= 250 && mProgress < 650) {
            // Spark origin: 1dp right of the icon's horizontal center and 8dp below its top.
            int x = (mImageView.getLeft() + mImageView.getRight()) / 2 + Util.dipToPixel2(1);
            int pivotY = mImageView.getTop() + Util.dipToPixel2(8);
            float topY;
            float bottomY;
            if (mProgress <= 375) {
                // 出现
                topY = pivotY - mInset - mSparkSize + Math.max(0, (375 - mProgress) / 125 * mSparkSize);
                bottomY = pivotY - mInset;
            } else {
                // Vanishing: the top stays at the far end while the bottom rises to meet it,
                // reaching zero length at 500 and staying there.
                bottomY = Math.max(0, (500 - mProgress) / 125 * mSparkSize) + (pivotY - mInset - mSparkSize);
                topY = pivotY - mSparkSize - mInset;
            }
            mSparkRect.set(x - mSparkStroke / 2f, topY, x + mSparkStroke / 2f, bottomY);
            // Each copy is drawn between save and restore so the ±30° rotations about (x, pivotY)
            // don't accumulate, giving a fan of three sparks.
            canvas.save();
            canvas.drawRoundRect(mSparkRect, mSparkRadius, mSparkRadius, mSparkPaint);
            canvas.restore();
            canvas.save();
            canvas.rotate(30, x, pivotY);
            canvas.drawRoundRect(mSparkRect, mSparkRadius, mSparkRadius, mSparkPaint);
            canvas.restore();
            canvas.save();
            canvas.rotate(-30, x, pivotY);
            canvas.drawRoundRect(mSparkRect, mSparkRadius, mSparkRadius, mSparkPaint);
            canvas.restore();
        }
    }

    @Keep
    public void setAnimateProgress(float progress) {
        mProgress = progress;
        invalidate();
    }

}
