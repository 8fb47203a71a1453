/*
 * Shows an icon with a label and plays a hand-drawn "like" animation lasting 625 ms.
 * playLikeAnimation resets the icon and text to their plain look, then runs one reused
 * ObjectAnimator. The animator sends a float from 0 to 625 through the "animateProgress" property
 * to setAnimateProgress, which stores it in progress and calls invalidate. onDraw turns progress
 * into the icon's scale and alpha, switches once to the highlighted icon and accent text colour,
 * and draws three short rays above the icon for part of the run. The end listener puts the icon
 * back to full scale and opacity.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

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

public class BookListItemActionView extends FrameLayout {
    public final ImageView imageView;
    public final TextView textView;
    @Nullable
    public ObjectAnimator animator;

    public float progress;
    public int strokeWidth, rayLength, cornerRadius, offset;
    public Paint paint;
    public RectF rect;
    /**
     * Used both as the duration and as the end value. With the linear interpolator, progress
     * therefore equals the milliseconds elapsed, so 300 means 300 ms in.
     */
    public static final long ANIMATION_DURATION = 625l;
    public boolean highlighted;

    public BookListItemActionView(@NonNull Context context) {
        super(context);
        // inflate with a root and attach returns that root, so view is this layout itself and the
        // background below is set on it.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.booklist_detail_item_action, this);
        imageView = view.findViewById(R.id.imageView);
        textView = view.findViewById(R.id.textView);
        view.setBackground(Util.getItemBackground());
        init();
    }

    public BookListItemActionView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.booklist_detail_item_action, this);
        imageView = view.findViewById(R.id.imageView);
        textView = view.findViewById(R.id.textView);
        view.setBackground(Util.getItemBackground());
        init();
    }

    public BookListItemActionView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.booklist_detail_item_action, this);
        imageView = view.findViewById(R.id.imageView);
        textView = view.findViewById(R.id.textView);
        view.setBackground(Util.getItemBackground());
        init();
    }

    private void init() {
        strokeWidth = Util.dipToPixel2(2);
        rayLength = Util.dipToPixel2(6);
        cornerRadius = Util.dipToPixel2(1);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rect = new RectF();
        offset = Util.dipToPixel2(8);
        highlighted = false;

        paint.setColor(Color.parseColor("#E8554D"));
    }

    public void playLikeAnimation() {
        // Taps made during a run are ignored rather than restarting the animation partway through.
        if (animator != null && animator.isRunning()) {
            return;
        }
        imageView.setImageResource(R.drawable.booklist_detail_like);
        textView.setTextColor(getResources().getColor(R.color.item_h2_text_color));
        // Cleared so that onDraw swaps to the highlighted icon again once progress passes 150.
        highlighted = false;
        if (animator == null) {
            // Built lazily on the first play. The property name "animateProgress" is resolved by
            // reflection to setAnimateProgress, which is why that setter carries @Keep.
            animator = ObjectAnimator.ofObject(this, "animateProgress", new FloatEvaluator(), 0, ANIMATION_DURATION);
            animator.setDuration(ANIMATION_DURATION);
            animator.setInterpolator(new LinearInterpolator());
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Needed because at progress 625 no scale branch in onDraw matches, so the
                    // icon could keep a value just under 1.
                    imageView.setScaleX(1f);
                    imageView.setScaleY(1f);
                    imageView.setAlpha(1f);
                }
            });
        }
        // Resets the range before every start, so each play runs again from 0.
        animator.setFloatValues(0f, (float) ANIMATION_DURATION);
        animator.start();
    }

    @Keep
    public void setAnimateProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Icon shrinks out, switches to highlight, pops to 1.2x and settles back to 1x
        if (progress < 150f) {
            float scale = Math.max(0, 1 - progress / 150);
            imageView.setScaleX(scale);
            imageView.setScaleY(scale);
            imageView.setAlpha(scale);
        } else if (progress < 375f) {
            if (!highlighted) {
                highlighted = true;
                imageView.setImageResource(R.drawable.booklist_detail_like_highlight);
                textView.setTextColor(getResources().getColor(R.color.color_FFE8554D));
                imageView.setAlpha(1f);
            }

            float scale = Math.max(0, (progress - 150) / 225) * 1.2f;
            imageView.setScaleX(scale);
            imageView.setScaleY(scale);
        } else if (progress < 500) {
            float scale = Math.max(0, (1.2f - (progress - 375f) / 125f * 0.3f));
            imageView.setScaleX(scale);
            imageView.setScaleY(scale);
        } else if(progress < 625) {
            // Rises from 0.9 back to 1.0 over 500 to 625.
            float scale = Math.max(0, 0.9f + (progress - 500f) / 125f * 0.1f);
            imageView.setScaleX(scale);
            imageView.setScaleY(scale);
        }

        // Rays are drawn only while progress is between 250 and 650. Because the run ends at 625,
        // they show from 250 to the end.
        if ((progress < 250 || progress >= 650)) {
            return;
        }

        // Three rays above the icon: one upright and two rotated by 30 degrees
        int centerX = (imageView.getLeft() + imageView.getRight()) / 2 + Util.dipToPixel2(1);
        int centerY = imageView.getTop() + Util.dipToPixel2(8);
        float top, bottom;
        if (progress <= 375f) {
            // The ray grows from its base outward. At 250 top equals bottom, so the length is 0;
            // at 375 it reaches the full rayLength. The ray spans from offset to offset +
            // rayLength above centerY.
            top = centerY - offset - rayLength + Math.max(0, (375f - progress) / 125f * rayLength);
            bottom = centerY - offset;
        } else {
            // The ray retracts, with its base moving up to meet its tip. At 375 the length is
            // still full; from 500 on, max clamps to 0 and the rect has zero height.
            bottom = centerY - offset - rayLength
                    + Math.max(0, (500f - progress) / 125f * rayLength);
            top = centerY - rayLength - offset;
        }
        // The rect is strokeWidth wide and centred on centerX.
        rect.set(centerX - strokeWidth / 2f, top, centerX + strokeWidth / 2f, bottom);
        canvas.save();
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        canvas.restore();

        canvas.save();
        // Rotating about (centerX, centerY), a point below the ray, fans the side rays out from
        // that point.
        canvas.rotate(30f, centerX, centerY);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        canvas.restore();

        canvas.save();
        canvas.rotate(-30f, centerX, centerY);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        canvas.restore();
    }

}
