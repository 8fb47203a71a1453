package zalverel.array;

import java.util.Map;

/**
 * Type checks of the collection views.
 */
public class TypeUtils {

    public static boolean isMapEntry(Object value) {
        return value instanceof Map.Entry;
    }
}
