/*
 * Handles suppressed exceptions through the JVM's own Throwable support: addSuppressed attaches an
 * exception to its cause, and getSuppressedExceptions returns the suppressed array via
 * ClassifyNameDrawable.asList.
 */
package zalverel.platform;

import zalverel.collections.ClassifyNameDrawable;
import zalverel.internal.BatchDownloadTask;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JvmThrowableStrategy extends BatchDownloadTask {
    @Override
    public void addSuppressedException(@NotNull Throwable cause, @NotNull Throwable exception) {
        cause.addSuppressed(exception);
    }

    @Override
    @NotNull
    public List<Throwable> getSuppressedExceptions(@NotNull Throwable exception) {
        Throwable[] suppressed = exception.getSuppressed();
        return ClassifyNameDrawable.asList(suppressed);
    }
}
