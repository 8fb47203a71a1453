/*
 * Maps the running application's package name to a fixed integer channel ID. The constants are the
 * possible IDs, and getChannelId reads the package name from IreaderApplication's context and
 * switches on it to pick one.
 */
package zalverel.push;

import com.torbedor.iReader.app.IreaderApplication;

/**
 * @类名描述：渠道定义管理类
 * <p>
 */
public class ChannelCode {

    /**
     * The IDs run from 8 to 13 but are not in declaration order: DRYD is 8 and DEFAULT is 9.
     */
    public final static int CHANNEL_DRYD = 8;
    public final static int CHANNEL_DEFAULT = 9;

    public final static int CHANNEL_BKYD = 10;
    public final static int CHANNEL_LIANYUE = 11;
    public final static int CHANNEL_ZYTS = 12;
    public final static int CHANNEL_AKMH = 13;

    /**
     * 按当前应用包名返回渠道ID，未知包名返回 -1
     */
    public static int getChannelId() {
        // The -1 sentinel is kept for any package not listed, because the switch has no default
        // branch.
        int result = -1;
        String packageName = IreaderApplication.getInstance().getApplicationContext().getPackageName();
        // A String switch compares with equals, so matching is exact and case-sensitive, and a
        // package name differing by even a suffix returns -1.
        switch (packageName) {
            case "com.syhzx.qbFree":
                result = CHANNEL_DEFAULT;
                break;
            case "com.vellelor.cata.bkyd":
                result = CHANNEL_BKYD;
                break;
            case "com.vellelor.cata.dryd":
                result = CHANNEL_DRYD;
                break;
            case "com.vellelor.xincao.lianyue":
                result = CHANNEL_LIANYUE;
                break;
            case "com.vellelor.cata.zyts":
                result = CHANNEL_ZYTS;
                break;
            case "com.vellelor.cata.akmh":
                result = CHANNEL_AKMH;
                break;
        }

        return result;
    }

}
