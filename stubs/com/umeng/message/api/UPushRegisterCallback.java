// Stand-in for the Umeng push SDK 6.4+ (com.umeng.message), which no public registry serves
// (Maven Central has only push 6.0.1, without api.UPushRegisterCallback): the callback of register, given the device token.
package com.umeng.message.api;

public interface UPushRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String code, String message);
}
