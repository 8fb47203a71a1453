/*
 * Turns a string map into a URL query string.
 */
package zalverel.net2;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.Map;

public class UrlParams {
    /**
     * 拼接 key=value&... 形式的查询串，跳过空键、空值和 exclude 指定的键
     */
    public static final String buildQuery(Map<String, String> map, String exclude) {
        StringBuilder builder = new StringBuilder(10);
        builder.setLength(0);
        // Pairs come out in the map's iteration order. For example, {a="x y", b="", c="1"} with
        // exclude "c" gives "a=x+y".
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry == null) {
                continue;
            }
            String key = entry.getKey();
            String value = entry.getValue();
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                continue;
            }
            if (key.equals(exclude)) {
                continue;
            }
            // Only values are URL-encoded, using the platform default charset; keys are appended
            // as they are.
            builder.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
        }


        String result = builder.toString();
        // When nothing was appended, the method returns "" rather than trimming an empty string.
        if (result.length() < 1) {
            return "";
        }
        // 去掉最后的&
        return result.substring(0, result.length() - 1);
    }
}
