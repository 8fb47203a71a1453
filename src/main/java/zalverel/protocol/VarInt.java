package zalverel.protocol;

import java.nio.ByteBuffer;

/**
 * varlong utils
 */
public class VarInt {

    /**
     * Leading one bits in the first byte give the number of extra bytes. Its remaining bits are
     * the high data, followed by big-endian bytes. Example: 0x81 0x2C has one flag bit and data
     * 0x01, giving 0x012C = 300.
     */
    public static long readVarLong(ByteBuffer incomingData) {
        long value;
        int i = 0;
        byte b0 = incomingData.get();

        int numRead = 1;

        // MSB of the byte
        int msb = 1;
        while (i < 8) {
            if ((b0 & 1 << (7 - i)) == 0) {
                break;
            }
            numRead += 1;
            msb = (msb << 1) + 1;
            i++;
        }

        value = b0 & ~(byte) (msb << (8 - numRead));
        i = 1;
        while (i < numRead) {
            b0 = incomingData.get();
            value = (value << 8) | (b0 & 0xFF);
            i += 1;
        }

        return value;
    }

    public static void writeVarLong(ByteBuffer destBuffer, long value) {

        // Zero is the single byte 0x00, which reads back as 0.
        if (value == 0) {
            destBuffer.put((byte) 0); // Shortcut
            return;
        }

        // Data is collected low byte first and reversed on output. Eight bytes cover the full
        // long.
        byte[] bytes = new byte[8];

        byte msb = 1;

        int byteCount = 0;
        while (value != 0) {
            bytes[byteCount] = (byte) (value & 0xFF);
            value = (value >>> 8);

            if (value != 0) {
                // Add MSB flag for next byte if needed
                byteCount += 1;
                msb <<= 1;
                msb += 1;
            }
        }

        // Example: 300 gives bytes 0x2C and 0x01. 0x01 fits under the flag bits, so the top byte
        // becomes 0x81 and the output is 0x81 0x2C. Otherwise a separate flag byte goes first.
        if ((0xFF & ~msb) >> (byteCount + 1) >= (bytes[byteCount] & 0xFF)) {
            // The msb flags will all fit in the top byte.
            bytes[byteCount] |= (msb - 1) << (7 - byteCount);
            destBuffer.put(bytes[byteCount]);
        } else {
            // We need an extra byte for the msb flags, since the highest
            // order data bit was right next to the lowest msb flag bit.
            destBuffer.put((byte) (msb << (7 - byteCount)));
            byteCount += 1;
        }

        // Flip order and write result to dest buffer
        for (int i = byteCount - 1; i >= 0; i--) {
            destBuffer.put(bytes[i]);
        }
    }
}
