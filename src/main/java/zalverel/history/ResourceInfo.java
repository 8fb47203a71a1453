package zalverel.history;

/**
 * An entry of the browsing history: the page it records (kept as JSON in fileName).
 */
public class ResourceInfo {
    public String fileName;
}
