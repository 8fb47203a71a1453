package zalverel.listener;

/**
 * Told how the background animation of a shelf cell goes (1: started, 2: ended).
 */
public interface BgAnimationListener {

    void onStateChanged(int state);
}
