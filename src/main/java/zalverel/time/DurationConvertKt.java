/*
 * Converts between a seconds value held as a double and java.time.Duration. The conversions use
 * helper functions from DoubleDurationMath and LongDurationMath.
 */
package zalverel.time;

import zalverel.duration.DoubleDurationMath;
import zalverel.duration.LongDurationMath;

import java.time.Duration;

import kotlin.SinceKotlin;
import kotlin.internal.InlineOnly;
import kotlin.time.ExperimentalTime;

public final class DurationConvertKt {

    @SinceKotlin(version = "1.3")
    @InlineOnly
    @ExperimentalTime
    public static final Duration toDuration(double seconds) {
        // The cast to long truncates the helper's result toward zero. The nanosecond part comes
        // separately from nanosecondsComponent.
        long sec = (long) DoubleDurationMath.inSeconds(seconds);
        long nsec = DoubleDurationMath.nanosecondsComponent(seconds);
        // Duration.ofSeconds normalizes the nanosecond adjustment, so a value outside 0 to
        // 999,999,999 is carried into the seconds.
        Duration duration = Duration.ofSeconds(sec , nsec);
        return duration;

    }

    @SinceKotlin(version = "1.3")
    @InlineOnly
    @ExperimentalTime
    public static final double toSecondsDouble(Duration duration) {
        // Adds the converted whole seconds and the nano-of-second part, so fractional seconds
        // survive the conversion.
        double seconds = DoubleDurationMath.plus(LongDurationMath.secondsOf(duration.getSeconds()), LongDurationMath.nanosecondsOf(duration.getNano()));
        return seconds;

    }

}
