/*
 * Stand-in for the native request signer (its library cannot be had here). The native signer
 * used a key built into the library, which cannot be had; this one gives the MD5 of the text
 * alone, which the server does not take as a signature.
 */
package com.torbedor.iReader.JNI.runtime;

import java.security.MessageDigest;

public class Security {

    public static String hash(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest(text.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
