package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.vellelor.cata.bkyd.R;

/**
 * The magazine issue list, a panel sliding in from the right over the page. A touch beside the
 * panel is reported to the touch callback.
 */
public class MagazineView extends FrameLayout {

    public IOnTouchCallBackListener touchCallBackListener;

    public interface IOnTouchCallBackListener {
        void OnTouchCallBack();
    }

    public MagazineView(Context context) {
        super(context);
    }

    public MagazineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchCallBackListener(IOnTouchCallBackListener listener) {
        touchCallBackListener = listener;
    }

    private View getPanel() {
        View panel = findViewById(R.id.magazine_ll);
        return panel != null ? panel : this;
    }

    public void enter() {
        getPanel().startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_magazine_in));
    }

    /**
     * Slides the panel out, then takes the view off the screen.
     */
    public void dismiss() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_magazine_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (getParent() instanceof ViewGroup) {
                            ((ViewGroup) getParent()).removeView(MagazineView.this);
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        getPanel().startAnimation(animation);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View panel = getPanel();
        boolean outside = panel != this && (event.getX() < panel.getLeft() || event.getX() > panel.getRight()
                || event.getY() < panel.getTop() || event.getY() > panel.getBottom());
        if (outside && event.getAction() == MotionEvent.ACTION_UP && touchCallBackListener != null) {
            touchCallBackListener.OnTouchCallBack();
        }
        return true;
    }
}
