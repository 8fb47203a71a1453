/*
 * Performs account syncs that only keep a per-account last-sync time in AccountManager user data.
 * The time is refreshed when none is stored or when the stored one is more than an hour old.
 */
package zalverel.account3;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import app.util.StringUtils;

public class AccountSyncAdapter extends AbstractThreadedSyncAdapter {
    public final Context context;
    public final AccountManager accountManager;

    public AccountSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        this.context = context;
        this.accountManager = AccountManager.get(context);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        long lastSyncMarker = getLastSyncTime(account);
        long currentSyncMarker = System.currentTimeMillis();
        // 1000 * 60 * 60 is 3,600,000 ms. A marker saved 30 minutes ago (1,800,000 ms) is kept,
        // while one saved 61 minutes ago is overwritten with the current time.
        if (0 == lastSyncMarker || currentSyncMarker - lastSyncMarker > 1000 * 60 * 60) {
            setLastSyncTime(account, currentSyncMarker);
        }
    }

    /**
     * Returns 0 when nothing is stored, which makes the next sync write a marker; a non-numeric
     * stored value makes parseLong throw.
     */
    private long getLastSyncTime(Account account) {
        String lastSyncMarker = accountManager.getUserData(account, "cn.richinfo.umcsdk.marker");
        if (!StringUtils.isEmpty(lastSyncMarker)) {
            return Long.parseLong(lastSyncMarker);
        }
        return 0;
    }

    private void setLastSyncTime(Account account, long currentSyncTime) {
        accountManager.setUserData(account, "cn.richinfo.umcsdk.marker", Long.toString(currentSyncTime));
    }
}
