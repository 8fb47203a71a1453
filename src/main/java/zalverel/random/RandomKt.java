/*
 * Converts between BaseRandom and java.util.Random, unwrapping instead of wrapping again when the
 * object already wraps the other kind. It also builds doubles from two random int parts.
 */
package zalverel.random;

import zalverel.array.Preconditions;

import java.util.Random;

import kotlin.SinceKotlin;
import kotlin.internal.InlineOnly;

import org.jetbrains.annotations.NotNull;

public final class RandomKt {
   @InlineOnly
   public static final BaseRandom defaultRandom() {
      // Delegates entirely to the random that Implementations.current provides for the platform.
      return zalverel.platform.Implementations.current.defaultPlatformRandom();
   }

   @SinceKotlin(
      version = "1.3"
   )
   @NotNull
   public static final Random asJavaRandom(@NotNull BaseRandom $this$asJavaRandom) {
      Preconditions.checkNotNullParameter($this$asJavaRandom, "$this$asJavaRandom");
      SingleDownloadTask platformRandom = ($this$asJavaRandom instanceof SingleDownloadTask ? (SingleDownloadTask)$this$asJavaRandom : null);
      Random result;
      if (platformRandom != null) {
         Random impl = platformRandom.getImpl();
         // A null impl falls through to the ChapPackFeeTask wrapper, so a non-null Random is
         // always returned.
         if (impl != null) {
            result = impl;
            return (Random)result;
         }
      }

      result = (Random)(new ChapPackFeeTask($this$asJavaRandom));
      return (Random)result;
   }

   @SinceKotlin(
      version = "1.3"
   )
   @NotNull
   public static final BaseRandom asKotlinRandom(@NotNull java.util.Random $this$asKotlinRandom) {
      Preconditions.checkNotNullParameter($this$asKotlinRandom, "$this$asKotlinRandom");
      ChapPackFeeTask wrapper = ($this$asKotlinRandom instanceof ChapPackFeeTask ? (ChapPackFeeTask)$this$asKotlinRandom : null);
      BaseRandom result;
      if (wrapper != null) {
         BaseRandom kotlinRandom = wrapper.getKotlinRandom();
         if (kotlinRandom != null) {
            result = kotlinRandom;
            return result;
         }
      }

      // Any Random that is not a ChapPackFeeTask, or whose getKotlinRandom is null, gets a new
      // JavaRandomWrapper.
      result = new JavaRandomWrapper($this$asKotlinRandom);
      return result;
   }

   public static final double doubleFromParts(int hi26, int lo27) {
      // hi26 is shifted left 27 bits and lo27 is added in long arithmetic, so the shift cannot
      // overflow an int, and the sum is divided by the constant as doubles. For example, hi26 = 0
      // and lo27 = 0 give 0.0, and hi26 = 1 with lo27 = 0 gives 134217728 divided by the constant.
      return (double)(((long)hi26 << 27) + (long)lo27) / (double)9007199254740992L;
   }
}
