/*
 * Approximates a path interpolator on older platforms. The constructor samples the path at evenly
 * spaced arc-length distances into parallel x and y arrays, which are not written again after
 * construction. getInterpolation binary-searches the x samples for t and interpolates linearly
 * between the two y samples around it.
 */
package zalverel.animation2;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.animation.Interpolator;

/**
 * 对于level< level21没有PathInterpolator类.
 * 所以该类来进行向上兼容.
 *
 * @see InterpolatorFactory. 该类提供了创建interpolator的地方.
 */
public class PathInterpolatorCompat implements Interpolator {
    /**
     * The sampling interval is in path-length units. A straight diagonal from (0,0) to (1,1) is
     * about 1.414 long, which gives 708 samples.
     */
    public static final float sampleStep = 0.002f;
    public final float[] xValues;
    public final float[] yValues;


    /**
     * 二次曲线: 起点(0,0), 控制点(x1,y1), 终点(1,1)之间进行插值.
     */
    public PathInterpolatorCompat(float x1, float y1) {
        this(quadPath(x1, y1));
    }

    public static Path quadPath(float x1, float y1) {
        Path p = new Path();
        p.moveTo(0, 0);
        p.quadTo(x1, y1, 1, 1);
        return p;
    }

    /**
     * 其实并不是过第一点和第二点,而是为了方便操作才采用这种方式.最终还是为了根据x值来求y的插值.
     *
     * @param x1 第一个控制点
     * @param y1 第一个控制点
     * @param x2 第二个控制点
     * @param y2 第二个控制点
     */
    public PathInterpolatorCompat(float x1, float y1, float x2, float y2) {
        this(cubicPath(x1, y1, x2, y2));
    }

    /**
     * static 必须在构造函数前调用. 否则错误
     */
    public static Path cubicPath(float x1, float y1, float x2, float y2) {
        Path path = new Path();
        path.moveTo(0, 0);
        path.cubicTo(x1, y1, x2, y2, 1f, 1f);
        return path;
    }


    /**
     * 根据path 来生成 x对应的 y的插值.
     */
    public PathInterpolatorCompat(Path path) {
        PathMeasure pathMeasure = new PathMeasure(path, false);
        float pathLength = pathMeasure.getLength();
        // Adding one keeps both ends of the path as samples.
        int numPoints = (int) (pathLength / sampleStep) + 1;

        xValues = new float[numPoints];
        yValues = new float[numPoints];

        float[] position = new float[2];
        for (int i = 0; i < numPoints; ++i) {
            final float distance = (i * pathLength) / (numPoints - 1);
            // Only the position is needed, so no tangent array is passed.
            pathMeasure.getPosTan(distance, position, null);
            xValues[i] = position[0];
            yValues[i] = position[1];
        }
    }

    @Override
    public float getInterpolation(float t) {
        // Inputs outside 0 to 1 are clamped to the endpoints without a search.
        if (t <= 0) {
            return 0;
        }
        if (t >= 1) {
            return 1;
        }

        // Do a binary search for the correct x to interpolate between.
        int startIndex = 0;
        int endIndex = xValues.length - 1;

        // The search assumes the x samples never decrease, so the path must not move back along x.
        // It stops with two adjacent indices whose x values bracket t.
        while (endIndex - startIndex > 1) {
            int midIndex = (startIndex + endIndex) / 2;
            if (t < xValues[midIndex]) {
                endIndex = midIndex;
            } else {
                startIndex = midIndex;
            }
        }

        float xRange = xValues[endIndex] - xValues[startIndex];
        // Equal x samples, as on a vertical segment, would divide by zero, so the start y is
        // returned instead.
        if (xRange == 0) {
            return yValues[startIndex];
        }

        float tInRange = t - xValues[startIndex];
        float fraction = tInRange / xRange;

        float startY = yValues[startIndex];
        float endY = yValues[endIndex];
        // For example, samples at x 0.4 and 0.5 with y 0.2 and 0.3 and t = 0.45 give a fraction of
        // 0.5 and a result of 0.25.
        return startY + (fraction * (endY - startY));
    }
}
