package com.torbedor.iReader.voice.exception;

/**
 * Playing failed in the player or its file; the message is shown to the user.
 */
public class MediaException extends Exception {

    /**
     * The player's own error.
     */
    public final Object error;

    public MediaException(String message, Object error) {
        super(message);
        this.error = error;
    }
}
