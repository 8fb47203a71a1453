/*
 * Builds a request URL: adds the account name as usr when one is set, lets PluginRely add signing
 * parameters, then joins the encoded parameters to the base URL with "?". build changes the same
 * map that addParam fills, so each builder serves one URL.
 */
package app.ad.pendant;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.HashMap;
import java.util.Map;

public class SignedUrlBuilder {

    public String url;
    public Map<String, String> params;

    public SignedUrlBuilder(@NonNull String url) {
        this.url = url;
        this.params = new HashMap<>();
    }

    public SignedUrlBuilder addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    public String build() {
        String userName = PluginRely.getUserName();
        if (!TextUtils.isEmpty(userName)) {
            params.put("usr", userName);
        }

        PluginRely.addSignParam(params);

        final String sign = Util.getUrledParamStr(params, "usr");
        LOG.D("getSignUrl", "getSignUrl sign: " + sign);

        return PluginRely.appendURLParam(url + "?" + sign);
    }
}
