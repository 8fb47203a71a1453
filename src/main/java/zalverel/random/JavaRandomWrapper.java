/*
 * Adapts a given java.util.Random to the SingleDownloadTask type. getImpl returns the wrapped
 * instance, which is checked non-null at construction and kept for the object's life.
 */
package zalverel.random;

import zalverel.array.Preconditions;

import java.util.Random;

import org.jetbrains.annotations.NotNull;

public final class JavaRandomWrapper extends SingleDownloadTask {
   @NotNull
   public final Random impl;

   @Override
   @NotNull
   public Random getImpl() {
      return this.impl;
   }

   public JavaRandomWrapper(@NotNull Random impl) {
      super();
      Preconditions.checkNotNullParameter(impl, "impl");
      this.impl = impl;
   }
}
