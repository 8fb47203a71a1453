/*
 * Reads the fields of a PMGL listing-chunk header from a RandomAccessFile: free space, an unused
 * word, and the previous and next chunk numbers, each a little-endian int. readHeader decodes the
 * four fields from the first 16 bytes at the current file position. It never reads or checks the
 * signature, which the constructor presets to "PMGL".
 */
package zalverel.chm;

import java.io.IOException;
import java.io.RandomAccessFile;

public class PmglHeader {

    public static final String SIGNATURE = "PMGL";
    public static final int HEADER_SIZE = 16;
    public static final int SIZE_WITH_PADDING = 20;

    public String signature;
    public int freeSpace;
    public int unused;
    public int previousBlock;
    public int nextBlock;

    public PmglHeader() {

        signature = new String(SIGNATURE);
        freeSpace = 0;
        unused = 0;
        previousBlock = 0;
        nextBlock = 0;

    }

    /**
     * The file position advances by the bytes read. If the read throws, no field changes and false
     * is returned after logging.
     */
    public boolean readHeader(RandomAccessFile randomAccessFile) {
        byte data[] = new byte[HEADER_SIZE];
        try {
            randomAccessFile.read(data, 0, HEADER_SIZE);
            freeSpace = ByteUtils.readInt32LE(data, 0);
            unused = ByteUtils.readInt32LE(data, 4);
            previousBlock = ByteUtils.readInt32LE(data, 8);
            nextBlock = ByteUtils.readInt32LE(data, 12);
        } catch (IOException e) {
            ChmLog.getInstance().log(1, "PMGL", "read", e.getLocalizedMessage());
            return false;
        }
        return true;
    }
}
