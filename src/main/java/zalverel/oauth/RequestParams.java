/*
 * Keeps an ordered list of name and value pairs, which may repeat, and renders them as an encoded
 * query string appended to a URL. It can also be filled by decoding an existing query string.
 * Insertion order is kept unless sorted() is used, which returns a sorted copy.
 */
package zalverel.oauth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 请求参数
 */
public class RequestParams {

	public static final String EMPTY = "";
	public static final String PARAM_SEPARATOR = "&";
	public static final String KEY_VALUE_SEPARATOR = "=";
	public static final char QUERY_START = '?';
	public final List<NameValuePair> params;

	public RequestParams() {
		this.params = new ArrayList<NameValuePair>();
	}

	public RequestParams(List<NameValuePair> paramList) {
		// Copies into a new list, so sorting or adding here leaves the caller's list in its own
		// order.
		this.params = new ArrayList<NameValuePair>(paramList);
	}

	public RequestParams(Map<String, String> paramMap) {
		this();
		for (Map.Entry<String,String> localEntry : paramMap.entrySet()) {
			this.params.add(new NameValuePair(localEntry.getKey(),
					localEntry.getValue()));
		}
	}

	public void add(String name, String value) {
		this.params.add(new NameValuePair(name, value));
	}

	public void addAll(RequestParams paramRequestParams) {
		this.params.addAll(paramRequestParams.params);
	}

	public String appendToUrl(String url) {
		if (url == null) {
			throw new IllegalArgumentException("Cannot append to null URL");
		}
		String qs = toQueryString();
		if (qs.equals(EMPTY)) {
			return url;
		} else {
			// Uses '&' when the URL already has a '?': "/auth" with a=1 becomes "/auth?a=1", and
			// "/auth?b=2" becomes "/auth?b=2&a=1".
			return url
					+ (url.indexOf(QUERY_START) != -1 ? PARAM_SEPARATOR
							: QUERY_START) + qs;
		}
	}

	public boolean contains(NameValuePair paramNameValuePair) {
		return this.params.contains(paramNameValuePair);
	}

	public void parseQuery(String paramString) {
		if ((paramString != null) && (paramString.length() > 0)) {
			String[] pairs = paramString.split("&");
			int i = pairs.length;
			for (int j = 0; j < i; j++) {
				String str = pairs[j];
				// A pair with no '=' gets an empty value, so "a&b=2" yields a="" and b="2".
				String[] keyValue = str.split("=");
				String key = BatchDownloadTask.decode(keyValue[0]);
				String val = EMPTY;
				if (keyValue.length > 1) {
					val = BatchDownloadTask.decode(keyValue[1]);
				}
				this.params.add(new NameValuePair(key, val));
			}
		}
	}

	public RequestParams sorted() {
		RequestParams localHttpParams = new RequestParams(this.params);
		Collections.sort(localHttpParams.params);
		return localHttpParams;
	}

	public int size() {
		return this.params.size();
	}

	public String toEncodedQueryString() {
		return BatchDownloadTask.encode(toQueryString());
	}

	public String toQueryString() {
		if (this.params.size() == 0) {
			return EMPTY;
		}
		StringBuilder stringBuilder = new StringBuilder();
		for (NameValuePair localNameValuePair : this.params) {
			// Each pair is prefixed with '&', and the leading one is cut off afterwards.
			stringBuilder.append('&').append(localNameValuePair.toEncodedString());
		}
		return stringBuilder.toString().substring(1);
	}
}
