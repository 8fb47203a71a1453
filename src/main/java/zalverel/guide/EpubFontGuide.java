/*
 * Shows a one-time hint overlay for the EPUB font icon. Construction inflates the layout, pushes
 * the icon below the status bar when there is one, and records in SPHelperTemp that the guide has
 * been shown. show() pops the icon in with a scale and fade. After 100 ms it starts an endless
 * small sideways wobble if the root view is attached, and it queues an auto-hide for 3 s later
 * through handler message 1. hide() runs on that timer or on the first touch of the root view. It
 * cancels the timer, shrinks and fades the icon over 200 ms, then detaches the root view. The
 * caller must add getView() to a parent for the wobble and the detach to take effect.
 */
package zalverel.guide;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.tools.Util;


/**
 * 教程：EPUB 字体
 */
public class EpubFontGuide {
    /**
     * The inflated root; it is attached by whoever calls getView().
     */
    public View rootView;
    public View iconView;

    public Handler handler;
    /**
     * Set by hide() and checked by the touch listener, so touches during the exit animation do not
     * start hide() again.
     */
    public boolean dismissed;

    public EpubFontGuide(Context context, boolean hasStatusBar) {
        initView(context, hasStatusBar);
    }

    private void initView(Context context, boolean hasStatusBar) {
        rootView = View.inflate(context, R.layout.guide_epub_font, null);
        // Returning false leaves the touch unconsumed by this listener.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (rootView.getParent() != null && !dismissed) {
                    hide();
                }
                return false;
            }
        });

        iconView = rootView.findViewById(R.id.iv_epub_font);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
        // The margin is 9 dp converted by Util.dipToPixel2, plus the status bar height when
        // hasStatusBar is true.
        lp.topMargin = hasStatusBar ? Util.getStatusBarHeight() + Util.dipToPixel2(IreaderApplication
                .getInstance(), 9) : Util.dipToPixel2
                (IreaderApplication.getInstance(), 9);
        // Written at construction, even if show() is never called.
        SPHelperTemp.getInstance().setBoolean("guide_epub_font", true);

        // The no-argument Handler binds to the constructing thread's Looper, so this must be built
        // on a Looper thread. Any message it receives calls hide().
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                hide();
            }
        };
    }

    public void show() {
        // Pivot (1, 0.5) relative to self: the icon grows out from the middle of its right edge.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setInterpolator(new AccelerateInterpolator());
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        animationSet.setDuration(300);
        animationSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the 100 ms delay the attachment check stops an endless animation from
                // starting on a view that was already removed.
                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAttached()) {
                            // Shifts left by 2% of the icon's width and back, 400 ms each way,
                            // until hide() clears it.
                            TranslateAnimation translateAnimation = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.02f,
                                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                            translateAnimation.setDuration(400);
                            translateAnimation.setRepeatMode(Animation.REVERSE);
                            translateAnimation.setRepeatCount(Animation.INFINITE);
                            iconView.startAnimation(translateAnimation);
                        }

                    }
                }, 100);
            }
        });
        iconView.startAnimation(animationSet);
        // Auto-hide fires 3000 ms after show() begins, unless hide() runs first and removes it.
        handler.sendEmptyMessageDelayed(1, 3000);
    }

    public View getView() {
        return rootView;
    }

    public void hide() {
        dismissed = true;
        // Cancels the pending auto-hide so a touch-triggered hide is not followed by a second one.
        handler.removeMessages(1);
        // Stops the endless wobble before the exit animation replaces it.
        iconView.clearAnimation();
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        animationSet.setInterpolator(new AccelerateInterpolator());
        animationSet.setDuration(200);
        iconView.startAnimation(animationSet);
        // The 200 ms delay equals the exit animation's duration, so the root is detached as the
        // shrink ends.
        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BookSHUtil.removeFromParent(rootView);
            }
        }, 200);
    }

    private boolean isAttached() {
        return rootView.getParent() != null;
    }
}
