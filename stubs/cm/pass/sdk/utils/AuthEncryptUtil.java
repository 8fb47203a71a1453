// Stand-in for the China Mobile pass SDK (cm.pass.sdk), which no public registry serves:
// it holds no key, so no stored token can be read back: doDesrypt gives null for every input.
package cm.pass.sdk.utils;

import android.content.Context;

public class AuthEncryptUtil {

    private static AuthEncryptUtil instance;

    public static synchronized AuthEncryptUtil getInstance(Context context) {
        if (instance == null) {
            instance = new AuthEncryptUtil();
        }
        return instance;
    }

    public String doDesrypt(String encrypted) {
        return null;
    }
}
