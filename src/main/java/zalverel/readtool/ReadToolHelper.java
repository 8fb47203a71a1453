package zalverel.readtool;

/**
 * The helper of the reading tools. BookBrowserFragment keeps a field of this type that nothing in
 * the program fills or asks anything of, so it has no members.
 */
public class ReadToolHelper {
}
