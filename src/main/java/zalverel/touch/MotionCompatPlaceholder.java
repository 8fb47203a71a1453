/*
 * Declares an empty class in the touch package with no members.
 */
package zalverel.touch;

public class MotionCompatPlaceholder {
}
