package zalverel.callback3;

import java.util.Map;

/**
 * Answer of a request of the operator sign-in service: whether it went through, the service's
 * result code and message, and the values it returned.
 */
public interface PluginCallback {
    void onPluginEvent(boolean success, String resultCode, String message, Map<String, String> params);
}
