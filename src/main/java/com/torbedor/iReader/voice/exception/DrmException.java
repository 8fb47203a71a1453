package com.torbedor.iReader.voice.exception;

/**
 * Playing failed because the protected audio or its token was bad.
 */
public class DrmException extends Exception {

    /**
     * The player's own error.
     */
    public final Object error;

    public DrmException(String message, Object error) {
        super(message);
        this.error = error;
    }
}
