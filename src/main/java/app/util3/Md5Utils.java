/*
 * MD5 and hex helpers that hash strings, byte arrays and whole files, and convert between bytes
 * and hex text. There are two hex encoders: toHexFormatted gives lowercase text through
 * String.format, and bytesToHex gives uppercase text from HEX_DIGITS. hexToBytes reverses either
 * form. On failure some methods return null and others an empty string, so callers must check for
 * the one their method uses.
 */
package app.util3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    /**
     * Uppercase table used by bytesToHex, indexed by a nibble value 0 to 15.
     */
    public static final char HEX_DIGITS[] = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Returns null for null input and an empty string when MD5 is unavailable. Otherwise it
     * returns 32 lowercase hex characters.
     */
    public static String md5Hex(byte[] buf) {
        if (buf == null) {
            return null;
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        md.update(buf);
        return toHexFormatted(md.digest());
    }

    /**
     * 字节数组转为大写十六进制字符串
     */
    public static final String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // The mask stops sign extension, so byte -1 (0xFF) gives index 15 for both nibbles and
            // appends "FF".
            sb.append(HEX_DIGITS[(bytes[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[bytes[i] & 0xf]);
        }
        return sb.toString();
    }

    /**
     * Lowercases the uppercase output of bytesToHex. A null string throws inside the try and
     * returns "". getBytes uses the platform default charset.
     */
    public static final String md5HexLower(String s) {
        try {
            return bytesToHex(MessageDigest.getInstance("MD5").digest(s.getBytes()))
                    .toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reads two hex characters at a time, and either case works. For "0aFF": "0a" goes to bytes[0]
     * as 10, and "FF" goes to bytes[1] as -1. The input needs an even length, because an odd one
     * makes the last substring throw.
     */
    public static byte[] hexToBytes(String data) {
        StringBuffer buffer = new StringBuffer(data);
        byte bytes[] = new byte[buffer.length() / 2];
        for (int i = 0; i < buffer.length(); ) {
            BigInteger value = new BigInteger(
                    buffer.substring(i, i += 2), 16);
            // byteValue keeps the low 8 bits, which turns 255 into -1.
            bytes[(i - 2) / 2] = value.byteValue();
        }

        return bytes;
    }

    /**
     * Streams the file through the digest 1024 bytes at a time and returns the raw 16-byte hash.
     * It returns null if MD5 is unavailable or the file cannot be opened or read.
     */
    public static byte[] md5File(File file) {
        InputStream in = null;
        byte[] buffer = new byte[1024];

        int len;
        MessageDigest digest = null;
        try {
            // MessageDigest looks up algorithm names without regard to case, so "md5" finds the
            // same algorithm as "MD5".
            digest = MessageDigest.getInstance("md5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        try {
            in = new FileInputStream(file);
            // Runs until read returns -1 at end of stream.
            while ((len = in.read(buffer)) > -1) {
                digest.update(buffer, 0, len);
            }
            return digest.digest();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 获取一个字串的md5值
     */
    public static String md5String(String str) {
        // Returns "" for null, and also when MD5 is unavailable, so "" does not reveal the cause.
        if (str == null) {
            return "";
        }

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        // getBytes uses the platform default charset, so non-ASCII input can hash differently
        // across devices.
        md.update(str.getBytes());
        return toHexFormatted(md.digest());

    }

    /**
     * 获取一个字串的md5摘要字节
     */
    public static byte[] md5Bytes(String str) {
        // Returns null for null input or when MD5 is unavailable. Otherwise it returns the 16 raw
        // digest bytes.
        if (str == null) {
            return null;
        }

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        md.update(str.getBytes());
        return md.digest();

    }

    public static String toHexFormatted(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            // For a Byte argument, %02x prints the unsigned value in two digits: byte 10 gives
            // "0a" and byte -1 gives "ff".
            buffer.append(String.format("%02x", bytes[i]));
        }

        return buffer.toString();
    }

}
