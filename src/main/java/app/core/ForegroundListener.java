package app.core;

/**
 * Fired on app-wide visibility changes, not on each activity change.
 */
public interface ForegroundListener {

    /**
    * call on app background -> foreground
    */
    void onForeground();

    /**
    * call on app foreground -> background
    */
    void onBackground();
}
