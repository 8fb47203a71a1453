package zalverel.listener;

import android.view.MotionEvent;

/**
 * Told how the finger moves a dragged shelf book: state 1 while it moves, 2 when it is let go,
 * with where and when the drag went down.
 */
public interface DragMoveListener {

    void onMove(int state, MotionEvent event, float downY, long downTime);
}
