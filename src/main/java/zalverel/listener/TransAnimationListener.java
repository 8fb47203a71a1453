package zalverel.listener;

/**
 * Told how the move animation of a shelf book goes on (its state code).
 */
public interface TransAnimationListener {

    void onStateChanged(int state);
}
