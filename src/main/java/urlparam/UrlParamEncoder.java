package urlparam;

import com.torbedor.iReader.tools.Util;

import java.util.Map;

/**
 * Turns request parameters into a URL query string.
 */
public class UrlParamEncoder {

    /** The parameters as "k=v&k2=v2", URL-encoded, leaving out the key except. */
    public static String encode(Map<String, String> params, String except) {
        return Util.getUrledParamStr(params, except);
    }
}
