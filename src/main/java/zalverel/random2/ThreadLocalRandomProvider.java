/*
 * Serves random values from java.util.concurrent.ThreadLocalRandom, handing each call to the
 * current thread's generator instead of holding one shared Random.
 */
package zalverel.random2;

import zalverel.random.PlatformRandom;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import org.jetbrains.annotations.NotNull;

public final class ThreadLocalRandomProvider extends PlatformRandom {
    @NotNull
    @Override
    public Random getRandom() {
        // Fetched anew on each call, not cached in a field, so the result belongs to the calling
        // thread.
        ThreadLocalRandom current = ThreadLocalRandom.current();
        return current;
    }

    @Override
    public double nextDouble(double until) {
        return ThreadLocalRandom.current().nextDouble(until);
    }

    @Override
    public int nextInt(int from, int until) {
        // from is inclusive and until exclusive; ThreadLocalRandom throws IllegalArgumentException
        // when from >= until.
        return ThreadLocalRandom.current().nextInt(from, until);
    }

    @Override
    public long nextLong(long from, long until) {
        return ThreadLocalRandom.current().nextLong(from, until);
    }

    @Override
    public long nextLong(long until) {
        return ThreadLocalRandom.current().nextLong(until);
    }
}
