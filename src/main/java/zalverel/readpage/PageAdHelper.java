package zalverel.readpage;

/**
 * The helper of the page ads. BookBrowserFragment keeps a field of this type that nothing in the
 * program fills or asks anything of, so it has no members.
 */
public class PageAdHelper {
}
