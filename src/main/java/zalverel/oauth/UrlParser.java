/*
 * Extracts URL parameters into a Bundle from both the query and the fragment, so values returned
 * in either place are found.
 */
package zalverel.oauth;

import android.os.Bundle;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * 获取URL中的参数
 */
public class UrlParser {

	/**
	 * 从查询字符串中获取参数
	 * 
	 * @param query
	 * @return
	 */
	public static Bundle parseQuery(String query) {
		Bundle b = new Bundle();
		if (query != null) {
			String parameters[] = query.split("&");
			for (String parameter : parameters) {
				String keyValue[] = parameter.split("=");
				// A repeated key keeps its last value, and a part without '=' maps to "".
				b.putString(URLDecoder.decode(keyValue[0]),
						keyValue.length > 1 ? URLDecoder.decode(keyValue[1]) : "");
			}
		}
		return b;
	}

	/**
	 * 解析给定的URL,取得包含的参数列表
	 * 
	 * @param url
	 * @return 参数列表
	 */
	public static Bundle parseUrl(String url) {
		try {
			URL u = new URL(url);
			Bundle b = parseQuery(u.getQuery());
			Bundle b2 = parseQuery(u.getRef());
			// Fragment values overwrite query values with the same key; an unparsable URL gives an
			// empty Bundle.
			b.putAll(b2);
			return b;
		} catch (MalformedURLException e) {
		}
		return new Bundle();
	}

}
