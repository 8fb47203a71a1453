// Stand-in for the Tencent QQ open SDK (com.tencent.tauth), which no public registry serves:
// the listener the callers pass to login and share.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
