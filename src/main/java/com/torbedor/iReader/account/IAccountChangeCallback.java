package com.torbedor.iReader.account;

/**
 * Told before and after the signed-in account changes (login, logout, switch), with the old and
 * the new user name.
 */
public interface IAccountChangeCallback {

    /**
     * A login task that asks may stop the change when this returns false.
     */
    boolean onBeforeAccountChange(String oldUserName, String newUserName);

    boolean onAfterAccountChange(String oldUserName, String newUserName);
}
