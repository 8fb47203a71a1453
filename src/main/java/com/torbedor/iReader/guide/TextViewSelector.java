/*
 * Draws its text through a colour filter while pressed. Touch dispatch calls setPressed on down
 * and up. setPressed swaps the paint's filter between the prebuilt pressedFilter and none, then
 * redraws.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 按下时给文字加上颜色滤镜的TextView.
 *
 */
public class TextViewSelector extends TextView {
	public ColorMatrixColorFilter pressedFilter;

    public TextViewSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColorFilter();
    }
    
    public TextViewSelector(Context context) {
        super(context);
        initColorFilter();
    }
    
    private final void initColorFilter(){
        // 按下的时候, 需要显示不同的色彩效果.
        ColorMatrix pressedMatrix = new ColorMatrix();
		// In a ColorMatrix each RGB channel is multiplied by its diagonal value and the
		// fifth-column value is added, while alpha passes through unchanged, so a red of 200
		// becomes 160.7.
		float[] colorTransform = {0.80F, 0, 0, 0, 0.70F,
				0, 0.80F, 0, 0, 0.70F,
				0, 0, 0.80F, 0, 0.70F,
				0, 0, 0, 1, 0};
		
        pressedMatrix.set(colorTransform);	// 设置颜色变换矩阵. 
        pressedFilter = new ColorMatrixColorFilter(pressedMatrix);	// 用于控制文字的颜色特效. 
    }
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The superclass handles the event first, so normal TextView touch handling and its return
		// value are kept.
		boolean yes = super.dispatchTouchEvent(event);
		int action = event.getAction();
		switch(action){
		case MotionEvent.ACTION_DOWN:
			//我们使用了自身的setPressed方法用于控制其变灰.
			setPressed(true);
			break;
		case MotionEvent.ACTION_UP:
			// 释放touch事件.
			setPressed(false);
			break;
		}
		return yes;
	}
	
    @Override
    public void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    }
	
    // called by system.
	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		
		if(pressed)
			getPaint().setColorFilter(pressedFilter);
		else 
			getPaint().setColorFilter(null);
		// Redraws at once so the new filter shows without waiting for another invalidation.
		invalidate();
	}
}
