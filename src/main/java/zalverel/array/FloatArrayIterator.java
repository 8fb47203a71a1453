/*
 * Walks a float array from the first element, returning one per nextFloat call and keeping the
 * next position in the public index field.
 */
package zalverel.array;

import zalverel.iterators.PrimitiveFloatIterator;

import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;

/**
 * floatIterator类
 */
public final class FloatArrayIterator extends PrimitiveFloatIterator {
    public int index;
    public final float[] array;

    public FloatArrayIterator(@NotNull float[] array) {
        super();
        this.array = array;
    }

    @Override
    public float nextFloat() {
        try {
            return array[index++];
        } catch(ArrayIndexOutOfBoundsException e) {
            // index++ has already run when the access fails, so it is stepped back to
            // array.length; repeated calls past the end keep throwing NoSuchElementException
            // without moving index further.
            index--;
            throw new NoSuchElementException(e.getMessage());
        }
    }

    @Override
    public boolean hasNext() {
        return index < array.length;
    }
}
