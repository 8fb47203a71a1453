package phonequery;

import android.os.Bundle;

import zalverel.account.LoginBundleListener;
import zalverel.account.UserInfoFetcher;

/**
 * Asks the account server for the phone bound to the signed-in user: the user-info request of
 * {@link UserInfoFetcher}, reported to a {@link PhoneQueryListener}.
 */
public class PhoneQueryTask extends UserInfoFetcher {

    public void setListener(final PhoneQueryListener listener) {
        setCallback(listener == null ? null : new LoginBundleListener() {
            @Override
            public void onStart() {
                listener.onStart();
            }

            @Override
            public void onResult(boolean success, Bundle bundle) {
                listener.onResult(success, bundle);
            }
        });
    }

    public void execute() {
        fetch();
    }
}
