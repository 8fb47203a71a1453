/*
 * Receives an operation's success flag together with eight positional string values.
 */
package zalverel.callback;

public interface MultiFieldResultCallback {
    void onResult(boolean success, String value1, String value2, String value3, String value4, String value5,
            String value6, String value7, String value8);
}
