package zalverel.listener;

/**
 * Told when the floating drag view of a shelf book changes its visibility (1: first drawn).
 */
public interface DragVisibleListener {

    void onStateChanged(int state);
}
