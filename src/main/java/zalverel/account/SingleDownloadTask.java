/*
 * Fetches an auth code for an app id by posting signed account parameters and blocking the caller
 * until the asynchronous reply arrives. fetchAuthCode() starts the post, then waits on lock. The
 * HTTP listener parses a completed reply into responseCode and authCode and calls
 * signalFinished(), which sets finished and wakes the waiter. The caller's thread and the callback
 * share finished, the lock and the result fields.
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

public class SingleDownloadTask {

	public ShelfItemInfo shelfItem;

	public String authCode;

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
	 * Returns null when the post fails, the reply code is nonzero or unparsable, or the wait is
	 * interrupted.
	 */
	public String fetchAuthCode(String appId, String packageName, String pkgHash) {

		String url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_AUTH_CODE);
		Map<String, String> params = buildSignParams(appId);
		new CacheHttpClient(new HttpEventListener() {

			@Override
			public void onHttpEvent(int type, Object resource) {
				switch (type) {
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

		// finished is checked under the lock, so a reply that lands before wait() is not missed.
		// Without the check the notify would already have passed and the caller would block.
		synchronized (lock) {
			if (!finished) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					LOG.e(e);
				}
			}
		}

		return authCode;
	}

	public Map<String, String> buildSignParams(String appId) {
		// Sorted map, so the keys are ordered app_id, session_id, timestamp, user_name when the
		// plain text is built.
		SortedMap<String, String> params = new TreeMap<String, String>();
		params.put(SignKeys.KEY_USER_NAME, Account.getInstance().getUserName());
		params.put(SignKeys.KEY_SESSION_ID, Account.getInstance().getSessionId());
		// Current time in milliseconds, so repeated calls sign different text.
		params.put(SignKeys.KEY_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
		params.put(SignKeys.KEY_APP_ID, appId);
		
		String plainText=Util.getSortedParamStr(params);
		String sign=Account.getInstance().sign(plainText);
		// The sign is inserted after it is computed: it travels with the request but is not part
		// of its own input.
		params.put(SignKeys.KEY_SIGN, sign);
		return params;
	}

	public boolean parseResponse(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			// The code is stored even when nonzero. Only code 0 with auth_code in the body returns
			// true. Parse errors are printed and return false, leaving authCode unchanged.
			responseCode = jsonObject.getInt(ResponseKeys.KEY_CODE);
			if (responseCode == 0) {
				JSONObject body = jsonObject.getJSONObject(ResponseKeys.KEY_BODY);
				authCode = body.getString(ResponseKeys.KEY_AUTH_CODE);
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
		public static final String KEY_AUTH_CODE = "auth_code";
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
