/*
 * Reads and checks the LZXC control block: header length, version, reset interval, window size and
 * windows per chunk, each a little-endian int. readHeader reads 28 bytes at the file's current
 * position and hands them to parse. parse rejects a wrong signature, a zero interval or size, or a
 * window size of 1, and then derives framesPerReset. Every failure is logged through ChmLog and
 * returned as false.
 */
package zalverel.chm;

import java.io.IOException;
import java.io.RandomAccessFile;

public class LzxHeader {

    public static final String SIGNATURE = "LZXC";
    public static final int SHORT_HEADER_LENGTH = 24;
    public static final int HEADER_LENGTH = 28;

    public int headerLength;
    public String signature;
    public int version;
    public int resetInterval;
    public int windowSize;
    public int windowsPerChunk;
    public int extraLength;
    public int framesPerReset;

    public LzxHeader() {
        headerLength = 0;

        signature = new String("");
        version = 0;
        resetInterval = 0;
        windowSize = 0;
        windowsPerChunk = 0;
        extraLength = 0;
        framesPerReset = 0;

    }

    // Position of the lowest set bit of windowSize, or 0 if no bit is set
    public int getWindowBits() {
        // Example: windowSize 0x10000 stops after 16 shifts with bits 17, returning 16. A zero
        // size shifts bit out to 0 and returns 0.
        int bit = 1;
        int bits = 1;
        while (bit != 0 && (windowSize & bit) == 0) {
            bit <<= 1;
            bits++;
        }
        if (bit == 0) {
            return 0;
        } else {
            return bits - 1;
        }
    }

    public boolean parse(byte data[]) {
        headerLength = ByteUtils.readInt32LE(data, 0);
        signature = new String(data, 4, 4);
        if (!signature.equals(SIGNATURE)) {
            ChmLog.getInstance().log(1, "LZXCControl", "read", "signature error:" + signature);
            return false;
        }
        version = ByteUtils.readInt32LE(data, 8);
        resetInterval = ByteUtils.readInt32LE(data, 12);
        windowSize = ByteUtils.readInt32LE(data, 16);
        windowsPerChunk = ByteUtils.readInt32LE(data, 20);
        if (headerLength >= 28) {
            extraLength = ByteUtils.readInt32LE(data, 0);
        } else {
            extraLength = 0;
        }
        // Version 2 values are scaled by 32768, so a stored 2 becomes 65536.
        if (version == 2) {
            resetInterval *= 32768;
            windowSize *= 32768;
        }
        if (resetInterval == 0 || windowSize == 0) {
            ChmLog.getInstance().log(1, "LZXCControl", "read", "resetInterval or windowSize is 0:" + resetInterval + "," + windowSize);
            return false;
        }
        if (windowSize == 1) {
            ChmLog.getInstance().log(1, "LZXCControl", "read", "windowSize is 1");
            return false;
        }
        // A mismatch is only logged, and parsing continues.
        if (resetInterval % (windowSize / 2) != 0) {
            ChmLog.getInstance().log(1, "LZXCControl", "read", "resetInterval%(windowSize/2) is not 0");
        }
        // Example: resetInterval 65536, windowSize 65536 and windowsPerChunk 2 give 65536 / 32768
        // * 2 = 4.
        framesPerReset = resetInterval / (windowSize / 2) * windowsPerChunk;

        return true;
    }

    /**
     * Advances the file position by the bytes read; an IOException is logged and gives false.
     */
    public boolean readHeader(RandomAccessFile randomAccessFile) {

        byte data[] = new byte[28];
        try {
            randomAccessFile.read(data, 0, 28);
        } catch (IOException e) {
            ChmLog.getInstance().log(1, "LZXCControl", "read", e.getLocalizedMessage());
            return false;
        }
        return parse(data);
    }


}
