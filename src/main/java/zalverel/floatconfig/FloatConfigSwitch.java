package zalverel.floatconfig;

import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * Whether the floating messages of a reader may show: they sit in the top info bar, so they show
 * only while the reading settings show that bar.
 */
public class FloatConfigSwitch {

    public static boolean isFloatEnabled() {
        return ConfigMgr.getInstance().getReadConfig().mEnableShowTopInfobar;
    }
}
