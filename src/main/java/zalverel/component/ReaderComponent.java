package zalverel.component;

/**
 * A part that a reading screen (book or comic) keeps and tears down with itself; once destroyed
 * it is not used again.
 */
public class ReaderComponent {

    public boolean destroyed;

    /** The screen is gone. */
    public void destroy() {
        destroyed = true;
    }
}
