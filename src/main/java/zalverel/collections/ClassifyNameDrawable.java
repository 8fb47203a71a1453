package zalverel.collections;

import java.util.Arrays;
import java.util.List;

/**
 * Array helpers of the collections code.
 */
public class ClassifyNameDrawable {

    /** A fixed-size list view of array. */
    @SafeVarargs
    public static <T> List<T> asList(T... array) {
        return Arrays.asList(array);
    }
}
