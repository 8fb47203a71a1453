/*
 * Describes one HTTP request and sends it through an HttpChannel with retries, turning channel
 * events and cached bodies into NetResponse objects for a ResponseCallback. Builder collects url,
 * parameters, cache mode and retry count, and build copies them into a request. send picks the GET
 * or POST url and wires a listener that maps network failures to CODE_NET_POOR and parses text
 * bodies as JSON. Unless the cache mode is NET_ONLY, it also wires a cache checker that delivers
 * parsed cache content as CODE_CACHE_HIT. notifyCallback routes each result to onSuccess or
 * onFailure, either on the main thread or inline.
 */
package zalverel.http2;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.NetResponse;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import app.util2.StringUtils;

public class NetRequest {
	public static final String TAG = "NetRequest";
	@NonNull
	public static Handler mainHandler = new Handler(Looper.getMainLooper());
	public String url;
	public String queryString;
	public boolean appendParams;
	public int cacheMode;
	public Map<String, String> extraParams;
	public Map<String, String> queryParams;
	public Type responseType;
	public int retryTimes = 1;
	public boolean isPost = false;
	public boolean postToMain = true; //默认post到主线程, 其它自己处理.
	/**
	 * Codes written into NetResponse.code. notifyCallback treats only 0 and -1 as success; every
	 * other value is failure, including the negative codes below and any code parsed from a server
	 * body.
	 */
	public static final int CODE_SUCCESS = 0;
	public static final int CODE_CACHE_HIT = -1;
	public static final int CODE_NET_POOR = -2;
	public static final int CODE_CACHE_PARSE_ERROR = -3;
	public static final int CODE_PARSE_ERROR = -4;
	public static final String poorNetworkMessage = "网络不佳，稍后重试！";

	public static Map<String, String> getUserParams() {
		Map<String, String> userParams = new HashMap<String, String>();
		userParams.put("usr", PluginRely.getUserName());
		return userParams;
	}


