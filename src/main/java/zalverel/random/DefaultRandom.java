/*
 * Supplies a java.util.Random per thread: getImpl reads the calling thread's own instance from
 * RandomThreadLocal, which creates it on first access, and asserts it is non-null.
 */
package zalverel.random;

import zalverel.array.Preconditions;

import java.util.Random;

import org.jetbrains.annotations.NotNull;

public final class DefaultRandom extends SingleDownloadTask {
   public final RandomThreadLocal implStorage = new RandomThreadLocal();

   @Override
   @NotNull
   public Random getImpl() {
      Object value = this.implStorage.get();
      Preconditions.checkNotNullExpressionValue(value, "implStorage.get()");
      return (Random)value;
   }
}
