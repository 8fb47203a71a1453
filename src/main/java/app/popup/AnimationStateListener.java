package app.popup;

/**
 * Told how a window's show or hide animation goes on (its state code).
 */
public interface AnimationStateListener {

    void onAnimationState(int state);
}
