/*
 * Converts design units to screen pixels by scaling against DisplayConfig's design size and the
 * current screen size; the offset variants add a left margin or a cached top offset.
 */
package categoryconfig;

public class PixelUtil {

	public static float topOffset = 0;

	public static int widthToPixelWithOffset(int width) {
		return (int) (DisplayConfig.leftOffset + width / DisplayConfig.designWidth * DisplayConfig.screenWidth);
	}

	public static float getTopOffset() {
		// The value is cached once non-zero, so later screen changes are not picked up. A 1080 by
		// 2340 screen gives (2340-1920)/2*0.8 = 168, plus statusBarHeight.
		if (topOffset == 0) {
			// height of a 16:9 area at the current screen width
			float realHeight = DisplayConfig.screenWidth * 1.7777778f;
			if ((DisplayConfig.screenHeight - realHeight) / 2 * 0.8f < 0) {
				topOffset = 0;
			} else {
				topOffset = (DisplayConfig.screenHeight - realHeight) / 2 * 0.8f;
			}
			topOffset += DisplayConfig.statusBarHeight;
		}
		return topOffset;
	}

	public static int dipToPixel(float dip) {
		return (int) (dip / DisplayConfig.designWidth * DisplayConfig.screenWidth);
	}

	public static int designHeightToPixel(int height) {
		return (int) (height / DisplayConfig.designHeight * DisplayConfig.screenHeight);
	}

	public static int designHeightToPixelWithOffset(int height) {
		return (int) (getTopOffset() + height / DisplayConfig.designHeight * DisplayConfig.screenHeight);
	}

}
