/*
 * Turns a JSON reply text into a status code, a message and a JSON array body, and isSuccess tests
 * that code against zero.
 */
package app.lannoria;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResponse {
	public static final int SUCCESS_CODE = 0;
	public String message; // 错误信息
	/**
	 * Starts at -1 so that a reply which is not a JSON object is never counted as a success.
	 */
	public int code = -1; // success = 0
	public JSONArray body;

	public static ApiResponse parse(String content) {
		ApiResponse response = new ApiResponse();
		JSONObject jsonObject = parseJsonObject(content);
		if (jsonObject == null) {
			return response;
		}
		try {
			// optInt reads a missing "code" field as 0, so such a reply still passes isSuccess.
			response.code = jsonObject.optInt("code");
			response.message = jsonObject.optString("msg");
			response.body = jsonObject.optJSONArray("body");
		} catch (Exception e) {
			LOG.e(e);
		}
		return response;
	}

	/**
	 * Returns null instead of throwing when the text is not a JSON object, and parse then keeps
	 * its default fields.
	 */
	public static JSONObject parseJsonObject(String str) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(str);
		} catch (Exception e) {
			LOG.e(e);
		}
		return jsonObject;
	}
	
	public boolean isSuccess() {
		return code == SUCCESS_CODE;
	}
}
