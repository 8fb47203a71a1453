/*
 * Fetches an authorization code for an app id by posting signed account parameters and blocking
 * the calling thread until the asynchronous reply arrives. fetchAuthorizationCode() sends the
 * request. The listener parses a completed reply into responseCode and authorizationCode, then
 * signalFinished() sets finished under lock and wakes the waiting caller. lock, finished and the
 * result fields are shared between the caller's thread and the HTTP callback.
 */
package zalverel.account;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import zalverel.http2.CacheHttpClient;
import zalverel.http2.HttpEventListener;

import org.json.JSONObject;

public class FeeRequest {
	
	public ShelfItemInfo shelfItem;
	
	public String authorizationCode;
	
	public boolean finished;
	
	public Object lock = new Object();
	
	public int responseCode;
	
	public CacheHttpClient httpClient;
	
	private void signalFinished() {
		synchronized (lock) {
			finished = true;
			lock.notifyAll();
		}
	}
	
	/**
	 * Returns null when the request fails, the reply has a nonzero code or cannot be parsed, or
	 * the wait is interrupted.
	 */
	public String fetchAuthorizationCode(String appId, String packageName, String packageHash) {
		
		String url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_AUTHOPEN_CODE);
		Map<String, String> params = buildSignParams(appId);
		new CacheHttpClient(new HttpEventListener() {
			
			@Override
			public void onHttpEvent(int msgType, Object resource) {
				switch (msgType) {
					case 5: // 请求完成
						String response = (String) resource;
						parseResponse(response);
						signalFinished();
						break;
					
					case 0: // 请求失败
						signalFinished();
						break;
				}
			}
		}).postAsync(url, params);
		
		// Checking finished under the lock covers a reply that arrives before this thread reaches
		// wait(); without the check that notify would be lost and the caller would block.
		synchronized (lock) {
			if (!finished) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					LOG.e(e);
				}
			}
		}
		
		return authorizationCode;
	}
	
	public Map<String, String> buildSignParams(String appId) {
		// TreeMap keeps keys in string order, so the entries sit as app_id, session_id, timestamp,
		// user_name when the plain text is built.
		SortedMap<String, String> params = new TreeMap<String, String>();
		params.put(SignKeys.KEY_USER_NAME, Account.getInstance().getUserName());
		params.put(SignKeys.KEY_SESSION_ID, Account.getInstance().getSessionId());
		// Millisecond timestamp, so two calls sign different text even with the same app id.
		params.put(SignKeys.KEY_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
		params.put(SignKeys.KEY_APP_ID, appId);
		
		String plainText = Util.getSortedParamStr(params);
		String sign = Account.getInstance().sign(plainText);
		// Added only after signing, so the returned map carries the sign, but the sign is not part
		// of the text it was computed from.
		params.put(SignKeys.KEY_SIGN, sign);
		return params;
	}
	
	public boolean parseResponse(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			// responseCode is stored even when nonzero. True is returned only for code 0 with a
			// body holding authorization_code. A JSON error is printed and gives false, leaving
			// authorizationCode as it was.
			responseCode = jsonObject.getInt(ResponseKeys.KEY_CODE);
			if (responseCode == 0) {
				JSONObject body = jsonObject.getJSONObject(ResponseKeys.KEY_BODY);
				authorizationCode = body.getString(ResponseKeys.KEY_AUTHORIZATION_CODE);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public class ResponseKeys {
		public static final String KEY_MSG = "msg";
		public static final String KEY_CODE = "code";
		public static final String KEY_BODY = "body";
		public static final String KEY_AUTHORIZATION_CODE = "authorization_code";
	}
	
	public class SignKeys {
		public static final String KEY_USER_NAME = "user_name";
		public static final String KEY_SIGN = "sign";
		public static final String KEY_PACKAGE_NAME = "package_name";
		public static final String KEY_PACKAGE_HASH = "package_hash";
		public static final String KEY_APP_ID = "app_id";
		public static final String KEY_SESSION_ID = "session_id";
		public static final String KEY_TIMESTAMP = "timestamp";
	}
	
}
