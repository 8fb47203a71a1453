/*
 * Stand-in for the native core's data helpers (its library cannot be had here): it saves and
 * loads a file of bytes with a CRC-16 after them, and stands in for the native cipher of the
 * account data, which cannot be had: the bytes are left as they are.
 */
package com.torbedor.iReader.JNI;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Common {

    public static void DataEncode(byte[] data, int length, int key) {
    }

    public static void DataDecode(byte[] data, int length, int key) {
    }

    /** Writes the bytes and their CRC; the number of bytes written, or -1. */
    public static int FileSaveDataCRC(String path, byte[] data, int length) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            out.write(data, 0, length);
            int crc = crc16(data, length);
            out.write(crc >> 8);
            out.write(crc & 0xff);
            return length;
        } catch (IOException e) {
            return -1;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    /** Reads size bytes into data; their number, or -1 when the file is short or its CRC is wrong. */
    public static int FileLoadDataCRC(String path, byte[] data, int size) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            int read = 0;
            while (read < size) {
                int n = in.read(data, read, size - read);
                if (n < 0) {
                    return -1;
                }
                read += n;
            }
            int hi = in.read();
            int lo = in.read();
            if (hi < 0 || lo < 0 || ((hi << 8) | lo) != crc16(data, size)) {
                return -1;
            }
            return read;
        } catch (IOException e) {
            return -1;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    private static int crc16(byte[] data, int length) {
        int crc = 0xffff;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xffff : (crc << 1) & 0xffff;
            }
        }
        return crc;
    }
}
