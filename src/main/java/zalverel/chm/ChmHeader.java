package zalverel.chm;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The ITSF header at the start of a CHM file: where the directory (header section 1) and the
 * content (section 0 data) start, and the language of the file, which gives the encoding of its
 * texts such as the title in #SYSTEM.
 */
public class ChmHeader {

    public static final String SIGNATURE = "ITSF";
    /** Length of a version 2 header; version 3 adds the content offset. */
    public static final int HEADER_LENGTH = 0x58;

    public String signature;
    public int version;
    public int headerLength;
    public int languageId;
    public long directoryOffset;
    public long directoryLength;
    public long dataOffset;
    public String encoding;

    public ChmHeader() {
        signature = new String("");
        version = 0;
        headerLength = 0;
        languageId = 0;
        directoryOffset = 0;
        directoryLength = 0;
        dataOffset = 0;
        encoding = "GBK";
    }

    public boolean readHeader(RandomAccessFile randomAccessFile) {
        byte data[] = new byte[HEADER_LENGTH + 8];
        try {
            if (randomAccessFile.read(data, 0, HEADER_LENGTH) != HEADER_LENGTH) {
                ChmLog.getInstance().log(1, "ITSF", "read", "file too short");
                return false;
            }
            signature = new String(data, 0, 4);
            if (!signature.equals(SIGNATURE)) {
                ChmLog.getInstance().log(1, "ITSF", "read", "signature error:" + signature);
                return false;
            }
            version = ByteUtils.readInt32LE(data, 4);
            headerLength = ByteUtils.readInt32LE(data, 8);
            languageId = ByteUtils.readInt32LE(data, 20);
            directoryOffset = ByteUtils.readInt64LE(data, 0x48);
            directoryLength = ByteUtils.readInt64LE(data, 0x50);
            if (version >= 3) {
                randomAccessFile.read(data, HEADER_LENGTH, 8);
                dataOffset = ByteUtils.readInt64LE(data, HEADER_LENGTH);
            } else {
                // Version 2 files keep the content right after the directory.
                dataOffset = directoryOffset + directoryLength;
            }
        } catch (IOException e) {
            ChmLog.getInstance().log(1, "ITSF", "read", e.getLocalizedMessage());
            return false;
        }
        encoding = encodingOf(languageId);
        return true;
    }

    /** The code page of a language id; simplified Chinese and any other language read as GBK. */
    public static String encodingOf(int languageId) {
        switch (languageId) {
            case 0x0404:
            case 0x0C04:
            case 0x1404:
                return "Big5";
            case 0x0411:
                return "Shift_JIS";
            case 0x0412:
                return "EUC-KR";
            default:
                return "GBK";
        }
    }
}
