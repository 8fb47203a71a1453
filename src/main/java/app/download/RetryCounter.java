/*
 * Holds retry settings (limit, interval, delay) and a count that increment raises and reset
 * clears; nothing here compares count with limit or MAX_COUNT.
 */
package app.download;

public class RetryCounter {

    public static final int MAX_COUNT = 3;

    public int count;

    public int limit;

    public int interval;

    public int delay;

    public RetryCounter(int limit, int interval, int delay) {
        this.limit = limit;
        this.interval = interval;
        this.delay = delay;
        count = 0;
    }

    public void reset() {
        count = 0;
    }

    public void increment() {
        count++;
    }

    public int getCount() {
        return count;
    }

}
