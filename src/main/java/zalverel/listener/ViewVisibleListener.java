package zalverel.listener;

/**
 * Told when a shelf view's visibility state changes during its start animation.
 */
public interface ViewVisibleListener {

    void onStateChanged(int state);
}
