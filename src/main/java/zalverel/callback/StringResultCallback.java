/*
 * Receives intermediate string-pair messages and a final success flag with three strings.
 */
package zalverel.callback;

public interface StringResultCallback {
    void onMessage(String first, String second);

    void onResult(boolean success, String first, String second, String third);
}
