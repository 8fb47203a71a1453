package zalverel.overlay;

/**
 * A layer the reading screen can lay over the page. Once triggered it shows; while it shows,
 * chapter-end ads and the floating pendant message make way for it.
 */
public class ReadOverlay {

    private boolean showing;

    public boolean isShowing() {
        return showing;
    }

    /** The overlay was called up and now shows. */
    public void onTrigger() {
        showing = true;
    }

    /** The floating message has to go while the overlay shows. */
    public boolean needsRemove() {
        return showing;
    }
}
