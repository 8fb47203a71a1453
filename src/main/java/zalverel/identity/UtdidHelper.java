package zalverel.identity;

import android.content.Context;
import android.text.TextUtils;

import com.ta.utdid2.device.UTDevice;
import com.torbedor.iReader.tools.LOG;

import java.net.URLEncoder;

/**
 * UTDID 帮助类
 *
 * <p>通过 UTDevice 获取 UTDID，并缓存其 URL 编码结果。</p>
 */
public class UtdidHelper {

    /**
     * Empty means not yet fetched or failed.
     */
    public static String encodedUtdid = "";

    /**
     * 获取 URL 编码后的 UTDID
     *
     * @param context 应用上下文
     * @return URL 编码后的 UTDID，获取失败返回空字符串
     */
    public static String getEncodedUtdid(Context context) {
        // A successful encoding is kept for the life of the process. A failure leaves the value
        // empty, so the next call tries UTDevice again.
        if (TextUtils.isEmpty(encodedUtdid)) {
            try {
                encodedUtdid = URLEncoder.encode(UTDevice.getUtdid(context),
                        "UTF-8");
            } catch (Exception e) {
                encodedUtdid = "";
                LOG.e("Could not get device id");
            }
        }
        return encodedUtdid;
    }
}
