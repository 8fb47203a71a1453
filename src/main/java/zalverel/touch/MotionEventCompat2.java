/*
 * Static helpers read pointer data from a MotionEvent by delegating to one implementation fixed at
 * class load, and bit masks split the packed action value. The Honeycomb implementation forwards
 * each call to MotionPointerCompat, which uses the multi-pointer MotionEvent methods. The Eclair
 * implementation supports only pointer 0.
 */
package zalverel.touch;

import android.view.MotionEvent;

public class MotionEventCompat2 {

	public static final int ACTION_MASK = 0xff;
	public static final int ACTION_POINTER_DOWN = 0x5;
	public static final int ACTION_POINTER_UP = 0x6;
	public static final int ACTION_HOVER_MOVE = 7;
	public static final int ACTION_SCROLL = 8;
	public static final int ACTION_HOVER_ENTER = 9;
	public static final int ACTION_HOVER_EXIT = 10;

	public static final int ACTION_POINTER_INDEX_SHIFT = 8;

	public static final int ACTION_POINTER_INDEX_MASK = 0xff00;

	public static interface MotionCompatImpl {
		public int getPointerId(MotionEvent ev, int pointerIndex);

		public float getX(MotionEvent ev, int pointerIndex);

		public float getY(MotionEvent ev, int pointerIndex);

		public int getPointerCount(MotionEvent ev);

		public int findPointerIndex(MotionEvent ev, int pointerId);

	}

	public static class MotionCompatHoneycombImpl implements MotionCompatImpl {

		@Override
		public int getPointerCount(MotionEvent ev) {
			return MotionPointerCompat.getPointerCount(ev);
		}

		@Override
		public int getPointerId(MotionEvent ev, int pointerIndex) {
			return MotionPointerCompat.getPointerId(ev, pointerIndex);
		}

		@Override
		public float getX(MotionEvent ev, int pointerIndex) {
			return MotionPointerCompat.getX(ev, pointerIndex);
		}

		@Override
		public float getY(MotionEvent ev, int pointerIndex) {
			return MotionPointerCompat.getY(ev, pointerIndex);
		}

		@Override
		public int findPointerIndex(MotionEvent ev, int pointerId) {
			return MotionPointerCompat.findPointerIndex(ev, pointerId);
		}

	}

	/**
	 * Single-pointer fallback: index 0 maps to pointer id 0 and the event's primary coordinates,
	 * and any other index throws IndexOutOfBoundsException.
	 */
	public static class MotionCompatEclairImpl implements MotionCompatImpl {

		@Override
		public int getPointerId(MotionEvent ev, int pointerIndex) {
			if (pointerIndex == 0) {
				return 0;
			} else {
				throw new IndexOutOfBoundsException("Pre-Eclair does not support multiple pointers");
			}
		}

		@Override
		public float getX(MotionEvent ev, int pointerIndex) {
			if (pointerIndex == 0) {
				return ev.getX();
			} else {
				throw new IndexOutOfBoundsException("Pre-Eclair does not support multiple pointers");
			}
		}

		@Override
		public float getY(MotionEvent ev, int pointerIndex) {
			if (pointerIndex == 0) {
				return ev.getY();
			} else {
				throw new IndexOutOfBoundsException("Pre-Eclair does not support multiple pointers");
			}
		}

		@Override
		public int getPointerCount(MotionEvent ev) {
			return 1;
		}

		@Override
		public int findPointerIndex(MotionEvent ev, int pointerId) {
			// Only pointer id 0 exists in this mode, so any other id reports -1 as not found.
			return pointerId == 0 ? 0 : -1;
		}
	}

	/**
	 * Always the Honeycomb implementation, so this field never selects the Eclair class.
	 */
	public static final MotionCompatImpl IMPL = new MotionCompatHoneycombImpl();

	/**
	 * The low byte holds the action code: an action of 0x0105 masks to 0x05, which is
	 * ACTION_POINTER_DOWN.
	 */
	public static int getActionMasked(MotionEvent ev) {
		return ev.getAction() & ACTION_MASK;
	}

	/**
	 * The parameter is named pointerId, but it is passed on as a pointer index.
	 */
	public static float getX(MotionEvent ev, int pointerId) {
		return IMPL.getX(ev, pointerId);
	}

	public static int findPointerIndex(MotionEvent ev, int pointerId) {
		return IMPL.findPointerIndex(ev, pointerId);
	}

	public static float getY(MotionEvent ev, int pointerId) {
		return IMPL.getY(ev, pointerId);
	}

	/**
	 * Bits 8 to 15 carry the pointer index: 0x0105 masked with 0xff00 gives 0x0100, and shifting
	 * right by 8 gives index 1.
	 */
	public static int getActionIndex(MotionEvent ev) {
		return (ev.getAction() & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;
	}

	public static int getPointerCount(MotionEvent ev) {
		return IMPL.getPointerCount(ev);
	}

	public static int getPointerId(MotionEvent ev, int pointerId) {
		return IMPL.getPointerId(ev, pointerId);
	}

}
