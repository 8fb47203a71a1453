/*
 * Receives an operation's success flag, two strings and a map of extra string values.
 */
package zalverel.callback;

import java.util.Map;

public interface MapResultCallback {
    void onResult(boolean success, String first, String second, Map<String, String> extras);
}
