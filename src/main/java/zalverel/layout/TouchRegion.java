/*
 * Android Region paired with a mode, with constants MODE_FIRST 0 and MODE_SECOND 1.
 */
package zalverel.layout;

import android.graphics.Region;

public class TouchRegion
{
	public static final int MODE_FIRST = 0x00;
	public static final int MODE_SECOND = MODE_FIRST + 1;
	public int mode;
	public Region region;
}
