package zalverel.util;

import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts the account's request parameters with RSA (PKCS#1 padding): with the session's private
 * key (Base64 PKCS#8) while signed in, else with the app's public key (Base64 X.509). Text longer
 * than one RSA block is encrypted block by block; the result is the Base64 of all blocks. Any
 * failure is logged and gives null.
 */
public class ParamCipher {

    public static final String KEY_ALGORITHM = "RSA";
    public static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    /** PKCS#1 v1.5 padding takes 11 bytes of every block. */
    public static final int PADDING_SIZE = 11;

    public static String encryptSessionParams(String text, String privateKey) {
        try {
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(BASE64.decode(privateKey));
            return encrypt(text, KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(spec));
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    public static String encryptDefaultParams(String text, String publicKey) {
        try {
            X509EncodedKeySpec spec = new X509EncodedKeySpec(BASE64.decode(publicKey));
            return encrypt(text, KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(spec));
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    private static String encrypt(String text, Key key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] data = text.getBytes("UTF-8");
        int blockSize = (((RSAKey) key).getModulus().bitLength() + 7) / 8 - PADDING_SIZE;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return BASE64.encode(out.toByteArray());
    }
}
