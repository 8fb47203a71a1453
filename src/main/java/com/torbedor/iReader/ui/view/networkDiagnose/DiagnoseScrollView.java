/*
 * A ScrollView that, on each scroll step, checks whether an attached ShaderRotateView is still on
 * screen. It pauses the view's spin when it leaves sight and resumes it when it comes back. Until
 * setShaderRotateView is called, scrolling behaves like a plain ScrollView.
 */
package com.torbedor.iReader.ui.view.networkDiagnose;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class DiagnoseScrollView extends ScrollView {

    public ShaderRotateView rotateView;

    public DiagnoseScrollView(Context context) {
        this(context, null);
    }


    public DiagnoseScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiagnoseScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if(rotateView != null){
            Rect rect = new Rect();
            getHitRect(rect);
            // pause the spin while the view is scrolled out of sight
            if(rotateView.getLocalVisibleRect(rect)){
                // The isPaused checks mean pause() and resume() run only on a change of
                // visibility, not on every scroll pixel.
                if(rotateView.isPaused()){
                    rotateView.resume();
                }
            }else {
                if(!rotateView.isPaused()){
                    rotateView.pause();
                }
            }
        }
    }

    public void setShaderRotateView(ShaderRotateView shaderRotateView){
        rotateView = shaderRotateView;
    }
}
