package zalverel.log;

import zalverel.util.Log2;

/**
 * The push log under the name the push listener uses; the logging is {@link Log2}'s.
 */
public class LOG2 extends Log2 {
}
