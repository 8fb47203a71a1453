/*
 * Holds an OAuth access token, an optional refresh token and an absolute expiry time. It builds
 * one from a token-endpoint JSON body and converts it to and from an Android Bundle. parseJson
 * turns the relative expires_in seconds into an absolute millisecond time, so toBundle and
 * fromBundle carry that absolute time rather than seconds. A token counts as valid only while its
 * access token string is non-empty; expiry is not checked.
 */
package zalverel.oauth;

import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 授权会话
 */
public class AccessToken {
	
	/**
	 * Absolute expiry in milliseconds since the epoch; 0 means unknown.
	 */
	public long expiresTime = 0;
	public String accessToken = "";
	public String refreshToken = "";

	/**
	 * 构造
	 */
	public AccessToken() {
	}

	/**
	 * 构造
	 * 
	 * @param accessToken
	 */
	public AccessToken(String accessToken) {
		this.accessToken = accessToken;	
	}

	/**
	 * 从json中解析
	 * 
	 * @param json
	 * @return AccessToken
	 */
	public static AccessToken parseJson(String json) {
		// Text without any '{' is rejected before JSON parsing; malformed JSON is also caught
		// below and yields null.
		if (null == json || json.indexOf("{") < 0) {
			return null;
		}
		
		try {			
			AccessToken token = new AccessToken();
			JSONObject mJSONObject = new JSONObject(json);
			// optString gives "" for a missing key, so a body without access_token still returns a
			// token, and isSessionValid then reports that token as invalid.
			String accessToken = mJSONObject.optString(OAuthConstants.ACCESS_TOKEN);		
			String refreshToken = mJSONObject.optString(OAuthConstants.REFRESH_TOKEN);
			String expires_in = mJSONObject.optString(OAuthConstants.EXPIRES_IN);
			token.setAccessToken(accessToken);
			if (!TextUtils.isEmpty(refreshToken)) {
				token.setRefreshToken(refreshToken);
			}
			if(!TextUtils.isEmpty(expires_in)){
				token.setExpiresIn(expires_in);
			}
			return token;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * 转化
	 * 
	 * @param token
	 * @return Bundle
	 */
	public static Bundle toBundle(AccessToken token) {
		Bundle data = new Bundle();
		data.putString(OAuthConstants.ACCESS_TOKEN, token.getAccessToken());
		data.putString(OAuthConstants.REFRESH_TOKEN, token.getRefreshToken());
		// Stores the absolute time under the expires_in key, not the seconds the server sent.
		data.putLong(OAuthConstants.EXPIRES_IN, token.getExpiresTime());
		return data;
	}

	/**
	 * 转化
	 * 
	 * @param data
	 * @return
	 */
	public static AccessToken fromBundle(Bundle data) {
		if (null != data) {
			String accessToken = data.getString(OAuthConstants.ACCESS_TOKEN);
			String refreshToken = data.getString(OAuthConstants.REFRESH_TOKEN);
			long expiresTime = data.getLong(OAuthConstants.EXPIRES_IN);
			if (!TextUtils.isEmpty(accessToken)) {
				AccessToken tokenResp = new AccessToken(accessToken);
				if (!TextUtils.isEmpty(refreshToken)) {
					tokenResp.setRefreshToken(refreshToken);				
				}
				if(expiresTime != 0){
					tokenResp.setExpiresTime(expiresTime);
				}
				return tokenResp;
			}
		}

		return null;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	/**
	 * 判断会话是否有效
	 * 
	 * @return true or false
	 */
	public boolean isSessionValid() {
		return !TextUtils.isEmpty(accessToken);
	}

	/**
	 * 设置过期时间
	 * 
	 * @param expires_in
	 */
	public void setExpiresIn(String expires_in) {
		if (expires_in != null && !expires_in.equals("0")) {
			try {
				// Converts seconds to an absolute time: "3600" at current time T gives T +
				// 3,600,000 ms. Null, "0" or a non-numeric value leaves expiresTime unchanged.
				setExpiresTime(System.currentTimeMillis() + Long.parseLong(expires_in) * 1000);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setExpiresTime(long expiresTime) {
		this.expiresTime = expiresTime;
	}
	
	public long getExpiresTime() {
		return expiresTime;
	}

	public String getRefreshToken() {
		return refreshToken;
	}
}
