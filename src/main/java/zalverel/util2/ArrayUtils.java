/*
 * Helpers for hand-managed growable arrays in which the caller keeps the element count separately
 * from the array's length. Every method may return a new, larger array, so the caller must store
 * the returned reference and increment its count itself. Appends write at index curSize, while the
 * insertAt variants shift the tail right to make room. All growth goes through growSize.
 */
package zalverel.util2;

import java.lang.reflect.Array;

public final class ArrayUtils {
    /**
     *
     * @param array 目标数组
     * @param curSize 插入之前当前有效元素的数量(包括任何insert操作推进的buffer区域)
     * @param value 要插入的值
     * @param <T> 泛型
     * @return 可能被重新分配的数组引用
     */
    public static <T> T[] insert(T[] array, int curSize, T value) {
        // Grows only when the array is full, and copies just the first curSize slots.
        if (curSize + 1 > array.length) {
            // Creating the array reflectively keeps the runtime component type, so a String[]
            // stays a String[] rather than becoming an Object[].
            final T[] newArray = (T[])Array.newInstance(array.getClass().getComponentType(), growSize(curSize));
            System.arraycopy(array, 0, newArray, 0, curSize);
            array = newArray;
        }

        array[curSize] = value;
        return array;
    }

    /**
     * Returns 8 for counts of 0 to 4 and doubles anything larger, so 4→8 and 8→16. Counts above
     * Integer.MAX_VALUE / 2 overflow to a negative size, and creating the array then throws
     * NegativeArraySizeException.
     */
    public static int growSize(int curSize) {
        return curSize <= 4 ? 8 : curSize * 2;
    }

    /**
     * The insert position must lie in 0..curSize. When there is room, the curSize − insertPos
     * elements are shifted right in place. For example, with curSize 3, length 4 and insertPos 1,
     * slots 1..2 move to 2..3 and slot 1 receives the value.
     */
    public static <T> T[] insertAt(T[] array, int curSize, int insertPos, T value) {
        if (curSize + 1 <= array.length) {
            System.arraycopy(array, insertPos, array, insertPos + 1, curSize - insertPos);
            array[insertPos] = value;
            return array;
        } else {
            T[] newArray = (T[]) Array.newInstance(array.getClass().getComponentType(), growSize(curSize));
            System.arraycopy(array, 0, newArray, 0, insertPos);
            newArray[insertPos] = value;
            // This branch runs only when curSize ≥ array.length, so copying from insertPos to the
            // array's end moves every stored element after the gap.
            System.arraycopy(array, insertPos, newArray, insertPos + 1, array.length - insertPos);
            return newArray;
        }
    }

    /**
     * Primitive boolean twin of insertAt, with the same shift-or-grow logic.
     */
    public static boolean[] insertBoolean(boolean[] array, int curSize, int insertPos, boolean value) {
        if (curSize + 1 <= array.length) {
            System.arraycopy(array, insertPos, array, insertPos + 1, curSize - insertPos);
            array[insertPos] = value;
            return array;
        }
        boolean[] newArray = new boolean[growSize(curSize)];
        System.arraycopy(array, 0, newArray, 0, insertPos);
        newArray[insertPos] = value;
        System.arraycopy(array, insertPos, newArray, insertPos + 1, array.length - insertPos);
        return newArray;
    }

    /**
     * Primitive int twin of insertAt.
     */
    public static int[] insertInt(int[] array, int curSize, int insertPos, int value) {
        if (curSize + 1 <= array.length) {
            System.arraycopy(array, insertPos, array, insertPos + 1, curSize - insertPos);
            array[insertPos] = value;
            return array;
        }
        int[] newArray = new int[growSize(curSize)];
        System.arraycopy(array, 0, newArray, 0, insertPos);
        newArray[insertPos] = value;
        System.arraycopy(array, insertPos, newArray, insertPos + 1, array.length - insertPos);
        return newArray;
    }

    /**
     * Primitive long twin of insertAt.
     */
    public static long[] insertLong(long[] array, int curSize, int insertPos, long value) {
        if (curSize + 1 <= array.length) {
            System.arraycopy(array, insertPos, array, insertPos + 1, curSize - insertPos);
            array[insertPos] = value;
            return array;
        }
        long[] newArray = new long[growSize(curSize)];
        System.arraycopy(array, 0, newArray, 0, insertPos);
        newArray[insertPos] = value;
        System.arraycopy(array, insertPos, newArray, insertPos + 1, array.length - insertPos);
        return newArray;
    }

    /**
     * 在数组尾部追加元素
     * @param array 目标数组
     * @param curSize 当前有效元素数量
     * @param value 要追加的有效值
     * @return 可能被重新分配的数组引用
     */
    public static int[] appendInt(int[] array, int curSize, int value) {
        // A full array grows to growSize(curSize), for example 8 slots when curSize is 4, before
        // the value is written at curSize.
        if (curSize + 1 > array.length) {
            final int[] newArray = new int[growSize(curSize)];
            System.arraycopy(array, 0, newArray, 0, curSize);
            array = newArray;
        }

        array[curSize] = value;
        return array;
    }

    /**
     * Long counterpart of appendInt with identical growth.
     */
    public static long[] appendLong(long[] array, int curSize, long value) {
        if (curSize + 1 > array.length) {
            final long[] newArray = new long[growSize(curSize)];
            System.arraycopy(array, 0, newArray, 0, curSize);
            array = newArray;
        }

        array[curSize] = value;
        return array;
    }

    /**
     * Boolean counterpart of appendInt with identical growth.
     */
    public static boolean[] appendBoolean(boolean[] array, int curSize, boolean value) {
        if (curSize + 1 > array.length) {
            final boolean[] newArray = new boolean[growSize(curSize)];
            System.arraycopy(array, 0, newArray, 0, curSize);
            array = newArray;
        }

        array[curSize] = value;
        return array;
    }
}
