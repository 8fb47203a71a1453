package app.device;

import com.torbedor.iReader.tools.MD5;

import android.text.TextUtils;

/**
 * MD5 digests for the ad module: device ids are reported only hashed, cache files are named by
 * the hash of their URL.
 */
public class HashUtils {

    /** The hash of value, or "" when value is empty. */
    public static String hash(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        return MD5.getMD5(value);
    }

    public static String hashString(String value) {
        return MD5.getMD5(value);
    }

    public static String hashBytes(byte[] data) {
        if (data == null) {
            return "";
        }
        return MD5.getMD5(data);
    }
}
