package zalverel.sync;

import app.localstore.TableInitializer;

/**
 * Start-up steps of the welcome screen for the reading statistics: their tables exist before the
 * reader writes to them (each is created once, which TableInitializer remembers).
 */
public class AccountSync {

    /** The table of reading durations. */
    public static void initMonthlyDuration() {
        TableInitializer.createReadTimeTable();
    }

    /** The table of reading counts. */
    public static void initEarlyReadTime() {
        TableInitializer.createReadCountTable();
    }
}
