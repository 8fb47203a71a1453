/*
 * RSA helpers that take keys as Base64 text, X.509 encoded for public keys and PKCS#8 for private
 * ones. They do PKCS#1 padded encryption and decryption and SHA-1 RSA signing and verification,
 * with text turned into bytes as UTF-8. parsePublicKey throws on failure. Every other method
 * catches any exception, logs it, and returns null, or false for verification, so callers see
 * failure only through that value. The two public-key cipher methods build their key through
 * parsePublicKey. The private-key and signature methods decode their keys inline.
 */
package app.util2;

import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaUtils {
    public static final String CHARSET_NAME = "UTF-8";
    public static final String KEY_ALGORITHM = "RSA";
    public static final String CIPHER_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    public static final String SIGN_ALGORITHM = "SHA1WithRSA";

    /**
     * 得到公钥
     *
     * @param org 密钥算法
     * @param publicKey 公钥字符串
     */
    public static PublicKey parsePublicKey(String org,String publicKey) throws Exception {
        // The org argument names the KeyFactory algorithm; callers in this class pass "RSA".
        byte[] publicKeyByte = BASE64.decode(publicKey);
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKeyByte);
        KeyFactory keyFactory = KeyFactory.getInstance(org);
        PublicKey publicK = keyFactory.generatePublic(x509KeySpec);
        return publicK;
    }

    /**
     * 公钥加密数据
     *
     * @param plainContent 需要加密的数据
     * @param publicKeyInfo 公钥
     */
    public static String encryptWithPublicKey(String plainContent, String publicKeyInfo) {
        try {
            PublicKey key = parsePublicKey(KEY_ALGORITHM,publicKeyInfo);
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            // 初始化加密器为加密方式和密钥
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // With PKCS#1 padding the input may be at most the key size in bytes minus 11. For a
            // 2048-bit key that is 256 - 11 = 245 UTF-8 bytes; longer text makes doFinal throw,
            // and the method returns null.
            byte[] bytes = cipher.doFinal(plainContent.getBytes(CHARSET_NAME));
            // The ciphertext is always as long as the modulus, for example 256 bytes for a
            // 2048-bit key, before Base64 encoding.
            return new String(BASE64.encode(bytes));
        } catch (Exception e) {
        	LOG.e(e);
            return null;
        }
    }

    /**
     * 公钥解密数据
     *
     * @param encryptedContent 已加密的数据
     * @param privateKeyInfo 公钥
     */
    public static String decryptWithPublicKey(byte[] encryptedContent, String privateKeyInfo) {
        try {
            // Despite the parameter name, the string is parsed as an X.509 public key. This
            // recovers data that was encrypted with the matching private key.
            PublicKey key = parsePublicKey(KEY_ALGORITHM,privateKeyInfo);
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // The input here is raw ciphertext bytes, not Base64 text as in decryptWithPrivateKey.
            return new String(cipher.doFinal(encryptedContent), CHARSET_NAME);
        } catch (Exception e) {
        	LOG.e(e);
            return null;
        }
    }

    /**
     * 私钥解密数据
     *
     * @param encryptedContent 已加密的数据
     * @param privateKeyInfo 私钥
     */
    public static String decryptWithPrivateKey(String encryptedContent, String privateKeyInfo) {
        try {
            // Both the ciphertext and the key arrive as Base64 and are decoded before use.
            byte[] encryptedBytes = BASE64.decode(encryptedContent);
            PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(BASE64.decode(privateKeyInfo));
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            PrivateKey key = keyFactory.generatePrivate(pkcs8EncodedKeySpec);
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(encryptedBytes), CHARSET_NAME);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /**
     * 使用私钥生成数字签名
     *
     * @param content 待签名的内容
     * @param privateKeyInfo 私钥
     */
    public static String sign(String content, String privateKeyInfo) {
        try {
            PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(BASE64.decode(privateKeyInfo));
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            PrivateKey key = keyFactory.generatePrivate(pkcs8EncodedKeySpec);
            // verifySignature must use the same SHA1WithRSA algorithm and UTF-8 bytes of the same
            // content, or verification fails.
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initSign(key);
            signature.update(content.getBytes(CHARSET_NAME));
            return BASE64.encode(signature.sign());
        } catch (Exception e) {
        	LOG.e(e);
            return null;
        }
    }

    /**
     * 使用公钥校验数字签名
     *
     * @param plain 参与签名的内容
     * @param signatureStr 签名的结果
     * @param publicKeyInfo 公钥
     */
    public static boolean verifySignature(String plain, String signatureStr, String publicKeyInfo) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            byte[] encodedKey = BASE64.decode(publicKeyInfo);
            PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initVerify(key);
            signature.update((plain.getBytes(CHARSET_NAME)));
            // A mismatched signature returns false, and so does malformed Base64 or a bad key
            // through the catch, so callers cannot tell the two cases apart.
            return signature.verify(BASE64.decode(signatureStr));
        } catch (Exception e) {
        	LOG.e(e);
            return false;
        }
    }
}
