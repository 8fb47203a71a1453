package com.torbedor.iReader.cache.glide.util;

/**
 * Helpers of the image library that the app uses by this name.
 */
public final class Util {

    private Util() {
    }

    /**
     * The digest as lower-case hex digits.
     */
    public static String sha256BytesToHex(byte[] bytes) {
        return com.bumptech.glide.util.Util.sha256BytesToHex(bytes);
    }
}
