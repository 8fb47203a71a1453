// Stand-in for the Umeng push SDK 6.4+ (com.umeng.message), which no public registry serves
// (Maven Central has only push 6.0.1, without api.UPushRegisterCallback): the callback of enable and disable.
package com.umeng.message;

public interface IUmengCallback {
    void onSuccess();

    void onFailure(String code, String message);
}
