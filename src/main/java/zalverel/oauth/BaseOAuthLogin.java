/*
 * Runs an OAuth authorization-code login. authorize shows an AuthDialog on the authorize URL and
 * checks the returned state, then the code is posted to the access-token URL and the JSON reply is
 * turned into a token Bundle. Subclasses supply both URLs, and the client id, secret and redirect
 * URI must be set before authorize. Results of the token request reach the listener through a
 * Handler, while dialog cancel and errors are passed to it directly.
 */
package zalverel.oauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import zalverel.http2.CacheHttpClient;
import zalverel.http2.HttpEventListener;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;

/**
 * 第三方账号登陆通用类
 */
public abstract class BaseOAuthLogin {
	public static final int MSG_COMPLETE = 1;
	public static final int MSG_ERROR = 0;
	public String clientId;
	public String clientSecret;
	public Handler handler;
	public AuthListener listener;
	public String redirectUri;

	public abstract String getAccessTokenUrl();

	public abstract String getAuthorizeUrl();

	private void initHandler() {
		// Handler() binds to the Looper of the thread that first calls authorize, so token results
		// are delivered on that thread even though the HTTP reply arrives asynchronously.
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message paramMessage) {
				switch (paramMessage.what) {
				case MSG_ERROR:
					if (listener != null) {
						listener.onError();
					}
					break;
				case MSG_COMPLETE:
					if (listener != null) {
						listener.onComplete(paramMessage.getData());
					}
					break;
				}
			}
		};
	}

	public void setClientId(String paramString) {
		this.clientId = paramString;
	}

	public void setClientSecret(String paramString) {
		this.clientSecret = paramString;
	}

	public void setRedirectUri(String paramString) {
		this.redirectUri = paramString;
	}

	/**
	 * Sends the code and client credentials as query parameters on a POST with an empty form map.
	 * Replies go through the handler as MSG_COMPLETE with the Bundle from AccessToken.toBundle, or
	 * as MSG_ERROR when the body is not a usable token.
	 */
	public void requestAccessToken(String paramString) {
		RequestParams localRequestParams = new RequestParams();
		localRequestParams.add("client_id", this.clientId);
		localRequestParams.add("client_secret", this.clientSecret);
		localRequestParams.add("grant_type", "authorization_code");
		localRequestParams.add("code", paramString);
		localRequestParams.add("redirect_uri", this.redirectUri);

		CacheHttpClient ach = new CacheHttpClient(new HttpEventListener() {
			@Override
			public void onHttpEvent(int paramAnonymousInt,
					Object paramAnonymousObject) {
				switch (paramAnonymousInt) {
				case 5: // response body
					AccessToken localAccessToken = AccessToken
							.parseJson((String) paramAnonymousObject);
					if ((localAccessToken != null)
							&& (localAccessToken.isSessionValid())) {
						Bundle localBundle = AccessToken
								.toBundle(localAccessToken);
						Message localMessage2 = new Message();
						localMessage2.what = MSG_COMPLETE;
						localMessage2.setData(localBundle);
						handler.sendMessage(localMessage2);
					} else {
						handler.sendEmptyMessage(MSG_ERROR);
					}
					break;
				case 0: // failure
					handler.sendEmptyMessage(MSG_ERROR);
				}
			}
		});

		ach.postAsync(localRequestParams.appendToUrl(getAccessTokenUrl()),
				new HashMap<String, String>());
	}

	public void showAuthDialog(Context paramContext,
			RequestParams paramRequestParams) {
		paramRequestParams.add("client_id", this.clientId);
		paramRequestParams.add("response_type", "code");
		paramRequestParams.add("redirect_uri", this.redirectUri);
		// A 130-bit random value written in base 32, sent as state and required to come back
		// unchanged in the redirect.
		final String state = new BigInteger(130, new SecureRandom()).toString(32);
		paramRequestParams.add("state", state);
		String str = paramRequestParams.appendToUrl(getAuthorizeUrl());
		new AuthDialog(paramContext, str, getRedirectUri(), new AuthListener() {
			
			@Override
			public void onCancel() {
				listener.onCancel();
				
			}
			
			@Override
			public void onComplete(Bundle paramAnonymousBundle) {
				if (!state.equals(paramAnonymousBundle.getString("state"))) {
					listener.onError();
					return;
				}
				String str = paramAnonymousBundle.getString("code");
				// Without a code nothing further happens, and the listener gets no callback.
				if (!TextUtils.isEmpty(str)) {
					requestAccessToken(str);
				}				
			}
			
			@Override
			public void onError() {
				listener.onError();	
			}
		}).show();
	}

	public void authorize(Activity paramActivity, AuthListener paramListener) {
		// The listener is replaced on every call, while the handler is created only once.
		this.listener = paramListener;
		if (this.handler == null) {
			initHandler();
		}
		showAuthDialog(paramActivity, new RequestParams());
	}

	public String getRedirectUri() {
		return this.redirectUri;
	}
}
