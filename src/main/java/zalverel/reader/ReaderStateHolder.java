package zalverel.reader;

import java.util.HashMap;
import java.util.Map;

/**
 * Values the reading screen keeps while it lives; they are dropped when the screen is destroyed.
 */
public class ReaderStateHolder {

    private static final ReaderStateHolder INSTANCE = new ReaderStateHolder();

    private final Map<String, Object> values = new HashMap<>();

    public static ReaderStateHolder getInstance() {
        return INSTANCE;
    }

    public synchronized void clear() {
        values.clear();
    }
}
