/*
 * Parses a push payload into an action, a typed body and a validity window. The payload is either
 * plain JSON text or Base64 text that is DES-decrypted into JSON. parsePacket returns null on
 * empty input or on any failure, so callers must null-check the result. A null from desDecrypt
 * also makes parsing fail and return null. isWithinExpiry then checks the window against the
 * current clock.
 */
package zalverel.push3;

import android.text.TextUtils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import com.torbedor.iReader.tools.BASE64;
import zalverel.util.Log2;

/**
 * 推送报文
 */
public class PushPacket {

    public static final String DES_KEY = "PLACEHOLDER_DES_KEY";
    public static final String KEY_NAME = "InternIten";
    public static final int PROTOCOL_VERSION = 1;

    /**
     * 操作类型
     */
    public int action;

    /**
     * 操作数据Body
     */
    public Body body = new Body();

    /**
     * isWithinExpiry compares these bounds directly with System.currentTimeMillis, so they are
     * expected in milliseconds.
     */
    public long startTime;
    public long endTime;

    /**
     * Body is a non-static inner class, so each Body belongs to one PushPacket, and parsePacket
     * fills that packet's own body.
     */
    public class Body {

        public int type;
        public String data;
    }

    /**
     * Expects an object shaped as action:int, body:{type:int, data:object}, expire:{start_time,
     * end_time}. Any missing key or wrong type throws inside the try block, so the result is null.
     */
    public static PushPacket parsePacket(String dataStr, boolean encoded) {
        if (TextUtils.isEmpty(dataStr)) {
            return null;
        }

        JSONObject jsonObj = null;
        try {
            if (encoded) {
                byte[] desData = BASE64.decode(dataStr);
                byte[] parserData = desDecrypt(desData, DES_KEY);
                // Uses the platform default charset, which is UTF-8 on Android.
                String parserStr = new String(parserData);
                Log2.debug("parserData:解密后数据:" + parserStr);

                jsonObj = new JSONObject(parserStr);
            } else {
                Log2.debug("原始的数据:" + dataStr);
                jsonObj = new JSONObject(dataStr);
            }

            PushPacket result = new PushPacket();
            result.action = jsonObj.getInt("action");
            JSONObject bodyDataObj = jsonObj.getJSONObject("body");
            result.body.type = bodyDataObj.getInt("type");

            JSONObject dataObj = bodyDataObj.getJSONObject("data");
            JSONObject expireObj = jsonObj.getJSONObject("expire");
            result.startTime = expireObj.getLong("start_time");
            result.endTime = expireObj.getLong("end_time");
            // data is stored as re-serialized JSON text, so consumers have to parse it again.
            result.body.data = dataObj.toString();

            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the plaintext, or null if key setup or decryption throws. DESKeySpec takes the first
     * 8 bytes of the key and throws if the key has fewer than 8.
     */
    public static byte[] desDecrypt(byte[] data, String key) {
        try {
            // 生成一个可信任的随机数源
            SecureRandom sr = new SecureRandom();

            // 从原始密钥数据创建DESKeySpec对象
            DESKeySpec dks = new DESKeySpec(key.getBytes());

            // 创建一个密钥工厂，然后用它把DESKeySpec转换成SecretKey对象
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);

            // Cipher对象实际完成解密操作
            Cipher cipher = Cipher.getInstance("DES");

            // 用密钥初始化Cipher对象
            cipher.init(Cipher.DECRYPT_MODE, securekey, sr);

            // 真正开始解密操作
            return cipher.doFinal(data);
        } catch (Exception e) {
        }
        return null;
    }

    public boolean isWithinExpiry() {
        long current = System.currentTimeMillis();
        // Both bounds are exclusive, so a current time exactly equal to startTime or endTime
        // counts as outside the window.
        return current > startTime && current < endTime;
    }
}
