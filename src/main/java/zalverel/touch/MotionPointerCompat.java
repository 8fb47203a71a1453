/*
 * Thin static wrappers call the multi-pointer MotionEvent accessors directly, so the Honeycomb
 * implementation in MotionEventCompat2 can forward index and id lookups here.
 */
package zalverel.touch;

import android.view.MotionEvent;

public class MotionPointerCompat {

	public static int getPointerId(MotionEvent ev, int pointerIndex) {
		return ev.getPointerId(pointerIndex);
	}

	public static int findPointerIndex(MotionEvent ev, int pointerId) {
		return ev.findPointerIndex(pointerId);
	}

	public static int getPointerCount(MotionEvent ev) {
		return ev.getPointerCount();
	}

	public static float getX(MotionEvent ev, int pointerIndex) {
		return ev.getX(pointerIndex);
	}

	public static float getY(MotionEvent ev, int pointerIndex) {
		return ev.getY(pointerIndex);
	}

}
