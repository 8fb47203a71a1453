/*
 * Holds one directory entry of a CHM archive: its path, section number, and offset and length
 * within that section, plus flag bits derived from the path. readEntry decodes an entry at a
 * position and returns the position after it, so a caller can walk a listing entry by entry. The
 * is* methods test the flag bits it set.
 */
package zalverel.chm;

import java.io.UnsupportedEncodingException;

public final class ChmEntry {

    public static final byte FLAG_NONE = 0;
    public static final byte FLAG_FILE = 8;
    public static final byte FLAG_DIRECTORY = 16;
    public static final byte FLAG_NORMAL = 2;
    public static final byte FLAG_SPECIAL = 1;
    public static final byte FLAG_META = 4;
    public static final byte FLAG_HTML = 32;
    public static final byte FLAG_SPECIAL_FILE = FLAG_FILE | FLAG_SPECIAL;
    public static final byte FLAG_TOC = 64;
    /**
     * Covers the low five flags, so HTML and TOC bits fall outside it.
     */
    public static final byte FLAG_MASK = 31;
    public static final byte SECTION_COMPRESSED = 1;
    public String path;
    public byte flags;
    public int offset;
    public int length;
    public byte section;

    /**
     * Equals DIRECTORY | SPECIAL, which readEntry gives a path that starts with '/', ends with '/'
     * and has no '#' or '$' second, such as "/".
     */
    public boolean isRootDirectory() {
        return flags == 17;
    }

    public boolean isMeta() {
        return (flags & FLAG_META) == FLAG_META;
    }

    public boolean isNormal() {
        return (flags & FLAG_NORMAL) == FLAG_NORMAL;
    }

    // Parses one directory entry; numbers are stored as 7-bit groups, high bit set while more follow.
    // The encoding argument is not used, names are always read as UTF-8.
    public int readEntry(byte data[], int pos, String encoding)
            throws UnsupportedEncodingException {
        boolean more;
        long nameLength = 0L;
        do {
            // Bytes 0x81 0x05 decode as (1 << 7) | 5 = 133.
            nameLength = nameLength << 7 | data[pos] & 0x7f;
            more = (data[pos++] & 0x80) == 128;
        } while (more);
        path = new String(data, pos, (int) nameLength, "utf8");
        pos += (int) nameLength;
        flags = 0;
        // A name ending in '/' is a directory; anything else is a file.
        if (data[pos - 1] == '/')
            flags |= FLAG_DIRECTORY;
        else {
            flags |= FLAG_FILE;
            // lastIndexOf finds the text anywhere, so "a.html" and "x.htm.bak" both count as HTML,
            // while mixed case such as ".Htm" does not.
            if (-1 != path.lastIndexOf(".htm")
                    || -1 != path.lastIndexOf(".HTM"))
                flags |= FLAG_HTML;
            else if (-1 != path.lastIndexOf(".hhc")
                    || -1 != path.lastIndexOf(".HHC"))
                flags |= FLAG_TOC;
        }
        // A leading '/' makes the entry special, or meta when '#' or '$' follows. A path without a
        // leading '/' is normal.
        if (path.charAt(0) == '/')
            if (path.length() > 1
                    && (path.charAt(1) == '#' || path.charAt(1) == '$'))
                flags |= FLAG_META;
            else
                flags |= FLAG_SPECIAL;
        else
            flags |= FLAG_NORMAL;
        long value = 0L;
        do {
            value = value << 7 | data[pos] & 0x7f;
            more = (data[pos++] & 0x80) == 128;
        } while (more);
        // The section is narrowed to a byte; offset and length below are truncated to int.
        section = (byte) (int) value;
        value = 0L;
        do {
            value = value << 7 | data[pos] & 0x7f;
            more = (data[pos++] & 0x80) == 128;
        } while (more);
        offset = (int) value;
        value = 0L;
        do {
            value = value << 7 | data[pos] & 0x7f;
            more = (data[pos++] & 0x80) == 128;
        } while (more);
        length = (int) value;
        return pos;
    }

    public boolean isSpecialFile() {
        return (flags & FLAG_SPECIAL_FILE) == FLAG_SPECIAL_FILE;
    }

    public boolean isHtml() {
        return (flags & FLAG_HTML) == FLAG_HTML;
    }

    /**
     * "/a/b.htm" gives "b.htm". With no slash it returns null, whereas getParentPath returns "".
     */
    public String getFileName() {
        if (path != null) {
            int index = path.lastIndexOf('/');
            if (-1 != index)
                return path.substring(index + 1);
        }
        return null;
    }

    public String getParentPath() {
        if (path != null) {
            int index = path.lastIndexOf('/');
            if (-1 != index)
                return path.substring(0, index);
        }
        return "";
    }

    public boolean isTableOfContents() {
        return (flags & FLAG_TOC) == FLAG_TOC;
    }

    /**
     * If name is exactly one character longer, its first character is dropped. Thus "/x.htm"
     * matches path "x.htm", with case ignored.
     */
    public boolean matchesPath(String name) {
        if (null == path || null == name)
            return false;
        if (name.length() - path.length() == 1)
            name = name.substring(1);
        return path.equalsIgnoreCase(name);
    }

}
