package refresh;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;

/**
 * Brings what the settings screen shows up to date: the account and login state are read again.
 */
public class SettingRefresher {

    public static void refresh() {
        Account.getInstance().refresh(APP.getAppContext(), null);
    }
}
