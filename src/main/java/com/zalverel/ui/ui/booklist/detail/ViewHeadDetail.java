/*
 * Draws a header banner made of a solid-coloured background with a centred bitmap, an optional
 * full-size image in slot 4, and up to four cover images in slots 0 to 3 laid out in an
 * overlapping row. All sizes are computed once in the constructor from the display width, and
 * onMeasure reports them. setDrawable stores an image and restarts the shared FadeAnimation. At
 * draw time, each slot's alpha is animationProgress plus that slot's entry in slotAlphas, capped
 * at fully opaque. reset empties every slot.
 */
package com.zalverel.ui.ui.booklist.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ViewHeadDetail extends AppCompatImageView {

    /**
     * This is 20dp in pixels and serves as the left and right margin of the cover row.
     */
    public static final int padding = Util.dipToPixel2(APP.getAppContext(), 20);
    public Paint paint;
    public FadeAnimation fadeAnimation = new FadeAnimation();
    public float screenWidth, totalHeight, backgroundX,
            gap, smallGap, cellWidth, animationProgress;
    public int contentOffset;
    public float slot0Width, slot1Width, slot2Width, slot3Width,
            slot0Height, slot1Height, slot2Height, slot3Height,
            slot0Y, slot1Y, slot2Y, slot3Y;
    public  Bitmap headBackground;
    public Rect clipRect;
    public BitmapDrawable slotDrawable0, slotDrawable1, slotDrawable2, slotDrawable3, slotDrawable4;
    /**
     * A value of -1 marks a slot that has never started fading. A value of 0 marks the slot that
     * the current animation is fading in. A positive value is progress carried over from earlier
     * animations, so the slot reaches opaque sooner.
     */
    public float[] slotAlphas = {-1.0f, -1.0f, -1.0f, -1.0f, -1.0f};
    /**
     * Holds a caller-supplied string for each slot index. The view only stores these tags and
     * never reads them itself.
     */
    public Map<Integer, String> drawableTags = new HashMap<Integer, String>();

    public class FadeAnimation extends Animation {

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // The Transformation is left untouched, so the view itself does not move. Only this
            // progress changes, and postInvalidate triggers the redraw that uses it.
            animationProgress = interpolatedTime;
            postInvalidate();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setDuration(500);// 动画时间
        }
    }

    /**
     * Moves the four cover rows and the total height by the same amount. The measured height picks
     * up the new totalHeight at the next measure pass.
     */
    public void offsetY(int offset) {
        slot0Y = slot0Y + offset;
        slot1Y = slot1Y + offset;
        slot2Y = slot2Y + offset;
        slot3Y = slot3Y + offset;
        totalHeight = totalHeight + offset;
    }

    private void initSizes(Context context) {
        paint = new Paint();
        screenWidth = DeviceInfor.DisplayWidth();
        // Splits the usable width into 4.125 units. Example: a screen 1080 wide with 60 of padding
        // gives 960 / 4.125 ≈ 232.7 per unit. That yields slot 0 at about 261.8 by 348.2, slot 1
        // at about 303.7 by 403.9, a gap of 64.0, a small gap of about 29.1, and a total height of
        // about 572.2.
        cellWidth = (screenWidth - padding * 2) / 4.125f;
        slot0Width = slot2Width = 1.125f * cellWidth;
        slot0Height = slot2Height = 1.33f * slot0Width;
        gap = cellWidth * 44f / 160f;
        smallGap = gap * 5f / 11f;
        slot1Width = slot3Width = 1.16f * slot0Width;
        slot1Height = slot3Height = 1.16f * slot0Height;
        totalHeight = 8.5f * slot3Height / 6f;
        // Covers are bottom-aligned at totalHeight, so the taller slots 1 and 3 start higher. In
        // the example, slot 0 starts at about 224.0 and slot 1 at about 168.3.
        slot2Y = slot0Y = totalHeight - slot0Height;
        slot3Y = slot1Y = totalHeight - slot1Height;

        headBackground = VolleyLoader.getInstance().get(context, R.drawable.booklist_detail_head_bg);
        if (headBackground != null) {
            backgroundX = (screenWidth - headBackground.getWidth()) / 2;
        }
    }

    /**
     * mode is the number of covers in use, and the offset centres that many covers on the screen.
     * Any other mode keeps the previous offset. Example with mode 1: (1080 - 261.8) / 2 - 60 ≈
     * 349.
     */
    public void computeContentOffset(int mode) {
        switch (mode) {
            case 1:
                contentOffset = (int) ((screenWidth - slot0Width) / 2 - (float) padding);
                break;
            case 2:
                contentOffset = (int) ((screenWidth - slot0Width - slot1Width + gap) / 2 - (float) padding);
                break;
            case 3:
                contentOffset = (int) ((screenWidth - slot0Width - slot1Width - slot2Width + smallGap + gap) / 2 - (float) padding);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The rectangle spans the whole view and is used as the background fill in onDraw.
        clipRect = new Rect(0, 0, this.getWidth(), this.getHeight());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored, and the precomputed screen width and total height are
        // always reported.
        this.setMeasuredDimension((int) screenWidth, (int) totalHeight);
    }

    public ViewHeadDetail(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSizes(context);
    }

    public ViewHeadDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSizes(context);
    }

    public ViewHeadDetail(Context context) {
        super(context);
        initSizes(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The background is drawn only while the slot 4 image is not yet fully opaque, because
        // once it is opaque it covers the entire view.
        if (headBackground != null && animationProgress + slotAlphas[4] < 1) {
            paint.setARGB(255, 238, 110, 89);
            canvas.drawRect(clipRect, paint);
            // The integer height is scaled by 3/2 using integer division, which places the
            // bitmap's top 1.5 bitmap heights above the view's bottom edge.
            canvas.drawBitmap(headBackground, backgroundX, totalHeight - headBackground.getHeight() * 3 / 2, paint);
        }

        if (slotDrawable4 != null) {
            if (animationProgress + slotAlphas[4] > 1) {
                slotDrawable4.setAlpha(0xFF);
            } else {
                // Example: with a progress of 0.4 and an offset of 0.4, the alpha is 0.8 × 255 =
                // 204.
                slotDrawable4.setAlpha((int) ((animationProgress + slotAlphas[4]) * 255));
            }

            slotDrawable4.setBounds(0, 0, this.getWidth(), this.getHeight());
            slotDrawable4.draw(canvas);
        }

        // The save comes after the shift, so each slot's save and restore returns to the shifted
        // origin.
        canvas.translate(padding + contentOffset, 0);
        canvas.save();
        // Slots are drawn from 3 down to 0, so each lower-numbered cover paints over the one to
        // its right. Adjacent covers overlap by gap, then smallGap, then gap.
        if (slotDrawable3 != null) {
            canvas.save();
            // In the example, this puts slot 3 at x ≈ 261.8 + 303.7 + 261.8 - 29.1 - 128 = 670.2.
            canvas.translate(slot0Width + slot1Width + slot2Width - smallGap - gap * 2, slot3Y);
            slotDrawable3.setBounds(0, 0, (int) slot3Width, (int) slot3Height);
            if (animationProgress + slotAlphas[3] > 1) {
                slotDrawable3.setAlpha(0xFF);
            } else {
                slotDrawable3.setAlpha((int) ((animationProgress + slotAlphas[3]) * 255));
            }
            slotDrawable3.draw(canvas);
            canvas.restore();
        }

        if (slotDrawable2 != null) {
            canvas.save();
            // In the example, slot 2 lands at x ≈ 472.4. Slot 1 lands at x ≈ 197.8, overlapping
            // slot 0 by gap.
            canvas.translate(slot0Width + slot1Width - smallGap - gap, slot2Y);
            slotDrawable2.setBounds(0, 0, (int) slot2Width, (int) slot2Height);
            if (animationProgress + slotAlphas[2] > 1) {
                slotDrawable2.setAlpha(0xFF);
            } else {
                slotDrawable2.setAlpha((int) ((animationProgress + slotAlphas[2]) * 255));
            }
            slotDrawable2.draw(canvas);
            canvas.restore();
        }

        if (slotDrawable1 != null) {
            canvas.save();
            canvas.translate(slot0Width - gap, slot1Y);
            slotDrawable1.setBounds(0, 0, (int) slot1Width, (int) slot1Height);
            if (animationProgress + slotAlphas[1] > 1) {
                slotDrawable1.setAlpha(0xFF);
            } else {
                slotDrawable1.setAlpha((int) ((animationProgress + slotAlphas[1]) * 255));
            }
            slotDrawable1.draw(canvas);
            canvas.restore();
        }

        if (slotDrawable0 != null) {
            canvas.save();
            canvas.translate(0, slot0Y);
            slotDrawable0.setBounds(0, 0, (int) slot0Width, (int) slot0Height);
            if (animationProgress + slotAlphas[0] > 1) {
                slotDrawable0.setAlpha(0xFF);
            } else {
                slotDrawable0.setAlpha((int) ((animationProgress + slotAlphas[0]) * 255));
            }
            slotDrawable0.draw(canvas);
            canvas.restore();
        }
        canvas.restore();
    }

    /**
     * An index with no tag gives an empty string instead of null.
     */
    public String getDrawableTag(int index) {
        if (drawableTags.containsKey(index))
            return drawableTags.get(index);
        else
            return "";
    }

    public void setDrawableTag(int index, String tag) {
        drawableTags.put(index, tag);
    }

    public float getTotalHeight() {
        return totalHeight;
    }

    /**
     * Clears all slots and their fade state. With a progress of 1 and every offset at -1, each
     * alpha sum is 0 and the background is drawn again.
     */
    public void reset() {
        slotDrawable0 = slotDrawable1 = slotDrawable2 = slotDrawable3 = slotDrawable4 = null;
        Arrays.fill(slotAlphas, -1);
        animationProgress = 1;
        contentOffset = 0;
        drawableTags.clear();
        invalidate();
    }

    /**
     * 位图渐现
     */
    public void startSlotAnimation(Animation animation, int which) {
        // Before the shared animation restarts from 0, the progress already reached is added to
        // each slot that is partly faded in. Example: slot 0 at offset 0 with progress 0.4 becomes
        // 0.4, so it keeps fading from 40% instead of jumping back to transparent.
        for (int i = 0; i < slotAlphas.length; i++) {
            if (slotAlphas[i] != -1 && slotAlphas[i] < 1) {
                slotAlphas[i] = slotAlphas[i] + animationProgress;
            }
        }
        // A slot whose offset has already reached 1 stays opaque. A new slot at -1, or one still
        // fading, starts again from 0.
        if (slotAlphas[which] < 1) {
            slotAlphas[which] = 0;
        }
        // Starting the animation makes applyTransformation report progress from 0 again.
        super.startAnimation(animation);
    }

    /**
     * An index outside 0 to 4 stores nothing, and startSlotAnimation then throws
     * ArrayIndexOutOfBoundsException when it reads slotAlphas.
     */
    public void setDrawable(int which, BitmapDrawable drawable) {
        switch (which) {
            case 0:
                slotDrawable0 = drawable;
                break;
            case 1:
                slotDrawable1 = drawable;
                break;
            case 2:
                slotDrawable2 = drawable;
                break;
            case 3:
                slotDrawable3 = drawable;
                break;
            case 4:
                slotDrawable4 = drawable;
                break;
        }
        startSlotAnimation(fadeAnimation, which);
    }
}
