package app.util2;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.torbedor.iReader.tools.LOG;

/**
 * The phone number of the SIM, where the system gives it (the phone state permission is needed).
 */
public class AppSigner {

    /** The line 1 number, "" when it is unknown or may not be read. */
    public static String getPhoneNumber(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = tm == null ? null : tm.getLine1Number();
            return number == null ? "" : number;
        } catch (SecurityException e) {
            LOG.e(e);
            return "";
        }
    }
}
