/*
 * Base for loggers; getInstance returns the assigned instance or, while none is set, builds a new
 * ConsoleLogger on each call without storing it.
 */
package app.log;

public abstract class Logger {

    /**
     * Copied from Defaults when each logger is constructed, so later changes to Defaults.value do
     * not reach loggers that already exist.
     */
    public int level = Defaults.getInstance().getValue();

    public static Logger instance;

    public static Logger getInstance() {
        return instance == null ? new ConsoleLogger() : instance;
    }

    public abstract void log(String level, String msg);
}
