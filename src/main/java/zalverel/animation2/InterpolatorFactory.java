/*
 * Hands out path-based interpolators: on Lollipop and later it uses the platform PathInterpolator,
 * and on earlier versions PathInterpolatorCompat with the same arguments. Callers therefore get
 * the same curve on every API level.
 */
package zalverel.animation2;

import android.graphics.Path;
import android.os.Build;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

public final class InterpolatorFactory {

    /**
     * 根据 Path来进行插值. 即求x,y方向上的插值 2元函数.
     */
    public static Interpolator createPath(Path path) {
        // The platform class exists only from Lollipop, so older devices fall back to the sampled
        // version.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new PathInterpolator(path);
        } else {
            return new PathInterpolatorCompat(path);
        }
    }

    /**
     * 起点(0,0) 控制点: (x1, y1) 终点(1,1)
     */
    public static Interpolator createQuad(float x1, float y1) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new PathInterpolator(x1, y1);
        } else {
            return new PathInterpolatorCompat(x1, y1);
        }
    }


    /**
     * 起点(0,0) 控制点：(x1, y1), (x2, y2) 终点(1,1)
     */
    public static Interpolator createCubic(float x1, float y1, float x2, float y2) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new PathInterpolator(x1, y1, x2, y2);
        } else {
            return new PathInterpolatorCompat(x1, y1, x2, y2);
        }
    }

}
