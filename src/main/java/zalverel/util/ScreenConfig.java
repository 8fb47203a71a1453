package zalverel.util;

import com.torbedor.iReader.tools.Util;

/**
 * Facts of the screen the reader lays out by: isCompactTop is true when the status bar is lower
 * than the usual 24dp, so views under it move up less.
 */
public class ScreenConfig {

    public static boolean isCompactTop = Util.getStatusBarHeight() < Util.dipToPixel2(24);
}
