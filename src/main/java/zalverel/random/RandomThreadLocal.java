/*
 * Gives each thread its own new java.util.Random, created on that thread's first get.
 */
package zalverel.random;

import java.util.Random;

import org.jetbrains.annotations.NotNull;

public final class RandomThreadLocal extends ThreadLocal<Random> {
   @Override
   @NotNull
   public Random initialValue() {
      return new Random();
   }
}
