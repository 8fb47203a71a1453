package zalverel.anim;

import com.torbedor.iReader.tools.LOG;

/**
 * Loads the native libraries of the animated image decoders.
 */
public class NativeLoader {

    /** Loads lib{name}.so; a missing library is logged, and the decoder's native calls then fail. */
    public static void load(String name) {
        try {
            System.loadLibrary(name);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }
}
