package zalverel.readpage;

/**
 * The dialog of a page ad. BookBrowserFragment keeps a field of this type that nothing in the
 * program fills or asks anything of, so it has no members.
 */
public class PageAdDialog {
}
