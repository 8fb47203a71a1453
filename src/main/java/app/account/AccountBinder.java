/*
 * Adapts the shared Account singleton to the IAccountBinder interface. Most methods call
 * Account.getInstance() and return its result unchanged, so the behaviour and state live in
 * Account rather than here. getAuthInfo, transact and transactObject do not reach Account at all
 * and return fixed values.
 */
package app.account;

import android.os.Bundle;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.account.IAccountBinder;

public class AccountBinder implements IAccountBinder {

    @Override
    public boolean checkRealName() {
        return Account.getInstance().checkRealName();
    }

    @Override
    public String getAuthInfo(String authCode) {
        // Returns an empty string for every authCode without consulting Account, unlike getAuthUID
        // just below, which forwards the same argument.
        return "";
    }

    @Override
    public String getAuthUID(String authCode) {
        return Account.getInstance().getAuthUID(authCode);
    }

    @Override
    public String getNickName() {
        return Account.getInstance().getNickName();
    }

    @Override
    public String getRecryptString(String decString) {
        return Account.getInstance().getRecryptString(decString);
    }

    @Override
    public String getUserAvatar() {
        return Account.getInstance().getUserAvatar();
    }

    @Override
    public String getUserID() {
        return Account.getInstance().getUserID();
    }

    @Override
    public String getUserName() {
        return Account.getInstance().getUserName();
    }

    @Override
    public String getUserPhone() {
        return Account.getInstance().getUserPhone();
    }

    @Override
    public String getUserSSID() {
        return Account.getInstance().getUserSSID();
    }

    @Override
    public String getUserType() {
        return Account.getInstance().getUserType();
    }

    @Override
    public String getZyeid() {
        return Account.getInstance().getZyeid();
    }

    @Override
    public boolean hasAccount() {
        return Account.getInstance().hasAccount();
    }

    @Override
    public boolean hasAccountFirstLoad() {
        return Account.getInstance().hasAccountFirstLoad();
    }

    @Override
    public boolean hasToken() {
        return Account.getInstance().hasToken();
    }

    @Override
    public boolean hasZyEid() {
        return Account.getInstance().hasZyEid();
    }

    @Override
    public void loadAccount() {
        // Passes the application singleton as the context and null as the second argument, so no
        // value is supplied for that parameter from here.
        Account.getInstance().loadAccount(IreaderApplication.getInstance(), null);
    }

    @Override
    public void logout() {
        Account.getInstance().logout();
    }

    @Override
    public Bundle transact(Bundle data, Callback callback) {
        // Always returns null and never invokes the callback, so callers get neither a result
        // Bundle nor a callback from this implementation.
        return null;
    }

    @Override
    public Object transactObject(int what, Object data, Callback callback) {
        // Ignores what, data and callback, and returns null for every request.
        return null;
    }
}
