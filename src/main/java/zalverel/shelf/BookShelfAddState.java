package zalverel.shelf;

/**
 * Where the book being added to the shelf comes from; 0 is an add asked for by a plugin.
 */
public class BookShelfAddState {

    public static volatile int sourceType;
}
