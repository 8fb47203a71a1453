package zalverel.chm;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The ITSP header of the directory (header section 1): the size of one directory chunk and how
 * many chunks follow it. Reading leaves the file at the first chunk.
 */
public class ChmItsfHeader {

    public static final String SIGNATURE = "ITSP";
    public static final int HEADER_LENGTH = 0x54;

    public String signature;
    public int version;
    public int headerLength;
    /** Size of one directory chunk, usually 0x1000. */
    public int directorySize;
    public int depth;
    public int rootIndexChunk;
    public int firstPmglChunk;
    public int lastPmglChunk;
    /** Number of directory chunks. */
    public int chunkCount;

    public ChmItsfHeader() {
        signature = new String("");
        version = 0;
        headerLength = 0;
        directorySize = 0;
        depth = 0;
        rootIndexChunk = 0;
        firstPmglChunk = 0;
        lastPmglChunk = 0;
        chunkCount = 0;
    }

    public boolean read(RandomAccessFile randomAccessFile) {
        byte data[] = new byte[HEADER_LENGTH];
        try {
            long start = randomAccessFile.getFilePointer();
            if (randomAccessFile.read(data, 0, HEADER_LENGTH) != HEADER_LENGTH) {
                ChmLog.getInstance().log(1, "ITSP", "read", "file too short");
                return false;
            }
            signature = new String(data, 0, 4);
            if (!signature.equals(SIGNATURE)) {
                ChmLog.getInstance().log(1, "ITSP", "read", "signature error:" + signature);
                return false;
            }
            version = ByteUtils.readInt32LE(data, 4);
            headerLength = ByteUtils.readInt32LE(data, 8);
            directorySize = ByteUtils.readInt32LE(data, 16);
            depth = ByteUtils.readInt32LE(data, 24);
            rootIndexChunk = ByteUtils.readInt32LE(data, 28);
            firstPmglChunk = ByteUtils.readInt32LE(data, 32);
            lastPmglChunk = ByteUtils.readInt32LE(data, 36);
            chunkCount = ByteUtils.readInt32LE(data, 44);
            if (directorySize <= 20) {
                ChmLog.getInstance().log(1, "ITSP", "read", "chunk size error:" + directorySize);
                return false;
            }
            randomAccessFile.seek(start + headerLength);
        } catch (IOException e) {
            ChmLog.getInstance().log(1, "ITSP", "read", e.getLocalizedMessage());
            return false;
        }
        return true;
    }
}
