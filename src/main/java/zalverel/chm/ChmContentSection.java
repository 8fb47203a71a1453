package zalverel.chm;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The LZX reset table of the compressed content section
 * (::DataSpace/Storage/MSCompressed/Transform/.../ResetTable): the size of an uncompressed block
 * and where each compressed block starts in the content.
 */
public class ChmContentSection {

    public static final int HEADER_LENGTH = 0x28;

    public int version;
    public int blockCount;
    public int entrySize;
    public int tableOffset;
    public long uncompressedLength;
    public long compressedLength;
    public long blockSize;
    public long blockOffsets[];

    public ChmContentSection() {
        version = 0;
        blockCount = 0;
        entrySize = 0;
        tableOffset = 0;
        uncompressedLength = 0;
        compressedLength = 0;
        blockSize = 0;
        blockOffsets = new long[0];
    }

    public boolean read(RandomAccessFile randomAccessFile, int length) {
        if (length < HEADER_LENGTH) {
            ChmLog.getInstance().log(1, "ResetTable", "read", "length error:" + length);
            return false;
        }
        byte data[] = new byte[length];
        try {
            if (randomAccessFile.read(data, 0, length) != length) {
                ChmLog.getInstance().log(1, "ResetTable", "read", "file too short");
                return false;
            }
        } catch (IOException e) {
            ChmLog.getInstance().log(1, "ResetTable", "read", e.getLocalizedMessage());
            return false;
        }
        version = ByteUtils.readInt32LE(data, 0);
        blockCount = ByteUtils.readInt32LE(data, 4);
        entrySize = ByteUtils.readInt32LE(data, 8);
        tableOffset = ByteUtils.readInt32LE(data, 12);
        uncompressedLength = ByteUtils.readInt64LE(data, 16);
        compressedLength = ByteUtils.readInt64LE(data, 24);
        blockSize = ByteUtils.readInt64LE(data, 32);
        if (blockSize <= 0 || entrySize != 8 || blockCount < 0
                || tableOffset + (long) blockCount * entrySize > length) {
            ChmLog.getInstance().log(1, "ResetTable", "read", "table error");
            return false;
        }
        blockOffsets = new long[blockCount];
        for (int i = 0; i < blockCount; i++) {
            blockOffsets[i] = ByteUtils.readInt64LE(data, tableOffset + i * entrySize);
        }
        return true;
    }
}
