/*
 * Models a server push message and builds one from a JSON string. When encrypted, the string first
 * goes through DataCodec.decode and then DES decryption under DES_KEY. parse fills action, the
 * nested MessageBody and the expiry window, and returns null if a required field is missing or
 * decryption fails. isInValidPeriod then checks that window against the current clock.
 */
package zalverel.push4;

import android.text.TextUtils;

import zalverel.common.DataCodec;
import zalverel.util.Log2;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息内容，用实体类表示
 */

public class PushMessage {

	public static final String DES_KEY = "YOUR_DES_KEY";
	/**
	 * Passed to Cipher.init as the mode and equal to Cipher.DECRYPT_MODE.
	 */
	public static final int CIPHER_MODE_DECRYPT = 2;
	public static final int STATUS_ENABLED = 1;
	public static final String INTERN_TAG = "InternIten";
	/**
	 * 消息动作
	 */
	public int action;
	/**
	 * 消息内容
	 */
	public MessageBody body = new MessageBody();

	/**
	 * 消息的有效时间
	 */
	public long startTime;
	/**
	 * Compared with System.currentTimeMillis, so both bounds are read as epoch milliseconds.
	 */
	public long endTime;

	/**
	 * An inner class, so each instance belongs to a PushMessage. parse fills the one created by
	 * the body field initializer.
	 */
	public class MessageBody {

		public int type;// 消息类型
		public String userName;// 接受人姓名
		public String data;// 有效载荷
		public String pushId;// 推送ID

		public MessageBody() {
		}
	}

	/**
	 * 解析服务端发来的数据
	 * 
	 * @param isEncrypt
	 *            是否加密
	 * @return 解析结果，失败时为 null
	 */
	public static PushMessage parse(String resultData, boolean isEncrypt) {
		// Expected shape:
		// {"action":int,"body":{"type":int,"user_name":...,"data":{...},"push_id":...},"expire":{"start_time":long,"end_time":long}}.
		if (TextUtils.isEmpty(resultData))
			return null;

		PushMessage result = null;
		try {
			JSONObject totalJsonDevice = null;
			if (isEncrypt) {// 解密
				byte[] desBytes = decryptDes(
						DataCodec.decode(resultData),
						PushMessage.DES_KEY);
				// If decryptDes returned null, this throws, the general catch below handles it,
				// and parse returns null.
				String desStr = new String(desBytes);
				Log2.debug("parserData:解密后数据:" + desStr);
				totalJsonDevice = new JSONObject(desStr);

			} else {
				Log2.debug("原始的数据:" + resultData);
				totalJsonDevice = new JSONObject(resultData);
			}
			PushMessage pushMsgParser = new PushMessage();

			// action, body, body.type, expire and both times are read with get methods that throw
			// when the value is absent. Any one of them missing makes the whole parse return null.
			pushMsgParser.action = totalJsonDevice.getInt("action");


			JSONObject bodyObject = totalJsonDevice.getJSONObject("body");


			pushMsgParser.body.type = bodyObject.getInt("type");
			// optString yields "" when user_name is absent, so userName is never null after a
			// successful parse.
			pushMsgParser.body.userName = bodyObject.optString("user_name");
			// data is kept only when it is a JSON object and is stored as its string form. Any
			// other value leaves it null.
			JSONObject dataJson = bodyObject.optJSONObject("data");
			if (dataJson != null) {
				pushMsgParser.body.data = dataJson.toString();
			}

			pushMsgParser.body.pushId = bodyObject.optString("push_id");
			JSONObject jsonExpire = totalJsonDevice.getJSONObject("expire");
			pushMsgParser.startTime = jsonExpire.getLong("start_time");
			pushMsgParser.endTime = jsonExpire.getLong("end_time");
			// result is set only after every field is read, so a partly filled message is never
			// returned.
			result = pushMsgParser;

		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * des_key的解密
	 * 
	 * @return 解密后的数据，失败时为 null
	 */
	public static byte[] decryptDes(byte[] src, String deskey) {
		// DESKeySpec uses the first 8 bytes of the key and throws on a shorter key. That
		// exception, a padding error or any other failure is caught, and the method returns null.
		try {

			// DES算法要求有一个可信任的随机数源
			SecureRandom sr = new SecureRandom();
			// 从原始密匙数据创建DESKeySpec对象
			DESKeySpec dks = new DESKeySpec(deskey.getBytes());
			// 创建一个密匙工厂，然后用它把DESKeySpec转换成 一个SecretKey对象
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);
			// Cipher对象实际完成解密操作
			Cipher cipher = Cipher.getInstance("DES");
			// 用密匙初始化Cipher对象
			cipher.init(CIPHER_MODE_DECRYPT, securekey, sr);
			// 正式执行解密操作
			return cipher.doFinal(src);
		} catch (Exception e) {
			
		}
		return null;
	}

	/**
	 * 该消息是否在有效期内
	 */
	public boolean isInValidPeriod() {
		long currentTime = System.currentTimeMillis();
		// Both bounds are exclusive: with start 1000 and end 2000, a time of 2000 gives false and
		// 1999 gives true.
		return currentTime > startTime && currentTime < endTime;
	}
}
