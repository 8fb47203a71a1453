/*
 * Creating a session event generates a new session id and stores it in SPHelperTemp. toJson reads
 * the stored id back at serialization time, so it carries whatever id was generated last, and "ts"
 * is the serialization time, not the creation time.
 */
package zalverel.upload;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会话事件，创建时生成新的sessionId
 */
public class SessionEvent extends UploadEvent {

	/**
	 * The type passed to super must match the "type" written in toJson.
	 */
	public SessionEvent() {
		super(UploadConfig.TYPE_SESSIONS);
		
		ClientDataUtil.generateSession(BEvent.getAppContext());
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("type", UploadConfig.TYPE_SESSIONS);
			json.put(UploadConfig.KEY_SESSION_ID, SPHelperTemp.getInstance().getString(UploadConfig.KEY_SESSION_ID, ""));
			json.put("ts", System.currentTimeMillis());
			json.put("sn", sequenceNumber);
			json.put("package_name", ClientDataUtil.getPackageName(BEvent.getAppContext()));
			json.put("app_version", Device.APP_UPDATE_VERSION);
			json.put("device_id", Account.getInstance().getDeviceId()); //设备号
			json.put("user_id", Account.getInstance().getUserName());  //用户信息
			json.put("rgt", "7");
			json.put("channel_id", Device.CHANNEL_ID);  //渠道
			json.put("channel_id2", "");  		//新渠道
			json.put("channel_inner", ""); //内部渠道号
		} catch (JSONException e) {
			LOG.e("prepareEventJSON::", e);
		}
		return json;
	}

}
