/*
 * Reports that a login started, then its success flag with a Bundle. String key constants are
 * declared alongside.
 */
package zalverel.account;

import android.os.Bundle;

public interface LoginBundleListener {
    String phoneKey="phone";
    String errorMessageKey="errmsg";
    String nickKey="nick";
    String avatarKey="avatar";
    String sexKey="sex";
    String errorNumberKey="errno";
    void onStart();

    void onResult(boolean success,Bundle bundle);
}
