/*
 * Calls MotionEvent's getX(int), getY(int) and getPointerCount through reflection. init must run
 * first to resolve the methods; until it succeeds, and whenever an invocation fails, each getter
 * returns 0.
 */
package app.core;

import android.view.MotionEvent;

import com.torbedor.iReader.tools.LOG;

import java.lang.reflect.Method;

public class MotionEventCompat2 {

	public static Method getXMethod;

	public static Method getYMethod;

	public static Method getPointerCountMethod;

	public static float getX(MotionEvent event, int pointerId) {
		if (getXMethod == null) {
			return 0;
		}

		try {
			return (Float) getXMethod.invoke(event, pointerId);
		} catch (Exception e) {
			return 0;
		}
	}

	public static float getY(MotionEvent event, int pointerId) {
		if (getYMethod == null) {
			return 0;
		}

		try {
			return (Float) getYMethod.invoke(event, pointerId);
		} catch (Exception e) {
			return 0;
		}
	}

	public static int getPointerCount(MotionEvent event) {
		if (getPointerCountMethod == null) {
			return 0;
		}

		try {
			return (Integer) getPointerCountMethod.invoke(event);
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean init() {
		if (getXMethod != null) {
			return true;
		}
		// Parameter list for getX and getY, which take one int; getPointerCount is looked up with
		// none.
		Class<?>[] signature = {int.class};
		try {
			Class<?> clz = Class.forName("android.view.MotionEvent");
			getXMethod = clz.getMethod("getX", signature);
			getYMethod = clz.getMethod("getY", signature);
			getPointerCountMethod = clz.getMethod("getPointerCount");
			return true;
		} catch (ClassNotFoundException c) {
			LOG.e(c);
		} catch (NoSuchMethodException n) {
			LOG.e(n);
		}
		// Reached when the class or a method cannot be found; the error is logged.
		return false;
	}
}