	/**
	 * Example: a parsed body with code 0 goes to onSuccess, while a CODE_NET_POOR response goes to
	 * onFailure. With postToMain false, the callback runs synchronously on the thread that
	 * delivered the event.
	 */
	private void notifyCallback(@NonNull final ResponseCallback callback,
								@NonNull final NetResponse response) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				boolean error = false;
				if (response.code == CODE_CACHE_HIT || response.code == CODE_SUCCESS) {
					error = false;
				} else {
					error = true;
				}
				if (error) {
					callback.onFailure(response);
				} else {
					callback.onSuccess(response);
				}
			}
		};
		if (postToMain) {
			mainHandler.post(runnable);
		} else {
			runnable.run();
		}
	}


	public Map<String, String> getQueryParams() {
		return queryParams;
	}

	public boolean isPostRequest() {
		return isPost;
	}


	/**
	 * The handle's canceled flag stays true from here until the first channel event, so a second
	 * send on the same handle in that window returns without sending. Any exception while building
	 * or starting the request is only logged, and no callback fires.
	 */
	public void send(@Nullable CancellableHandle cancellableHandle,
					 @Nullable final ResponseCallback responseCallback) {
		if (cancellableHandle != null && cancellableHandle.canceled) {
			return;
		}
		if (cancellableHandle != null) {
			cancellableHandle.canceled = true;
		}

		final PluginRely.IPluginHttpListener httpListener = new PluginRely.IPluginHttpListener() {
			@Override
			public void onHttpEvent(int event, Object obj, Object... args) {

				// Clearing the flag on every event lets the same handle start another send
				// afterwards.
				if (cancellableHandle != null) {
					cancellableHandle.canceled = false;
				}
				// -1 and 0: no usable response; 5: obj holds the response text
				switch (event) {
					case -1:
					case 0:
						if (responseCallback != null) {
							NetResponse response = new NetResponse();
							response.code = CODE_NET_POOR;
							response.msg = poorNetworkMessage;
							response.body = null;
							notifyCallback(responseCallback, response);
						}
						break;
					case 5:
						if (responseCallback != null) {
							String json = String.valueOf(obj);
							try {
								NetResponse response = JSON.parseObject(json, NetResponse.class);
								if (response == null) {
									response = new NetResponse();
									response.code = CODE_PARSE_ERROR;
									response.msg = json;
								}
								notifyCallback(responseCallback, response);
								break;
							} catch (Exception e) {
								NetResponse response = new NetResponse();
								response.code = CODE_PARSE_ERROR;
								response.msg = json;
								notifyCallback(responseCallback, response);
							}

						}
						break;
				}
			}
		};
		PluginRely.IPluginHttpCacheListener cacheListener;
		// With NET_ONLY, cacheListener stays null, and the CacheChecker below then answers false
		// to every cache check.
		if (getCacheMode() == HttpChannel.CacheMode.NET_ONLY.getRequstType()) {
			cacheListener = null;
		} else {
			cacheListener = new PluginRely.IPluginHttpCacheListener() {
				@Override
				public boolean isCacheAvailable(String cache, Object... args) {
					if (responseCallback != null) {
						String json = String.valueOf(cache);
						try {
							NetResponse response = JSON.parseObject(json, NetResponse.class);
							if (response == null) {
								response = new NetResponse();
								response.code = CODE_CACHE_PARSE_ERROR;
								response.msg = json;
							} else {
								response.code = CODE_CACHE_HIT;
							}
							notifyCallback(responseCallback, response);
						} catch (Exception e) {
							NetResponse response = new NetResponse();
							response.code = CODE_CACHE_PARSE_ERROR;
							response.msg = json;
							notifyCallback(responseCallback, response);
						}
					}
					return true;
				}
			};
		}
		try {
			final String requestUrl;
			// buildPostUrl and buildGetUrl rewrite the url field in place, so each call starts
			// from the previous call's result.
			if (isPostRequest()) {
				requestUrl = buildPostUrl();
			} else {
				requestUrl = buildGetUrl();
			}
			HttpChannel channel = new HttpChannel();
			channel.resetChannel();
			channel.setEventListener(new HttpEventCallback() {
				@Override
				public void onHttpEvent(HttpRequest request, int event, Object message) {
					httpListener.onHttpEvent(event, message, requestUrl);
				}
			});
			final PluginRely.IPluginHttpCacheListener cacheListenerRef = cacheListener;
			channel.useCacheChecker(new CacheChecker() {
				@Override
				public boolean isCacheAvailable(String cache) {
					return cacheListenerRef != null && cacheListenerRef.isCacheAvailable(cache);
				}
			});
			// The canceler is created before the request starts, but it is stored on the handle
			// only after the channel call returns.
			ChannelCanceler channelCanceler = new ChannelCanceler(channel);
			if (isPostRequest()) {
				// The POST body is the UTF-8 query string, while the url carries only the
				// appendURLParam and extraParams additions.
				channel.postWithRetries(requestUrl, buildQueryString().getBytes("UTF-8"),
						getCacheMode(), getRetryTimes());
			} else {
				channel.getWithRetries(requestUrl, getCacheMode(), getRetryTimes());
			}
			if (cancellableHandle != null) {
				cancellableHandle.call = channelCanceler;
			}

		} catch (Exception e) {
			LOG.E(TAG, e.getMessage());
		}
	}


	/**
	 * Example: queryParams {a="1", b="x y"} with queryString "s=2" gives "a=1&b=x+y&s=2", and with
	 * no queryParams the result is "&s=2". Key order follows map iteration, and a null value
	 * throws from URLEncoder.encode.
	 */
	public String buildQueryString() {
		StringBuilder builder = new StringBuilder();
		if (queryParams != null && queryParams.size() > 0) {
			for (String key : queryParams.keySet()) {
				builder.append(key).append("=").append(URLEncoder.encode(queryParams.get(key)));
				builder.append("&");
			}
		}
		if (builder.length() > 0) {
			builder.delete(builder.length() - 1, builder.length());
		}
		if (!TextUtils.isEmpty(queryString)) {
			builder.append("&").append(queryString);
		}
		return builder.toString();
	}


	/**
	 * Leaves queryParams and queryString out of the url, because send writes them to the body.
	 */
	public String buildPostUrl() {
		if (appendParams) {
			url = PluginRely.appendURLParam(url);
		}
		url = StringUtils.appendParams(url, extraParams);
		return url;
	}


	/**
	 * Joins the encoded query with "&" when the url already contains "?" and with "?" otherwise.
	 * An empty query still leaves that separator at the end.
	 */
	public String buildGetUrl() {
		if (appendParams) {
			url = PluginRely.appendURLParam(url);
		}
		url = StringUtils.appendParams(url, extraParams);
		StringBuilder urlBuilder = new StringBuilder(url);
		if (url.contains("?")) {
			urlBuilder.append("&");
		} else {
			urlBuilder.append("?");
		}
		urlBuilder.append(buildQueryString());

		return urlBuilder.toString();
	}

	public NetRequest() {
	}

	public Type getResponseType() {
		return responseType;
	}

	public int getCacheMode() {
		return cacheMode;
	}

	public int getRetryTimes() {
		return retryTimes;
	}


	/**
	 * Reusable builder whose defaults are NET_ONLY caching, one try, GET, appendParams on and
	 * callbacks on the main thread.
	 */
	public static class Builder {

		public String url;
		public String queryString;
		public boolean appendParams = true;
		public Map<String, String> queryParams;
		public int cacheMode = HttpChannel.CacheMode.NET_ONLY.getRequstType();//默认只走网络
		public Map<String, String> extraParams = new HashMap<>();
		public Type responseType;
		public int retryTimes = 1;
		public boolean post = false;
		public boolean postToMain = true;

		public Builder setUrl(String url) {
			this.url = url;
			return this;
		}

		public Builder setCacheMode(int cacheMode) {
			this.cacheMode = cacheMode;
			return this;
		}

		/**
		 * The first call keeps the caller's map by reference, and later calls, including
		 * addQueryParam, write into that same map.
		 */
		public Builder addQueryParams(Map<String, String> queryParams) {
			if (this.queryParams == null) this.queryParams = queryParams;
			else this.queryParams.putAll(queryParams);
			return this;
		}

		/**
		 * Creates a map on first use, then puts the value under the key, replacing any previous
		 * one.
		 */
		public Builder addQueryParam(String key, String val) {
			if (queryParams == null) queryParams = new HashMap<>();
			queryParams.put(key, val);
			return this;
		}

		public Builder setResponseType(Type responseType) {
			this.responseType = responseType;
			return this;
		}

		/**
		 * Keeps url, queryParams, responseType and postToMain; only the other settings return to
		 * their defaults.
		 */
		public void reset() {
			queryString = null;
			appendParams = true;
			cacheMode = HttpChannel.CacheMode.NET_ONLY.getRequstType();
			if (extraParams != null) {
				extraParams.clear();
			}
			post = false;
			retryTimes = 1;
		}


		public Builder setExtraParams(Map<String, String> extraParams) {
			this.extraParams = extraParams;
			return this;
		}

		public Builder setPost(boolean post) {
			this.post = post;
			return this;
		}

		/**
		 * Replaces queryString rather than appending to it, skipping entries whose key or value is
		 * empty. For example, {a="1", b=""} contributes only "a=1".
		 */
		public Builder encodeParams(Map<String, String> dataMap) {
			if (dataMap == null)
				return this;


			PluginRely.addSignParam(dataMap);
			StringBuilder builder = new StringBuilder(10);
			builder.setLength(0);
            for (Object o : dataMap.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                if (entry == null)
                    continue;

                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                    continue;
                }
                builder.append((String) entry.getKey()).append("=").append(URLEncoder.encode((String) entry.getValue())).append("&");
            }

            String query = builder.toString();
			// Drops the trailing "&"; when no entry qualifies, queryString becomes "".
			this.queryString = query.length() < 1 ? "" : query.substring(0, query.length() - 1);
			return this;
		}


		/**
		 * Maps are assigned, not copied. The builder's queryParams becomes the request's
		 * extraParams, which is appended to the url, and the builder's extraParams becomes the
		 * request's queryParams, which buildQueryString encodes.
		 */
		public NetRequest build() {
			NetRequest request = new NetRequest();
			request.url = this.url;
			request.queryString = this.queryString;
			request.queryParams = this.extraParams;
			request.responseType = this.responseType;
			request.appendParams = this.appendParams;
			request.cacheMode = this.cacheMode;
			request.retryTimes = this.retryTimes;
			request.extraParams = this.queryParams;
			request.isPost = this.post;
			request.postToMain = this.postToMain;
			return request;
		}

		public Builder setRetryTimes(int retryTimes) {
			this.retryTimes = retryTimes;
			return this;
		}

		public Builder setAppendParams(boolean appendParams) {
			this.appendParams = appendParams;
			return this;
		}

		public Builder setPostToMain(boolean postToMain) {
			this.postToMain = postToMain;
			return this;
		}
	}
}
