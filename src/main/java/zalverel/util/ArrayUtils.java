package zalverel.util;

/**
 * Shared empty arrays and small helpers for sizing and searching primitive arrays.
 */
public class ArrayUtils {
    public static final int[] EMPTY_INTS = new int[0];
    public static final long[] EMPTY_LONGS = new long[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];

    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Rounds the requested byte count up to the next power of two minus 12,
     * or returns it unchanged when it is too large.
     */
    public static int idealByteArraySize(int need) {
        // Sizes run from 16 - 12 = 4 upward. For example, need 20 returns 20, and need 21 returns
        // 64 - 12 = 52.
        for (int shift = 4; shift < 32; shift++) {
            if (need <= (1 << shift) - 12) {
                return (1 << shift) - 12;
            }
        }
        return need;
    }

    public static int idealLongArraySize(int need) {
        // For example, 3 longs is 24 bytes, which rounds up to 52 bytes, giving 6 slots.
        return idealByteArraySize(8 * need) / 8;
    }

    /**
     * Returns the index of the value, or the bitwise complement of its insertion point.
     */
    public static int binarySearchInt(int[] array, int size, int value) {
        // The first size elements must be sorted ascending. When size is 0 this returns ~0 = -1.
        int hi = size - 1;
        int lo = 0;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint non-negative even if lo + hi overflows.
            int mid = (lo + hi) >>> 1;
            int midValue = array[mid];
            if (midValue < value) {
                lo = mid + 1;
            } else if (midValue <= value) {
                return mid;
            } else {
                hi = mid - 1;
            }
        }
        // A miss is always negative. An insertion point of 2 returns -3.
        return ~lo;
    }

    /**
     * Returns the index of the value, or the bitwise complement of its insertion point.
     */
    public static int binarySearchLong(long[] array, int size, long value) {
        int hi = size - 1;
        int lo = 0;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            long midValue = array[mid];
            if (midValue < value) {
                lo = mid + 1;
            } else if (midValue <= value) {
                return mid;
            } else {
                hi = mid - 1;
            }
        }
        return ~lo;
    }

    public static int idealIntArraySize(int need) {
        // For example, 5 ints is 20 bytes, which stays 20, giving 5 slots.
        return idealByteArraySize(4 * need) / 4;
    }
}
