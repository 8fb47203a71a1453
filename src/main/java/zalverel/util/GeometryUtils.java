package zalverel.util;

/**
 * Plane geometry for the pattern lock: distances and the hit test of a touch on a circle.
 */
public class GeometryUtils {

    /** The length of the hypotenuse of a right triangle with legs a and b. */
    public static double hypotenuse(float a, float b) {
        return Math.sqrt(a * a + b * b);
    }

    public static double distanceBetween(float x1, float y1, float x2, float y2) {
        return hypotenuse(x2 - x1, y2 - y1);
    }

    /**
     * Whether (x, y) lies in the circle of radius r around (cx, cy), its edge included.
     */
    public static boolean isPointInCircle(float cx, float cy, float r, int x, int y) {
        return distanceBetween(cx, cy, x, y) <= r;
    }
}
