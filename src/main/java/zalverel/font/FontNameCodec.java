package zalverel.font;

import com.torbedor.iReader.read.Font.FontException;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the name of a TrueType/OpenType font file from its "name" table (the full name, or the
 * family name when there is none) and its revision from the "head" table. The fields hold what
 * the last file read gave.
 */
public class FontNameCodec {

    private static final int TAG_NAME = 0x6E616D65; // "name"
    private static final int TAG_HEAD = 0x68656164; // "head"

    private long version;
    private boolean supported;

    /** The font's name, null when the file is not a font this can read. */
    public String decodeFontName(String path) throws IOException {
        version = 0;
        supported = false;
        RandomAccessFile file = new RandomAccessFile(path, "r");
        try {
            int sfnt = file.readInt();
            if (sfnt != 0x00010000 && sfnt != 0x4F54544F && sfnt != 0x74727565) { // 1.0, "OTTO", "true"
                return null;
            }
            int numTables = file.readUnsignedShort();
            file.skipBytes(6);
            long nameOffset = -1;
            long headOffset = -1;
            for (int i = 0; i < numTables; i++) {
                int tag = file.readInt();
                file.skipBytes(4);
                long offset = file.readInt() & 0xFFFFFFFFL;
                file.skipBytes(4);
                if (tag == TAG_NAME) {
                    nameOffset = offset;
                } else if (tag == TAG_HEAD) {
                    headOffset = offset;
                }
            }
            if (headOffset >= 0) {
                file.seek(headOffset + 4);
                version = file.readInt() & 0xFFFFFFFFL;
            }
            if (nameOffset < 0) {
                return null;
            }
            supported = true;
            return readName(file, nameOffset);
        } finally {
            file.close();
        }
    }

    private static String readName(RandomAccessFile file, long tableOffset) throws IOException {
        file.seek(tableOffset + 2);
        int count = file.readUnsignedShort();
        int stringOffset = file.readUnsignedShort();
        String family = null;
        String full = null;
        for (int i = 0; i < count; i++) {
            file.seek(tableOffset + 6 + i * 12L);
            int platform = file.readUnsignedShort();
            file.skipBytes(4);
            int nameId = file.readUnsignedShort();
            int length = file.readUnsignedShort();
            int offset = file.readUnsignedShort();
            if (nameId != 1 && nameId != 4) {
                continue;
            }
            byte[] bytes = new byte[length];
            file.seek(tableOffset + stringOffset + offset);
            file.readFully(bytes);
            // Windows and Unicode names are UTF-16BE, Macintosh names single bytes.
            String value = platform == 1 ? new String(bytes, "ISO-8859-1") : new String(bytes, "UTF-16BE");
            if (nameId == 4 && (full == null || platform == 3)) {
                full = value;
            } else if (nameId == 1 && (family == null || platform == 3)) {
                family = value;
            }
        }
        return full != null ? full : family;
    }

    public String decode(String path) throws IOException {
        return decodeFontName(path);
    }

    /** The name the font file is known by: its font name, or the file name when it has none. */
    public String encode(String path) {
        try {
            String name = decodeFontName(path);
            if (name != null && name.length() > 0) {
                return name;
            }
        } catch (IOException e) {
            // not a readable font: fall back to the file name
        }
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /** The font's name; a file that is no readable font is a FontException. */
    public String getFontName(String path) throws FontException {
        try {
            String name = decodeFontName(path);
            if (name == null || name.length() == 0) {
                throw new FontException("no font name in " + path);
            }
            return name;
        } catch (IOException e) {
            throw new FontException("can't read font " + path, e);
        }
    }

    /** The revision in the head table of the last font read (16.16 fixed point). */
    public long getVersion() {
        return version;
    }

    /** True when the last file read was a font with a name table. */
    public boolean isSupported() {
        return supported;
    }
}
