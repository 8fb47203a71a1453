package zalverel.widget;

/**
 * A plugin widget of the reader. BookBrowserFragment keeps a field of this type that nothing in
 * the program fills or asks anything of, so it has no members.
 */
public class ReaderPlugin {
}
