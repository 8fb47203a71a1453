package fee;

/**
 * Whether a re-order fee page is on screen.
 */
public class FeeState {

    private static final FeeState instance = new FeeState();

    public volatile boolean showing;

    public static FeeState getInstance() {
        return instance;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }
}
