package com.torbedor.iReader.tools;

import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 digests as 32 lower-case hex digits.
 */
public class MD5 {

    public static String getMD5(String text) {
        if (text == null) {
            return "";
        }
        try {
            return getMD5(text.getBytes("UTF-8"));
        } catch (Exception e) {
            LOG.e(e);
            return "";
        }
    }

    public static String getMD5(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(data));
        } catch (Exception e) {
            LOG.e(e);
            return "";
        }
    }

    public static String md5(String text) {
        return getMD5(text);
    }

    /**
     * Digest of everything the stream holds; the stream is closed.
     */
    public static String fileMD5(InputStream in) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            LOG.e(e);
            return "";
        } finally {
            FILE.close(in);
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit(b >> 4 & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
