/*
 * Frames a payload behind an 8-byte header and can apply a reversible per-byte scramble, with
 * little-endian helpers for the header's short and int fields. encodeChunk writes the header and
 * copies the data, scrambling it when asked. scramble and unscramble are exact inverses when
 * started from the same key. Each returns the advanced key so a stream can be processed in pieces,
 * as ProtocolInputStream does.
 */
package zalverel.http2;

public class ChunkCodec {
    public static final short HEADER_LENGTH = 8;

    public static final short FLAG_PREFIXED = 1;
    public static final short FLAG_HAS_LENGTH = 2;
    public static final short FLAG_ENCRYPTED = 4;
    public static final short FLAG_SCRAMBLED = 1;

    public boolean enabled;
    public byte[] header = new byte[HEADER_LENGTH];
    public int offset;

    /**
     * Little-endian: bytes {0x01, 0x02, 0x00, 0x00} at i give 0x0201 = 513.
     */
    public static int readInt(byte[] header, int i) {
        return (header[i + 3] & 0xff) << 24 | (header[i + 2] & 0xff) << 16 | (header[i + 1] & 0xff) << 8 | (header[i] & 0xff);
    }

    public static short readShort(byte[] buffer, int offset) {
        return (short) ((buffer[offset + 1] & 0xff) << 8 | (buffer[offset] & 0xff));
    }

    /**
     * Low byte first, so 0x0102 is stored as {0x02, 0x01}.
     */
    public static void writeShort(byte[] buffer, int offset, short value) {
        buffer[offset + 0] = (byte) (value & 0xff);
        buffer[offset + 1] = (byte) (value >>> 8 & 0xff);
    }

    public static void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset + 0] = (byte) (value & 0xff);
        buffer[offset + 1] = (byte) (value >>> 8 & 0xff);
        buffer[offset + 2] = (byte) (value >>> 16 & 0xff);
        buffer[offset + 3] = (byte) (value >>> 24);
    }

    public static byte[] encodeChunk(byte[] data, boolean isEncrypted) {
        final int SCRAMBLE_SEED = 572146543;
        int dataLength = data.length;
        byte[] outBuf = new byte[dataLength + HEADER_LENGTH];
        // header: marker byte, header length, flags (short), scramble seed (int)
        outBuf[0] = FLAG_PREFIXED;
        outBuf[1] = HEADER_LENGTH;
        // The flag field holds FLAG_SCRAMBLED (1) when encrypted and 0 otherwise; the seed is
        // written either way.
        writeShort(outBuf, 2, isEncrypted ? FLAG_SCRAMBLED : 0);
        writeInt(outBuf, 4, SCRAMBLE_SEED);
        System.arraycopy(data, 0, outBuf, HEADER_LENGTH, dataLength);

        if (isEncrypted) {
            // Scrambling runs in place on the copied payload and leaves the header untouched,
            // because it starts at HEADER_LENGTH.
            scramble(outBuf, HEADER_LENGTH, dataLength, SCRAMBLE_SEED);
        } else {
            System.arraycopy(data, 0, outBuf, HEADER_LENGTH, dataLength);
        }

        return outBuf;
    }

    /**
     * For each byte it advances the key as key * 215065 + 6623931 with int wraparound, XORs with
     * bits 16-23 of the key and inverts. It then moves bits 0-2 to 5-7, bits 3-5 to 2-4 and bits
     * 6-7 to 0-1. The key must match the one scramble had at the same byte position.
     */
    public static int unscramble(byte[] data, int offset, int length, int scrambleKey) {
        for (int i = offset; i < length + offset;) {
            byte currentByte = data[i];
            scrambleKey = scrambleKey * 215065 + 6623931;
            currentByte = (byte) (currentByte ^ (byte) (scrambleKey >>> 16 & 0xff));
            currentByte = (byte) ~ currentByte;

            byte oldBit9 = (byte) (currentByte & 7);
            byte oldBit5 = (byte) (currentByte & 0x38);
            byte oldBit1 = (byte) (currentByte & 0xc0);

            data[i++] = (byte) ((oldBit9 & 0xff) << 5 | (oldBit5 & 0xff) >>> 1 | (oldBit1 & 0xff) >>> 6);
        }
        return scrambleKey;
    }

    /**
     * Moves bits 0-1 to 6-7, bits 2-4 to 3-5 and bits 5-7 to 0-2, then XORs with bits 16-23 of the
     * advanced key and inverts. XOR and inversion commute, so unscramble can apply them in the
     * other order.
     */
    public static int scramble(byte[] data, int offset, int length, int scrambleKey) {
        for (int i = offset; i < length + offset;) {
            byte currentByte = data[i];
            scrambleKey = scrambleKey * 215065 + 6623931;

            byte oldBit2 = (byte) (currentByte & 3);
            byte oldBit6 = (byte) (currentByte & 0x1c);
            byte oldBit1 = (byte) (currentByte & 0xe0);

            currentByte = (byte) ((byte) (oldBit2 & 0xff) << 6 | (oldBit6 & 0xff) << 1 | (oldBit1 & 0xff) >>> 5);
            currentByte = (byte) (currentByte ^ (byte) (scrambleKey >>> 16 & 0xff));
            data[i++] = (byte) ~ currentByte;
        }
        return scrambleKey;
    }

    public void reset() {
        offset = 0;
    }
}
