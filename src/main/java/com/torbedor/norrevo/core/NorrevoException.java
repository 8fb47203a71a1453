package com.torbedor.norrevo.core;

/**
 * A failure of the push connection: route lookup, socket read or write.
 */
public class NorrevoException extends RuntimeException {

    public NorrevoException(String message) {
        super(message);
    }

    public NorrevoException(String message, Throwable cause) {
        super(message, cause);
    }
}
