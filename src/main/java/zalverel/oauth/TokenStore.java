/*
 * Persists one access token and its expiry per login type in a private SharedPreferences file,
 * under keys made of the type plus a suffix, and rebuilds the token from them. The refresh token
 * is not stored, so loaded tokens carry an empty one.
 */
package zalverel.oauth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * 会话管理
 */
public class TokenStore {
	public static final String TOKEN_SUFFIX = "_token";
	public static final String EXPIRES_TIME_SUFFIX = "_expiresTime";
	public static final String PREFS_NAME = "Auth2_Token";
	
	/**
	 * 保持授权信息
	 * 
	 * @param context
	 * @param navType
	 * @param tokenResponse
	 */
	@SuppressLint("ApplySharedPref")
	public static void save(Context context, String navType, AccessToken tokenResponse) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(navType + TOKEN_SUFFIX, tokenResponse.getAccessToken());		
		editor.putLong(navType + EXPIRES_TIME_SUFFIX,tokenResponse.getExpiresTime());
		// commit writes synchronously, so the values are on disk when save returns.
		editor.commit();
	}

	/**
	 * 获取授权信息
	 * 
	 * @param context
	 * @param navType
	 * @return
	 */
	public static AccessToken load(Context context, String navType) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		String accessToken = prefs.getString(navType + TOKEN_SUFFIX, "");
		long expires_time = prefs.getLong(navType + EXPIRES_TIME_SUFFIX, 0);

		// Without a stored token the result is null; a missing expiry loads as 0.
		if (!TextUtils.isEmpty(accessToken)) {
			AccessToken tokenResponse = new AccessToken(accessToken);
			tokenResponse.setExpiresTime(expires_time);
			return tokenResponse;
		}
		return null;
	}
}
