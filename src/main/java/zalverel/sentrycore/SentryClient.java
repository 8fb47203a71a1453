package zalverel.sentrycore;

import io.sentry.Hint;
import io.sentry.ScopeCallback;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.SentryOptions;

/**
 * The app's calls into the Sentry SDK (io.sentry.Sentry), as SentryReporter makes them.
 */
public final class SentryClient {

    /** Tag under which setUserTag records its text on every later event. */
    public static final String USER_TAG = "user_tag";

    /**
     * The options callback SentryAndroid.init takes.
     */
    public interface OptionsConfiguration<T extends SentryOptions> extends Sentry.OptionsConfiguration<T> {
    }

    private SentryClient() {
    }

    public static void setUserTag(String tag) {
        Sentry.setTag(USER_TAG, tag);
    }

    public static void captureException(Throwable throwable) {
        Sentry.captureException(throwable);
    }

    public static void captureExceptionWithHint(Throwable throwable, Hint hint) {
        Sentry.captureException(throwable, hint);
    }

    public static void captureMessage(String message, SentryLevel level) {
        Sentry.captureMessage(message, level);
    }

    public static void captureEvent(SentryEvent event) {
        Sentry.captureEvent(event);
    }

    public static void captureEventWithHint(SentryEvent event, Hint hint) {
        Sentry.captureEvent(event, hint);
    }

    /**
     * Runs callback on a copy of the current scope, so what it adds applies to its captures only.
     */
    public static void withScope(ScopeCallback callback) {
        Sentry.withScope(callback);
    }
}
