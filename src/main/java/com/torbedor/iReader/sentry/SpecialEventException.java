package com.torbedor.iReader.sentry;

/**
 * An event worth reporting to the crash service that is not a crash.
 */
public class SpecialEventException extends RuntimeException {

    public SpecialEventException(String message) {
        super(message);
    }
}
