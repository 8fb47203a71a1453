/*
 * Sends a byte payload to a log server as one HTTP POST through OkHttp. buildRequestBody joins the
 * params map, the optional extraParams, the topic and an MD5 hex digest of the data into a
 * key=value string. encodePacket then writes that string and the data, each behind a 4-byte
 * big-endian length. postForBody returns the response text on HTTP 200 and null otherwise, while
 * postForCode returns only the status code, or 0 when the call throws.
 */
package app.upload;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.tools.LOG;

import app.util2.StringUtils;
import zalverel.http2.UrlHelper;
import zalverel.network3.NetworkErrorUploader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LogUploader {

	public final static String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";
	public final static String TOPIC_PARAM = "topic";
	public final static String MD5_PARAM = "messageMD5";

	public final static int CONNECT_TIMEOUT = 1000 * 5;
	public final static int READ_TIMEOUT = 1000 * 20;

	public ArrayMap<String, String> params;
	public String extraParams = null;

	public LogUploader() {
		params = new ArrayMap<String, String>();
	}

	/**
	 * The & 0xFF stops negative bytes from sign-extending, so -1 gives "ff" and 10 gives "0a" when
	 * minLength is 2.
	 */
	private String toHexPadded(byte b, int minLength) {
		String hex = Integer.toHexString(b & 0xFF);
		if (hex.length() >= minLength)
			return hex;
		for (int j = 0; j < minLength - hex.length(); j++) {
			hex = "0" + hex;
		}
		return hex;
	}

	// 随机字符串 由大小写字和数字组合
	public static String randomKey() {
		StringBuffer sb = new StringBuffer();
		// Builds 11 characters. num % 3 chooses a digit 0 to 8, an uppercase letter 65 + num % 26
		// or a lowercase letter 97 + num % 26; num rises by one per step, so the three kinds take
		// turns while the clock stays on the same millisecond.
		for (int i = 1; i < 12; i++) {
			long num = System.currentTimeMillis() + i;
			long type = num % 3;
			if (type == 0) {
				int value = (char) (int) num % 9;
				sb.append(value);
			} else if (type == 1) {
				long result = (num % 26) + 65;
				int value = (int) result;
				sb.append((char) value);
			} else {
				long result = (num % 26) + 97;
				int value = (int) result;
				sb.append((char) value);
			}
		}
		return sb.toString();
	}

	// 报文体
	// ************************************************************************//
	// * TOPIC_LENGTH(int) | TOPIC(String) | DATA_LENGTH(int) | DATA(bytes) *//
	// ************************************************************************//
	private byte[] buildRequestBody(String topic, byte[] data)
			throws IOException {
		String md5Hash = md5Hex(data);
		StringBuilder sb = new StringBuilder();
		for (String key : this.params.keySet()) {
			sb.append(key).append("=").append(this.params.get(key)).append("&");
		}

		if (!StringUtils.isNullString(extraParams)) {
			sb.append(this.extraParams).append("&");
		}
		// Topic and messageMD5 always come last, and this whole string fills the slot the comment
		// above labels TOPIC.
		sb.append(TOPIC_PARAM).append("=").append(topic).append("&")
				.append(MD5_PARAM).append("=").append(md5Hash);

		return encodePacket(sb.toString(), data);
	}

	private byte[] encodePacket(String topic, byte[] data) throws IOException {
		// getBytes uses the platform default charset, and the length prefix counts these bytes,
		// not characters.
		byte[] topicByte = topic.getBytes();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(intToBytes(topicByte.length));
		baos.write(topicByte);
		baos.write(intToBytes(data.length));
		baos.write(data);
		return baos.toByteArray();
	}

	private void clearParams() {
		this.params.clear();
	}

	/**
	 * Computes the MD5 hash.
	 */
	private String md5Hex(byte[] content) throws IOException {
		byte[] digest;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(content);
			digest = md.digest();
		} catch (NoSuchAlgorithmException e) {
			// Turns the missing-algorithm case into the IOException this method declares.
			throw new IOException("Can't find algorithm of MD5!");
		}
		StringBuffer hash = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			hash.append(toHexPadded(digest[i], 2));
		}
		return hash.toString();
	}

	public String postForBody(String topic, String url, byte[] data)
			throws Exception {
		try {

			url = UrlHelper.rewriteToHttps(url);

            OkHttpClient client = new OkHttpClient();

            Request.Builder request = new Request.Builder().url(url);

            request.addHeader("Content-Type", FORM_CONTENT_TYPE);

            byte[] requestBody = buildRequestBody(topic, data);
            MediaType sourceMediaType = MediaType.parse(FORM_CONTENT_TYPE);
            RequestBody body = RequestBody.create(sourceMediaType, requestBody);
            request.post(body);

            Response response = client.newCall(request.build()).execute();

            int code = response.code();

			// Only a 200 returns the body; any other code closes the response and falls through to
			// return null.
			if (code == HttpURLConnection.HTTP_OK) {
                return response.body().string();
			}
			response.close();
			// Errors are reported only for URLs containing the pflog path: with the status code
			// here, or with the exception and code 0 after an IOException.
			if (!StringUtils.isBlank(url) && url.contains("log_agent/pflog?user_id="))
				NetworkErrorUploader.getInstance().reportNetworkError(url, null, code);
		} catch (IOException e) {
			LOG.e(e);
			if (!StringUtils.isBlank(url) && url.contains("log_agent/pflog?user_id="))
				NetworkErrorUploader.getInstance().reportNetworkError(url, e, 0);
		}
		return null;
	}

	public int postForCode(String topic, String url, byte[] data)
	throws Exception {
		// Stays 0 if building or sending throws; CacheUploader treats anything but 200 as failure.
		int errorCode = 0;
		try {
//			build post connection
            OkHttpClient client = new OkHttpClient();

            byte[] requestBody = buildRequestBody(topic, data);

            Request.Builder request = new Request.Builder().url(url);
            request.addHeader("Content-Type", FORM_CONTENT_TYPE);

			MediaType sourceMediaType = MediaType.parse(FORM_CONTENT_TYPE);
			RequestBody body = RequestBody.create(sourceMediaType, requestBody);
			request.post(body);

            Response response = client.newCall(request.build()).execute();

			errorCode = response.code();
			response.close();
		} catch (Throwable e) {
			LOG.e(e);
			// A failure also empties params, so later requests on the same instance go out without
			// them.
			clearParams();
		}
		return errorCode;
	}


	public void setExtraParams(String value) {
		extraParams = value;
	}

	/**
	 * 添加参数
	 */
	public void addParam(String key, String value) throws IOException {
		// Rejects = and & because they would split the key=value& string built in
		// buildRequestBody; a null key or value throws NullPointerException from indexOf.
		if (key.indexOf("=") >= 0 || key.indexOf("&") >= 0
				|| value.indexOf("=") >= 0 || value.indexOf("&") >= 0) {
			throw new IOException(
					"The parameter can not has '=' or '&'");
		}
		this.params.put(key, value);
	}

	public static byte[] intToBytes(int v) {
		byte[] b = new byte[4];
		// Big-endian: 300 becomes the bytes 00 00 01 2C.
		b[0] = (byte) (v >>> 24);
		b[1] = (byte) (v >>> 16);
		b[2] = (byte) (v >>> 8);
		b[3] = (byte) v;
		return b;
	}

}
