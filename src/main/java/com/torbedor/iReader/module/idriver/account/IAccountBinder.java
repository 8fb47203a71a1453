package com.torbedor.iReader.module.idriver.account;

import com.torbedor.iReader.module.idriver.IBinder;

/**
 * The user's account as the modules see it.
 */
public interface IAccountBinder extends IBinder {

    boolean checkRealName();

    String getAuthInfo(String authCode);

    String getAuthUID(String authCode);

    String getNickName();

    String getRecryptString(String decString);

    String getUserAvatar();

    String getUserID();

    String getUserName();

    String getUserPhone();

    String getUserSSID();

    String getUserType();

    String getZyeid();

    boolean hasAccount();

    boolean hasAccountFirstLoad();

    boolean hasToken();

    boolean hasZyEid();

    void loadAccount();

    void logout();
}
