package com.torbedor.iReader.exception;

/**
 * A server answer whose code is not the success code; carries the code and the server's message.
 */
public class JSONCodeException extends Exception {

    public final int mCode;

    public JSONCodeException(int code, String msg) {
        super(msg);
        this.mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
