package com.torbedor.iReader.read.Font;

/**
 * A font file that cannot be read or named.
 */
public class FontException extends Exception {

    public FontException(String message) {
        super(message);
    }

    public FontException(String message, Throwable cause) {
        super(message, cause);
    }
}
