package zalverel.cartoon;

/**
 * Loads the chapters of the comic being read; ActivityCartoon keeps one for its book.
 */
public class CartoonChapterLoader {
}
