package zalverel.oauth;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * OAuth 参数编码：UTF-8 百分号编码，空格为 %20，'*' 为 %2A，'~' 不编码
 */
public class BatchDownloadTask {

	public static final String CHARSET = "UTF-8";

	public static String encode(String plain) {
		try {
			return URLEncoder.encode(plain, CHARSET).replace("+", "%20").replace("*", "%2A")
					.replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decode(String encoded) {
		try {
			return URLDecoder.decode(encoded, CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
