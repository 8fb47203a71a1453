package zalverel.pagead;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touches on an ad shown over a reading page: while the ad zooms or plays its animation, the
 * reader hands it the multi-finger touches. A touch handed on locks the page until the gesture
 * ends.
 */
public class PageAdController {

    public View adView;
    public boolean zooming;
    public boolean animating;
    public boolean touchLocked;

    public boolean isZooming() {
        return zooming;
    }

    public boolean isAnimating() {
        return animating;
    }

    /** Hands event to the ad view; true when the ad used it. */
    public boolean dispatchTouch(View page, MotionEvent event) {
        if (adView == null) {
            return false;
        }
        touchLocked = true;
        return adView.dispatchTouchEvent(event);
    }

    public void setTouchLocked(boolean locked) {
        touchLocked = locked;
    }
}
