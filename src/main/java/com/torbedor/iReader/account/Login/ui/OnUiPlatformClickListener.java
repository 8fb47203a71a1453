package com.torbedor.iReader.account.Login.ui;

/**
 * A tap on one of the third-party login icons.
 */
public interface OnUiPlatformClickListener {

    enum Platform {
        weixin,
        qq,
        sina
    }

    void onPlatformClick(Platform platform);
}
