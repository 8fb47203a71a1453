package zalverel.pagead;

/**
 * The loader of the ads between pages. BookBrowserFragment keeps a field of this type that
 * nothing in the program fills or asks anything of, so it has no members.
 */
public class PageAdLoader {
}
