/*
 * Holds fixed UI sizes and timings. The two text sizes are converted from dp to pixels once, when
 * the class is first loaded, so the app context must exist by then.
 */
package zalverel.dimens;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

/**
 * 界面尺寸与动画常量
 */
public class UiDimens {

    // 字号
    public static final int TEXT_SIZE_LARGE_PX = Util.dipToPixel2(APP.getAppContext(), 14);
    public static final int TEXT_SIZE_SMALL_PX = Util.dipToPixel2(APP.getAppContext(), 9);

    // 动画时长
    public static final long ANIM_DURATION_MS = 400L;

    public static final int MIN_SPAN_COUNT = 2;

    public static final int DEFAULT_SPAN_COUNT = 4;
}
