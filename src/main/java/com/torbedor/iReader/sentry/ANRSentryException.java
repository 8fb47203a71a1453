package com.torbedor.iReader.sentry;

/**
 * Reported to the crash service when the main thread stops answering; the message holds the
 * detail (stack of the main thread).
 */
public class ANRSentryException extends RuntimeException {

    public ANRSentryException(String detail) {
        super(detail);
    }
}
