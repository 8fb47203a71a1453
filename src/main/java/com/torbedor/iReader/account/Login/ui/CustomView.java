/*
 * Draws an animated green stroke path: startAnimation grows a two-segment line over one second and
 * rebuilds the path on each frame, while onDraw strokes whatever path exists.
 */
package com.torbedor.iReader.account.Login.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.torbedor.iReader.tools.Util;

public class CustomView extends View {

    /**
     * Outline-only paint, 7 pixels wide and anti-aliased; its color is set in onDraw.
     */
    public Paint strokePaint = new Paint();
    public Path path = new Path();
    public ValueAnimator animator;

    public CustomView(Context context) {
        super(context);
        initPaint();
    }

    public CustomView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CustomView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint(){
        strokePaint.setStyle(Paint.Style.STROKE);							//设置为空心
        strokePaint.setStrokeWidth(7f);										//边框宽度
        strokePaint.setAntiAlias(true);
    }

    public void startAnimation() {
        // Each call creates a new animator. This first moveTo is dropped on the first update,
        // which resets the path and starts again at the same point.
        path.moveTo(Util.dipToPixel2(11),Util.dipToPixel2(18));

        animator = ValueAnimator.ofFloat(Util.dipToPixel2(11),Util.dipToPixel2(24));
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float load = (float) animation.getAnimatedValue();
                // offset grows linearly from 0 to dipToPixel2(24) minus dipToPixel2(11). Below
                // turn, one down-right diagonal of offset on each axis is drawn; past turn, that
                // diagonal stops at turn and an up-right line of offset minus turn follows, so the
                // stroke bends at turn.
                float offset = load - Util.dipToPixel2(11);
                float turn = Util.dipToPixel2(2);
                path.reset();
                path.moveTo(Util.dipToPixel2(11),Util.dipToPixel2(18));
                if(offset < turn){
                    path.rLineTo(offset,offset);
                }else {
                    path.rLineTo(turn,turn);
                    path.rLineTo(offset - turn,-(offset - turn));
                }
                // postInvalidate requests a redraw, so onDraw picks up the rebuilt path.
                postInvalidate();
            }
        });
        animator.start();
    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);


        strokePaint.setColor(Color.parseColor("#6EC282"));
        // Before startAnimation the path is empty, so nothing is drawn.
        canvas.drawPath(path,strokePaint);
    }
}
