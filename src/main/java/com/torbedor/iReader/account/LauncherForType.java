package com.torbedor.iReader.account;

/**
 * What the login screen is opened for.
 */
public enum LauncherForType {
    LOGIN,
    BIND_PHONE,
    NEED_BIND,
    NEED_VERIFY,
    CHANGE_PWD,
    CHANGE_PHONE
}
