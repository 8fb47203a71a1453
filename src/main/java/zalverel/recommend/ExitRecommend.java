package zalverel.recommend;

/**
 * The book recommended when a reader is left.
 */
public class ExitRecommend {

    /**
     * Loads the recommendation; the comic reader keeps one field of it.
     */
    public static class Loader {
    }
}
