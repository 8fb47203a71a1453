/*
 * Encrypts and decrypts with DES keys built from the bytes of a key string. encryptStringToBytes
 * and encryptDes use the provider's default DES transformation with a fresh SecureRandom.
 * encryptDesCbc and decryptDesCbc use CBC with PKCS5 padding and take the key string's UTF-8 bytes
 * as the IV. decryptDesCbc first passes its string through Md5Utils.hexToBytes and decodes the
 * plaintext as UTF-8. Every method catches failures, prints the stack trace and returns null.
 */
package app.device;

import app.util3.Md5Utils;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesUtils {

	public static byte[] encryptStringToBytes(String message, String key) {
		try {
			SecureRandom sr = new SecureRandom();
			// DESKeySpec reads the first 8 bytes of the key, so a key string encoding (default
			// charset) to fewer than 8 bytes makes it throw and the method return null.
			DESKeySpec dks = new DESKeySpec(key.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance("DES");

			cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);

			final byte[] bytes = message.getBytes("UTF-8");
			return cipher.doFinal(bytes);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return null;
	}

	public static byte[] encryptDes(byte[] message, String key) {
		try {
			SecureRandom sr = new SecureRandom();
			DESKeySpec dks = new DESKeySpec(key.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance("DES");

			cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);

			return cipher.doFinal(message);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return null;
	}

	public static byte[] encryptDesCbc(byte[] message, String key) {
		try {
			DESKeySpec dks = new DESKeySpec(key.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);
			String algorithm = "DES/CBC/PKCS5Padding";
			Cipher cipher = Cipher.getInstance(algorithm);

			// CBC with DES needs an 8-byte IV, so a key whose UTF-8 form is not exactly 8 bytes
			// makes init throw and the method return null.
			cipher.init(Cipher.ENCRYPT_MODE, securekey, new IvParameterSpec(key.getBytes("UTF-8")));
			return cipher.doFinal(message);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return null;
	}

	public static String decryptDesCbc(String message, String key) {
		try {
			DESKeySpec dks = new DESKeySpec(key.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);

			String algorithm = "DES/CBC/PKCS5Padding";
			Cipher cipher = Cipher.getInstance(algorithm);

			cipher.init(Cipher.DECRYPT_MODE, securekey, new IvParameterSpec(key.getBytes("UTF-8")));

			return new String(cipher.doFinal(Md5Utils.hexToBytes(message)), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
