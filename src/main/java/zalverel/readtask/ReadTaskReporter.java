package zalverel.readtask;

/**
 * The reporter of the reading tasks. BookBrowserFragment keeps a field of this type that nothing
 * in the program fills or asks anything of, so it has no members.
 */
public class ReadTaskReporter {
}
