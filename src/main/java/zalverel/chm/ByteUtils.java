/*
 * Static helpers that decode fixed-width integers from a byte array at a given index, in big- or
 * little-endian order, plus a parent-path helper. None of them checks bounds. The 32- and 64-bit
 * readers return signed values, while the 16-bit readers return 0 to 65535.
 */
package zalverel.chm;

public final class ByteUtils {

    /**
     * Masking with 0xffl widens each byte to long before shifting, so shifts of 32 or more keep
     * their bits.
     */
    public static long readInt64BE(final byte data[], final int index) {
        return (data[index + 0] & 0xffl) << 56 | (data[index + 1] & 0xffl) << 48 | (data[index + 2] & 0xffl) << 40 | (data[index + 3] & 0xffl) << 32 | (data[index + 4] & 0xffl) << 24 | (data[index + 5] & 0xffl) << 16 | (data[index + 6] & 0xffl) << 8 | (data[index + 7] & 0xffl) << 0;
    }

    public static int readInt32BE(final byte data[], final int index) {
        return ((data[index + 0] & 0xff) << 24 | (data[index + 1] & 0xff) << 16 | (data[index + 2] & 0xff) << 8 | (data[index + 3] & 0xff) << 0);
    }

    /**
     * Bytes 01 02 03 04 05 06 07 08 give 0x0807060504030201.
     */
    public static long readInt64LE(final byte data[], final int index) {
        return (data[index + 7] & 0xffl) << 56 | (data[index + 6] & 0xffl) << 48 | (data[index + 5] & 0xffl) << 40 | (data[index + 4] & 0xffl) << 32 | (data[index + 3] & 0xffl) << 24 | (data[index + 2] & 0xffl) << 16 | (data[index + 1] & 0xffl) << 8 | (data[index + 0] & 0xffl) << 0;
    }

    public static int readInt32LE(final byte data[], final int index) {
        return (data[index + 3] & 0xff) << 24 | (data[index + 2] & 0xff) << 16 | (data[index + 1] & 0xff) << 8 | (data[index + 0] & 0xff) << 0;
    }

    public static int readUInt16BE(final byte data[], final int index) {
        return (data[index + 0] & 0xff) << 8 | (data[index + 1] & 0xff) << 0;
    }

    public static int readUInt16LE(final byte data[], final int index) {
        return (data[index + 1] & 0xff) << 8 | (data[index + 0] & 0xff) << 0;
    }

    /**
     * "a/b/c" gives "a/b", and "/x" gives "". A null path or a path with no slash also gives "".
     */
    public static final String getParentPath(String path) {
        if (null != path) {
            int index = path.lastIndexOf('/');
            if (-1 != index) {
                return path.substring(0, index);
            }
        }
        return "";
    }

}
