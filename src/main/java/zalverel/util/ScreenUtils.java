package zalverel.util;

import android.util.DisplayMetrics;

import com.torbedor.iReader.app.APP;

/**
 * The size of the screen in pixels, as the display reports it now (it swaps on rotation).
 */
public class ScreenUtils {

    /** {width, height} */
    public static int[] getScreenSize() {
        DisplayMetrics dm = APP.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }
}
