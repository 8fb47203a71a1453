package zalverel.panel;

/**
 * The controller of the reading panel. BookBrowserFragment keeps a field of this type that
 * nothing in the program fills or asks anything of, so it has no members.
 */
public class ReadPanelController {
}
