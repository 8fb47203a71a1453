package zalverel.cartoon2;

import android.view.MotionEvent;

import zalverel.callback2.RangeListener;

/**
 * Finds double taps in a view's touch events: a second press soon after a first tap, near it,
 * where the first tap did not move beyond the touch slop. The listener gets the position of the
 * second press.
 */
public class GestureHelper {

    public final int touchSlop;
    public final int doubleTapTimeout;
    public final int doubleTapSlop;
    public RangeListener listener;
    public int width;
    public int height;

    private boolean tapCandidate;
    private float downX;
    private float downY;
    private long lastTapUpTime = -1;
    private float lastTapX;
    private float lastTapY;

    public GestureHelper(int touchSlop, int doubleTapTimeout, int doubleTapSlop) {
        this.touchSlop = touchSlop;
        this.doubleTapTimeout = doubleTapTimeout;
        this.doubleTapSlop = doubleTapSlop;
    }

    public void setListener(RangeListener listener) {
        this.listener = listener;
    }

    /** The size of the view; presses outside it are not taps. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setViewSize(int width, int height) {
        setSize(width, height);
    }

    /** Forgets the tap in progress, e.g. when the view takes the gesture over. */
    public void cancel() {
        tapCandidate = false;
        lastTapUpTime = -1;
    }

    /** True on the press that completes a double tap. */
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float x = ev.getX();
                float y = ev.getY();
                boolean inside = (width <= 0 || height <= 0) || (x >= 0 && y >= 0 && x <= width && y <= height);
                boolean doubleTap = inside && lastTapUpTime >= 0
                        && ev.getEventTime() - lastTapUpTime <= doubleTapTimeout
                        && distanceSquare(x, y, lastTapX, lastTapY) <= (float) doubleTapSlop * doubleTapSlop;
                if (doubleTap) {
                    lastTapUpTime = -1;
                    tapCandidate = false;
                    if (listener != null) {
                        listener.onRangeChanged((int) x, (int) y);
                    }
                    return true;
                }
                tapCandidate = inside;
                downX = x;
                downY = y;
                return false;
            }
            case MotionEvent.ACTION_MOVE:
                if (tapCandidate && distanceSquare(ev.getX(), ev.getY(), downX, downY) > (float) touchSlop * touchSlop) {
                    tapCandidate = false;
                }
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                tapCandidate = false;
                lastTapUpTime = -1;
                return false;
            case MotionEvent.ACTION_UP:
                if (tapCandidate) {
                    lastTapUpTime = ev.getEventTime();
                    lastTapX = downX;
                    lastTapY = downY;
                } else {
                    lastTapUpTime = -1;
                }
                tapCandidate = false;
                return false;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                return false;
            default:
                return false;
        }
    }

    private static float distanceSquare(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return dx * dx + dy * dy;
    }
}
