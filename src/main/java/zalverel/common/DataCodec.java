package zalverel.common;

import android.util.Base64;

/**
 * Text form of binary data the push server sends: Base64.
 */
public class DataCodec {

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
