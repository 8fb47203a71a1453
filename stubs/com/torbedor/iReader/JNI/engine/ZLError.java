/*
 * Stand-in for a class of the native reading core (its library cannot be had here);
 * the error the core reports when a book or chapter fails to open.
 */
package com.torbedor.iReader.JNI.engine;

public class ZLError {
    public int code;
    public String msg;

    public ZLError() {
    }

    public ZLError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "code=" + code + ",msg=" + msg;
    }
}
