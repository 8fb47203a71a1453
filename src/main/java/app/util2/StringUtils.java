package app.util2;

import android.graphics.Paint;

import com.torbedor.iReader.tools.LOG;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	public static String EMPTY = "";

	/**
	 * Returns 0 for null or empty input, and also for an unsupported charset name, because the
	 * exception is logged and length stays 0.
	 */
	public static int getByteLength(String input, String charsetName) {
		int length = 0;

		if (input != null && input.length() != 0) {
			try {
				length = input.getBytes(charsetName).length;
			} catch (Exception e) {
				LOG.e(e);
			}
		}

		return length;
	}

	public static boolean containsChinese(String str) {
		if (str == null) {
			return false;
		}
		char[] chars = str.toCharArray();
		for (char c : chars) {
			if (c >= 0x4e00 && c <= 0x9fa5) { // CJK统一汉字范围
				return true;
			}
		}
		return false;
	}

	/**
	 * Lines are read with the platform default charset and rejoined with "\n", then the one
	 * trailing newline the loop adds is removed, so "a\r\nb" becomes "a\nb". The stream is closed
	 * in every case, and a read error returns what was read so far.
	 */
	public static String readStream(InputStream inStream) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
		StringBuilder sb = new StringBuilder();
		String line = null;

		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			// 去除尾部换行
			if (sb.indexOf("\n") != -1 && sb.lastIndexOf("\n") == sb.length() - 1) {
				sb.delete(sb.lastIndexOf("\n"), sb.lastIndexOf("\n") + 1);
			}
		} catch (IOException e) {
			LOG.e(e);
		} finally {
			try {
				inStream.close();
			} catch (IOException e) {
				LOG.e(e);
			}
		}

		return sb.toString();
	}

	public static String padSingleDigit(String str) {
		try {
			// "7" becomes "07" and "" becomes "0"; a null input throws inside the try, is logged,
			// and null is returned.
			if (str.length() <= 1) {
				str = "0" + str;
			}
		} catch (Exception e) {
			LOG.e(e);
		}
		return str;
	}

	/**
	 * 是否电子邮箱地址
	 */
	public static Boolean isEmail(String value) {
		Boolean rtn = false;
		String regex = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
		// value must be non-null, since matches is called on it.
		if (value.matches(regex)) {
			rtn = true;
		}
		return rtn;
	}

	/**
	 * 计算百分比，上限99，保留一位小数
	 */
	public static double percent(final int totalValue, final int currentValue) {
		double p;
		if (totalValue == 0) {
			p = 0.0d;
		} else {
			p = (double) currentValue / totalValue;
			// The ratio is capped before scaling, so 5 of 5 gives 99.0 and 1 of 3 gives 33.3 after
			// formatting to one decimal; a zero total gives 0.0, and a formatting or parsing
			// failure also returns 0.0.
			p = p >= 0.99 ? 0.99 : p;
			p *= 100;
		}
		try {
			DecimalFormat df = new DecimalFormat("0.0");
			return Double.parseDouble(df.format(p));
		} catch (Exception e) {
			LOG.e(e);
			return 0.0d;
		}
	}

	public static String nullToEmpty(String var) {
		return (var == null) ? EMPTY : var;
	}

	public static ArrayList<String> wrapText(Paint paint, String text, int lineWidth) {
		ArrayList<String> lines = new ArrayList<String>();
		boolean textEmpty = text == null || text.trim().length() == 0;
		int end = textEmpty ? 0 : text.length();
		// Greedy wrapping over per-char widths: chars are added until the next would push the line
		// past lineWidth, then the line is flushed. With lineWidth 10 and widths of 4, "abc" gives
		// "ab" and "c". Null or whitespace-only text, a null paint or a zero width give an empty
		// list.
		if (end == 0 || paint == null || lineWidth == 0) {
			return lines;
		}

		float w = 0;
		float[] widths = new float[end];

		paint.getTextWidths(text, widths);

		int start = 0;
		StringBuilder sb = new StringBuilder();

		for (int i = start; i < end; i++) {
			// A newline flushes the line even when it is empty, so "a\n\nb" gives "a", "", "b";
			// its own width is never added.
			if (text.charAt(i) == '\n') {
				lines.add(sb.toString());
				sb.setLength(0);
				w = 0;
				continue;
			}

			// 行内已有字符时才换行，单个字符超宽时仍放入当前行
			if (widths[i] + w > lineWidth && sb.length() > 0) {
				lines.add(sb.toString());
				sb.setLength(0);
				w = 0;
			}

			sb.append(text.charAt(i));
			w += widths[i];
		}

		if (sb.length() > 0) {
			lines.add(sb.toString());
		}

		return lines;
	}

	// 把标题中的《 》或 << >> 去掉
	public static final String removeTitleMarks(String title) {
		// A pair is stripped only when both its marks occur, and 《 》 is checked first, so a title
		// holding both kinds keeps its << >>.
		if (title.contains("《") && title.contains("》")) {
			title = title.replaceAll("《", "");
			title = title.replaceAll("》", "");
			return title;
		} else if (title.contains("<<") && title.contains(">>")) {
			title = title.replaceAll("<<", "");
			title = title.replaceAll(">>", "");
			return title;
		} else {
			return title;
		}
	}

	/**
	 * 获取字符串显示长度，中文字符长度为2
	 *
	 * @param content 字符串
	 * @return 显示长度
	 */
	public static int getDisplayWidth(String content) {
		int length = 0;
		// For example "ab中" gives 1 + 1 + 2 = 4; blank input, including all spaces, gives 0.
		if (StringUtils.isBlank(content) == false) {
			for (int i = 0; i < content.length(); i++) {
				String temp = content.substring(i, i + 1);
				if (temp.matches("[\u0391-\uFFE5]")) { // 中文字符
					length = length + 2;
				} else {
					length = length + 1;
				}
			}
		}
		return length;
	}

	/**
	 * Bytes Convert String
	 */
	public static String formatFileSize(long fileS) {
		String fileSizeString = "";
		long fileS1 = fileS;

		String unit = "";
		// Each step divides with integer truncation, so 1536 gives "1K" and 1048576 gives "1M".
		// The K branch returns early, so G is reached only after M, and since no unit lies above
		// G, 2^40 bytes gives "1024G".
		if (fileS1 / 1024 < 1) {
			unit = "B";
		} else {
			unit = "K";
			fileS1 = fileS1 / 1024;
			if (fileS1 / 1024 >= 1) {
				unit = "M";
				fileS1 = fileS1 / 1024;
			} else {
				return fileS1 + unit;
			}
		}
		if (fileS1 / 1024 >= 1) {
			unit = "G";
			fileS1 = fileS1 / 1024;
		}
		fileSizeString = fileS1 + unit;
		return fileSizeString;
	}

	public static String substringAfter(String str, String separator, int offset) {
		if (isBlank(str)) {
			return "";
		}

		// offset counts from the start of the first match, not its end, so ("key=value", "=", 1)
		// returns "value"; blank input, a missing separator, or pos + offset at or past the end
		// give "".
		int pos = str.indexOf(separator);
		if (pos == -1 || str.length() <= pos + offset) { // 未找到或长度不足
			return "";
		}

		return str.substring(pos + offset);
	}

	/**
	 * Tests if the specified character is a English or a Chinese punctuation.
	 *
	 * @param ch input character.
	 * @return true if the specified character is a English or a Chinese
	 * punctuation character, otherwise false.
	 */
	public static boolean isChinesePunctuation(char ch) {
		if (isCjkPunctuation(ch)) {
			return true;
		}
		if (isAsciiPunctuation(ch)) {
			return true;
		}
		return (0x2018 <= ch && ch <= 0x201f) // "Single Quotation Marks"
				|| (ch == 0xff01
				|| ch == 0xff02
				|| ch == 0xff07
				|| ch == 0xff0c
				|| ch == 0xff1a
				|| ch == 0xff1b
				|| ch == 0xff1f
				|| ch == 0xff61)
				|| ch == 0xff0e
				|| ch == 0xff65;
	}

	/**
	 * Tests if the specified character is an ASCII punctuation character.
	 *
	 * @param ch input character.
	 * @return true if the specified character is an ASCII punctuation
	 * character, otherwise false.
	 */
	public static boolean isAsciiPunctuation(char ch) {
		if (0x21 <= ch && ch <= 0x22) { // ! and "
			return true;
		}
		return ch == 0x27
				|| ch == 0x2c
				|| ch == 0x3a
				|| ch == 0x2e
				|| ch == 0x3b
				|| ch == 0x3f;
	}

	/**
	 * Tests if the specified character is a CJK punctuation.
	 *
	 * @param ch input character.
	 * @return true if the specified character is a CJK punctuation character,
	 * otherwise false.
	 */
	public static boolean isCjkPunctuation(char ch) {
		if (0x3001 <= ch && ch <= 0x3003) { // "Ideographic Comma"
			return true;
		}
		return (0x301d <= ch && ch <= 0x301f); // "Quotation Marks"
	}

	/**
	 * 把参数拼接到url后面，值做URL编码
	 */
	public static String appendParams(String url, Map<String, String> params) {
		if (params != null && params.size() > 0) {
			StringBuilder sb = new StringBuilder(url);
			// The first pair gets '?' unless url already holds one, in which case every pair gets
			// '&'. Keys go in raw and values through the one-argument URLEncoder.encode, so
			// ("/p?a=1", {b: "x y"}) gives "/p?a=1&b=x+y". A null or empty map returns url
			// unchanged.
			boolean first = !url.contains("?");
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (first) {
					sb.append("?");
					first = false;
				} else {
					sb.append("&");
				}
				sb.append(entry.getKey());
				sb.append("=");
				sb.append(URLEncoder.encode(entry.getValue()));
				url = sb.toString();
			}
		}
		return url;
	}

	/**
	 * 数字补齐，不足为加0
	 *
	 * @param dateStr 字符串 ： eg 2012-9-2 or 2012-9-2 10:9:7
	 * @return 2012-09-02 or 2012-09-02 10:09:07
	 */
	public static String padDateParts(String dateStr) {
		StringBuilder sb = null;
		try {
			if (isBlank(dateStr)) {
				return null;
			}
			sb = new StringBuilder();
			// Tokens with '-' are padded part by part, tokens with ':' get a leading space and the
			// same padding, and any other token is dropped; "2012-9-2 10:9:7" becomes "2012-09-02
			// 10:09:07". Blank input or any exception returns null.
			String[] all = dateStr.split(" ");
			if (all.length > 0) {
				for (String s : all) {
					String[] del = null;
					if (s.indexOf("-") != -1) {
						del = s.split("-");
						for (int i = 0; i < del.length; i++) {
							sb.append(StringUtils.padSingleDigit(del[i]));
							if (i < del.length - 1) {
								sb.append("-");
							}
						}
					} else if (s.indexOf(":") != -1) {
						sb.append(" ");
						del = s.split(":");
						for (int i = 0; i < del.length; i++) {
							sb.append(StringUtils.padSingleDigit(del[i]));
							if (i < del.length - 1) {
								sb.append(":");
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LOG.e(e);
			return null;
		}
		return sb.toString();
	}

	public static boolean isMobilePhone(String mobile) {
		Boolean flag = false;
		try {
			// Requires one of the listed prefixes followed by exactly eight more digits, eleven in
			// all; a null mobile throws inside the try and yields false.
			Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
			Matcher matcher = p.matcher(mobile);
			flag = matcher.matches();
		} catch (Exception e) {
			LOG.e(e);
		}
		return flag;
	}

	/**
	 * 是否字母和数字
	 */
	public static Boolean isAlphanumeric(String value) {
		Boolean rtn = false;
		String regex = "^[A-Za-z0-9]+$";
		if (value.matches(regex)) {
			rtn = true;
		}
		return rtn;
	}

	/**
	 * 把 IP 地址转换为 long 值
	 */
	public static long ipToLong(String ip) {
		// '.' is swapped for ',' because split takes a regex, where a bare '.' matches any char.
		ip = ip.replace(".", ",");
		String[] ipNum = ip.split(",");
		// The parts fill bits 24-31, 16-23, 8-15 and 0-7, so parts 1, 2, 3, 4 give 16909060. Fewer
		// than four parts or a non-numeric part throws.
		return (Long.valueOf(ipNum[0]) << 24) | (Long.valueOf(ipNum[1]) << 16) | (Long.valueOf(ipNum[2]) << 8) | Long.valueOf(ipNum[3]);
	}

	/**
	 * 是否包含中文字符
	 */
	public static Boolean hasChineseChars(String value) {
		Boolean rtn = false;
		if (StringUtils.isBlank(value) == false) {
			for (int i = 0; i < value.length(); i++) {
				String temp = value.substring(i, i + 1);
				// The scan goes on after a match, which only affects cost, not the result.
				if (temp.matches("[\u0391-\uFFE5]")) { // 中文字符
					rtn = true;
				}
			}
		}
		return rtn;
	}

	public static boolean isNullString(String content) {
		boolean isNull = isBlank(content);
		// True for blank input or for the text "null" in any case; " null " with spaces is false,
		// since only the blank check trims.
		return (!isNull) ? content.equalsIgnoreCase("null") : isNull;
	}

	public static Boolean isDigits(String value) {
		Boolean isDigits = false;
		String regex = "^[0-9]+$";
		// Only ASCII 0-9 match, an empty string is false, and value must be non-null.
		if (value.matches(regex)) {
			isDigits = true;
		}
		return isDigits;
	}

	public static int getChineseWidth(String content) {
		int length = 0;
		if (StringUtils.isBlank(content) == false) {
			for (int i = 0; i < content.length(); i++) {
				String temp = content.substring(i, i + 1);
				// Only the two-column chars count, so "ab中" gives 2.
				if (temp.matches("[\u0391-\uFFE5]")) { // 中文字符
					length = length + 2;
				}
			}
		}
		return length;
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isBlank(String str) {
		// Unlike isEmpty, the input is trimmed first, so "  " is blank but not empty.
		return str == null || str.trim().length() == 0;
	}

	public static String truncate(String src, int len) {
		return truncateWithSuffix(src, len, "");
	}

	public static String truncateWithSuffix(String src, int len, String suffix) {
		int strCnt = 0;
		// When the whole GBK byte length fits within len, src is returned untouched; a null src
		// has length 0, so it comes back as null for any len of 0 or more.
		if (len >= getByteLength(src, "GBK")) {// GBK中ascii为1个字节，其它为2个字节
			return src;
		}

		StringBuffer result = new StringBuffer(len);
		char[] srcAry = src.toCharArray();
		for (char word : srcAry) {
			result.append(word);
			// The count may overshoot len by one, since the char that reaches len is kept.
			// ("中文ab", 3, "…") counts 2, then 4, and gives "中文…".
			if (word > 256) {
				strCnt += 2;
			} else {
				strCnt++;
			}
			if (strCnt >= len) {
				if (suffix != null) {
					result.append(suffix);
				}
				break;
			}
		}
		return result.toString();
	}

	public static String trimNullToEmpty(String str) {
		// The "null" test is case-sensitive and applied to the trimmed text, so " null " gives ""
		// and "NULL" is kept.
		String result = str == null || "null".equals(str.trim()) ? "" : str;
		return result.trim();
	}

	public static int indexAtWidth(String str, int maxWidth) {
		int index = 0;
		int width = 0;
		for (int i = 0; i < str.length(); i++) {
			String temp = str.substring(i, i + 1);
			if (temp.matches("[\u0391-\uFFE5]")) {
				width += 2;
			} else {
				width++;
			}

			// Returns the index of the char at which the running width first reaches maxWidth, so
			// ("中ab", 3) goes 2 then 3 and returns 1; 0 is also returned when the whole string
			// stays narrower than maxWidth.
			if (width >= maxWidth) {
				index = i;
				break;
			}
		}
		return index;
	}
}
