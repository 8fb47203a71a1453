package zalverel.listener;

import android.view.MotionEvent;

/**
 * Told of the finger over the shelf while a book is dragged: type 1 a move, type 2 the drag ends.
 */
public interface ShelfTouchListener {

    void onTouch(int type, MotionEvent event);
}
