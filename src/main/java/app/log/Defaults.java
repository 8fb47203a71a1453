/*
 * Holds one eagerly created shared instance whose value, 0 until assigned, seeds each new Logger's
 * level.
 */
package app.log;

public class Defaults {
    public static final Defaults instance = new Defaults();
    public int value;

    public static final Defaults getInstance() {
        return instance;
    }


    public int getValue() {
        return value;
    }
}
