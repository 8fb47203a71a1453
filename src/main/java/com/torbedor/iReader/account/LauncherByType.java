package com.torbedor.iReader.account;

/**
 * Which screen or action opened the login screen; it decides where the user goes back to.
 */
public enum LauncherByType {
    Unknow,
    Person,
    SwitchUser,
    Cloud,
    CloudSync,
    ORDER,
    SEARCH,
    OnlineShop,
    OpenAuthor,
    AppLock,
    ACCOUNTSAFE,
    RESETSOFTPSW,
    JSAuthor,
    JSSwitchUser,
    JSBindPhone,
    JSChangePwd
}
