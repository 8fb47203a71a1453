/*
 * Carries one error; its hash groups identical messages within two-minute windows.
 */
package app.monitor;

public class ErrorReport {
    public int level;
    public String message;
    public long timestamp;

    @Override
    public int hashCode() {
        return (message + timestamp / (1000 * 60 * 2)).hashCode();
    }
}
