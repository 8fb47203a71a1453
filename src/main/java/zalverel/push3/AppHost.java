/*
 * Supplies what the push code needs from its host app: login and identity values, account loading,
 * toasts, status reports, uncaught-thread handling, the Android context and network type.
 */
package zalverel.push3;

import android.content.Context;

public interface AppHost {

    boolean isLoggedIn();

    String getAppKey();

    String getUserName();

    String getDeviceId();
    String getChannelId();

    String getAccessToken();

    void loadAccount();
    void showToast(String msg);
    void handleUncaught(Thread thread);

    void reportStatus(String curState, String curAction, int actionCode, String actionMsg);

    Context getContext();

    int getNetType();
}
