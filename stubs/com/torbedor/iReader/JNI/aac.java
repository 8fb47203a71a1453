/*
 * Stand-in for the native audio (aac) decoder's Java side (its library cannot be had here). The
 * reader hands it the server time for its DRM clock; it keeps it as the core does.
 */
package com.torbedor.iReader.JNI;

public class aac {

    public static int setMemTime(String time) {
        return core.setMemTime(time);
    }
}
