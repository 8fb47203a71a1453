/*
 * Builds a row of five lock-screen playback buttons in code and arranges them with RelativeLayout
 * rules: play in the center, seek-back and seek-forward at the left and right edges, and previous
 * and next each centered in a container that fills the gap between a seek button and play. Every
 * button gets the same color matrix, and setViewClickListener hands one listener to all five, so
 * that listener must tell them apart, for example by the ids set here. Each of the three
 * constructors calls initViews, so all five fields are set once construction returns.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.guide.ImageViewSelector;
import com.torbedor.iReader.tools.Util;

public class LockScreenControlLayout extends RelativeLayout {
    /**
     * Each of these is assigned in initViews, and setViewClickListener uses all five.
     */
    public ImageViewSelector seekNextView;
    public ImageViewSelector playPreView;
    public ImageViewSelector playNextView;
    public ImageViewSelector seekPreView;
    public ImageViewSelector playView;

    public LockScreenControlLayout(Context context) {
        super(context);
        initViews(context);
    }

    public LockScreenControlLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public LockScreenControlLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * 子view 的添加
     * @param ctx 上下文
     */
    private void initViews(Context ctx){
        Resources res = ctx.getResources();
        // The cast truncates the dimension to whole pixels, and the value is used only as left and
        // right padding.
        int hP = (int) res.getDimension(R.dimen.lock_screen_control_layout_padding);
        // Clipping is turned off so children may draw past this layout's bounds and padding.
        setClipChildren(false);
        setClipToPadding(false);
        ColorMatrix matrix = new ColorMatrix();
        // Row-major 4x5 matrix in which red, green and blue are each multiplied by 0.95 and alpha
        // is kept, e.g. a channel of 255 becomes about 242.
        matrix.set(new float[] {
                0.95f,0,0,0,0,
                0,0.95f,0,0,0,
                0,0,0.95f,0,0,
                0,0,0,1,0 });
        setPadding(hP, 0, hP, 0);
        playView = new ImageViewSelector(ctx);
        // The ids must be set before the containers' LEFT_OF and RIGHT_OF rules read them through
        // getId.
        playView.setId(R.id.id_lock_screen_play);
        LayoutParams playViewLp = new LayoutParams(Util.dipToPixel(res, 56), Util.dipToPixel(res, 66));
        playView.setImageResource(R.drawable.lock_screen_play);
        playView.setColorMatrix(matrix);
        playViewLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(playView, playViewLp);
        seekPreView = new ImageViewSelector(ctx);
        seekPreView.setId(R.id.id_lock_screen_seek_pre);
        LayoutParams seekPreLp = new LayoutParams(Util.dipToPixel(res, 32), Util.dipToPixel(res, 32));
        seekPreView.setImageDrawable(res.getDrawable(R.drawable.lock_screen_seekby_negative));
        seekPreLp.addRule(RelativeLayout.CENTER_VERTICAL);
        seekPreView.setColorMatrix(matrix);
        addView(seekPreView, seekPreLp);
        seekNextView = new ImageViewSelector(ctx);
        seekNextView.setId(R.id.id_lock_screen_seek_next);
        LayoutParams seekNextLp = new LayoutParams(Util.dipToPixel(res, 32), Util.dipToPixel(res, 32));
        seekNextView.setImageDrawable(res.getDrawable(R.drawable.lock_screen_seekby_positive));
        seekNextLp.addRule(RelativeLayout.CENTER_VERTICAL);
        seekNextLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        seekNextView.setColorMatrix(matrix);
        addView(seekNextView, seekNextLp);

        // The container stretches between seek-back and play, and gravity centers the button
        // inside it, so the button sits midway in that gap.
        FrameLayout preContainer = new FrameLayout(ctx);
        LayoutParams playPreViewLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        playPreViewLp.addRule(RelativeLayout.LEFT_OF, playView.getId());
        playPreViewLp.addRule(RelativeLayout.RIGHT_OF, seekPreView.getId());
        playPreViewLp.addRule(RelativeLayout.CENTER_VERTICAL);
        playPreView = new ImageViewSelector(ctx);
        playPreView.setId(R.id.id_lock_screen_play_pre);
        FrameLayout.LayoutParams preLp = new FrameLayout.LayoutParams(Util.dipToPixel(res, 48), Util.dipToPixel(res, 54));
        playPreView.setImageResource(R.drawable.lock_screen_play_pre);
        preLp.gravity = Gravity.CENTER;
        playPreView.setColorMatrix(matrix);
        preContainer.addView(playPreView, preLp);
        addView(preContainer, playPreViewLp);

        FrameLayout nextContainer = new FrameLayout(ctx);
        LayoutParams playNextViewLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Mirror of the previous container, spanning the gap between play and seek-forward.
        playNextViewLp.addRule(RelativeLayout.RIGHT_OF, playView.getId());
        playNextViewLp.addRule(RelativeLayout.LEFT_OF, seekNextView.getId());
        playNextViewLp.addRule(RelativeLayout.CENTER_VERTICAL);
        playNextView = new ImageViewSelector(ctx);
        playNextView.setId(R.id.id_lock_screen_play_next);
        FrameLayout.LayoutParams nextLp = new FrameLayout.LayoutParams(Util.dipToPixel(res, 48), Util.dipToPixel(res, 54));
        playNextView.setImageResource(R.drawable.lock_screen_play_next);
        nextLp.gravity = Gravity.CENTER;
        playNextView.setColorMatrix(matrix);
        nextContainer.addView(playNextView, nextLp);
        addView(nextContainer, playNextViewLp);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes come only from the RelativeLayout rules set in initViews.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    /**
     * One listener is shared by all five buttons, and it replaces any listener set earlier on each
     * of them.
     */
    public void setViewClickListener(View.OnClickListener f){
        playView.setOnClickListener(f);
        seekPreView.setOnClickListener(f);
        seekNextView.setOnClickListener(f);
        playPreView.setOnClickListener(f);
        playNextView.setOnClickListener(f);
    }


}
