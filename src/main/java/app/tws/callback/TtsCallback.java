/*
 * A single callback contract with no arguments and no result.
 */
package app.tws.callback;

/**
 * 无参通用回调
 */
public interface TtsCallback {
    void execute();
}
