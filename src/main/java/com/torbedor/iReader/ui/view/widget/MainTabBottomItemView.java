/*
 * A bottom-tab view that paints nothing of its own and hands drawing, sizing, theme, red dot and
 * selection progress to an AnimatedIndicatorView. setTabType normally installs that drawable, and
 * until then almost every method does nothing. Selecting the tab runs a 0-to-1 ValueAnimator whose
 * duration comes from the drawable. Each animated value goes through setProgress, which forwards
 * it to the drawable and invalidates the view. Deselecting cancels the animation and resets
 * progress to 0.
 */
package com.torbedor.iReader.ui.view.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.tools.LOG;

import zalverel.live.TabLiveView;
import app.ui.anim.AnimatedIndicatorView;
import app.ui.anim.BookFlipView;
import app.ui.anim.BookstoreIconView;
import app.ui.anim.IconAvatarView;
import app.ui.anim.LoadingIconDrawable;
import app.ui.anim.LoadingView;
import app.ui.anim.RedPointItem;
import app.ui.anim.WelfareIconView;

public class MainTabBottomItemView extends View implements RedPointItem, OnThemeChangedListener, TabLiveView
{

    /**
     * Delegate that does all of the painting; it is null until setTabType or setTabDrawable runs,
     * and each method here checks for null before using it.
     */
    public AnimatedIndicatorView tabDrawable;

    /**
     * Created on the first selection and reused afterwards; its listeners read tabDrawable when
     * they fire, so they always act on the current drawable.
     */
    public ValueAnimator progressAnimator;

    public MainTabBottomItemView(Context context)
    {
        this(context, null);
    }

    /**
     * Plays progress from 0 to 1 over the drawable's duration; setSelected(true) calls it, and it
     * returns early while no drawable is set.
     */
    private void startProgressAnimation()
    {
        if (tabDrawable == null)
        {
            return;
        }
        // Listeners are attached only when the animator is created, so repeated selections do not
        // add duplicate callbacks.
        if (progressAnimator == null)
        {
            progressAnimator = ValueAnimator.ofFloat(0, 1);
            progressAnimator.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    // Start and end force exact 0 and 1, so the drawable always finishes fully
                    // selected whatever frame values came between.
                    setProgress(0);
                    LOG.e( "当前的的Drawable为：" + tabDrawable.getClass().getSimpleName() + "progress为：" + 0);
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    setProgress(1);
                    LOG.e("当前的的Drawable为：" + tabDrawable.getClass().getSimpleName() + "progress为：" + 1);
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {

                }
            });
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    setProgress((Float) animation.getAnimatedValue());
                }
            });
        }
        // end() jumps the animation to its final value and fires onAnimationEnd (progress 1);
        // start() then replays it from 0.
        if (progressAnimator.isRunning())
        {
            progressAnimator.end();
        }

        // The duration is read again on every start because the drawable may have been replaced
        // since the last run.
        progressAnimator.setDuration(tabDrawable.getDuration());
        progressAnimator.start();
    }

    public MainTabBottomItemView(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public MainTabBottomItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public IconAvatarView getAvatarHolder()
    {
        // Only a drawable of type IconAvatarView, which setTabType creates for code 7, is
        // returned; any other drawable, or none, gives null.
        if (tabDrawable instanceof IconAvatarView)
        {
            return (IconAvatarView) tabDrawable;
        }
        return null;
    }

    @Override
    public void setRedPointType(int type)
    {
    }

    @Override
    public void setRedPointShow(boolean show)
    {
        if (tabDrawable != null)
        {
            tabDrawable.setDotVisible(show);
            invalidate();
        }
    }

    @Override
    public boolean isRedPointShow()
    {
        return false;
    }

    @Override
    public boolean isRedPointDrawn()
    {
        // Reports what the delegate will actually draw, and false when no drawable is set.
        return tabDrawable != null ? tabDrawable.isDotVisible() : false;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (tabDrawable != null)
        {
            // Order matters: icon body first, then label, then dot, so the dot is painted on top.
            tabDrawable.onDraw(canvas);
            tabDrawable.drawLabel(canvas);
            tabDrawable.drawDot(canvas);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (tabDrawable != null)
        {
            // The measured size goes to the drawable so it can lay itself out inside the full view
            // bounds.
            tabDrawable.onSizeChanged(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    @Override
    public void onThemeChanged(boolean isNight)
    {
        if (tabDrawable != null)
        {
            tabDrawable.onThemeChanged(isNight);
        }
    }

    /**
     * Takes the animator's values in the range 0..1; invalidate() schedules onDraw to show the new
     * frame.
     */
    public void setProgress(float progress)
    {
        if (tabDrawable != null)
        {
            tabDrawable.setProgress(progress);
            invalidate();
        }
    }

    // The selection state is kept by the tab drawable; the view's own selected state is not updated.
    @Override
    public void setSelected(boolean selected)
    {
        if(tabDrawable != null) {
            tabDrawable.setBold(selected);
        }
       if (selected)
        {
            startProgressAnimation();
        } else
        {
            if (progressAnimator != null && progressAnimator.isRunning())
            {
                // Animator.cancel() also calls onAnimationEnd, which sets progress to 1, so the
                // setProgress(0) that follows is needed to show the deselected state.
                progressAnimator.cancel();
            }
            setProgress(0);
            if (tabDrawable != null)
            {
                LOG.e("当前的的Drawable为：" + tabDrawable.getClass().getSimpleName() + "progress为：" + 0);
            }
        }
        if(tabDrawable != null)
            tabDrawable.setBold(selected);
    }

    /**
     * Only stores the drawable; the host view and text are set in setTabType.
     */
    public void setTabDrawable(AnimatedIndicatorView tabDrawable)
    {
        this.tabDrawable = tabDrawable;
    }

    public AnimatedIndicatorView getTabDrawable()
    {
        return tabDrawable;
    }

    /**
     * Codes 0, 1, 5, 6 and 7 each pick their own drawable, and any other code (2, for example)
     * gets LoadingView; code 7 also gives the view a fixed ID.
     */
    public void setTabType(int code,String tabName)
    {
        switch (code)
        {
            case 0:
                setTabDrawable(new WelfareIconView());
                break;
            case 1:
                setTabDrawable(new BookstoreIconView());
                break;
            case 5:
                setTabDrawable(new BookFlipView());
                break;
            case 6:
                setTabDrawable(new LoadingIconDrawable());
                break;
            case 7:
                setTabDrawable(new IconAvatarView());
                setId(R.id.id_main_bottom_tab_live);
                break;
            default:
                setTabDrawable(new LoadingView());
                break;
        }
        // Runs after the switch, so whichever drawable was chosen is linked to this view and gets
        // the tab name.
        getTabDrawable().setHostView(this);
        getTabDrawable().setText(tabName);
    }
}
