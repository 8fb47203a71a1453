package zalverel.color;

import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * The reading background in use, by the name of its theme ("theme_bg_yejian" and so on).
 */
public class BackgroundUtil {

    public static String getBackgroundName() {
        String theme = ConfigMgr.getInstance().getReadConfig().mUseTheme;
        return theme == null ? "" : theme;
    }
}
