package zalverel.reader;

/**
 * The reader helper. BookBrowserFragment keeps a field of this type that nothing in the program
 * fills or asks anything of, so it has no members.
 */
public class ReaderHelper {
}
