// Stand-in for the Umeng one-key login SDK (com.umeng.umverify), which no public registry serves:
// the listener that gets the login token result as a JSON string.
package com.umeng.umverify.listener;

public interface UMTokenResultListener {
    void onTokenSuccess(String result);

    void onTokenFailed(String result);
}
