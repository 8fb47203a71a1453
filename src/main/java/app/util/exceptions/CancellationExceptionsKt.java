/*
 * Builds CancellationException objects carrying a given cause. cancellationFromCause uses the
 * cause's toString as message, or none when the cause is null, while cancellationWithMessage takes
 * the message separately.
 */
package app.util.exceptions;

import java.util.concurrent.CancellationException;

import kotlin.ExperimentalStdlibApi;
import kotlin.SinceKotlin;
import kotlin.internal.InlineOnly;

public final class CancellationExceptionsKt {
    @ExperimentalStdlibApi
    @SinceKotlin(version = "1.4")
    @InlineOnly
    public static final CancellationException cancellationFromCause(Throwable th) {
        CancellationException cancellationException = new CancellationException(th != null ? th.toString() : null);
        // initCause succeeds because the message-only constructor leaves the cause unset, and a
        // null cause is accepted.
        cancellationException.initCause(th);
        return cancellationException;
    }

    @ExperimentalStdlibApi
    @SinceKotlin(version = "1.4")
    @InlineOnly
    public static final CancellationException cancellationWithMessage(String str, Throwable th) {
        CancellationException cancellationException = new CancellationException(str);
        cancellationException.initCause(th);
        return cancellationException;
    }

    @ExperimentalStdlibApi
    @SinceKotlin(version = "1.4")
    public static void noOp() {
    }
}
