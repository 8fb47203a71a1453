/*
 * Reads bits and little-endian 32-bit words from a byte array. Bits sit left-justified in
 * bitBuffer, with bitCount giving how many leading bits are valid. readBits, readHuffmanSymbol and
 * ensureBits top the buffer up 16 bits at a time from input at inPos, taking the low byte first.
 * setInput must be called before any read, since every method indexes input. The 32-bit readers
 * take bytes straight from input at inPos rather than from the buffer, so mixing them with bit
 * reads depends on where inPos stands.
 */
package zalverel.chm;

public final class BitReader {

    // BIT_MASKS[n] selects bit n - 1 of the bit buffer
    public static final int BIT_MASKS[] = {0, 1, 2, 4, 8, 16, 32, 64, 128,
            256, 512, 1024, 2048, 4069, 8192, 16384, 32768, 65536, 131072,
            262144, 0x100000, 2097152, 4194304, 8388608, 0x1000000, 33554432,
            0x4000000, 0x8000000, 0x10000000, 0x20000000, 0x40000000};
    public static final short WORD_BITS = 32;
    /**
     * Unread bits, most significant first; consumed bits are shifted out to the left, so new bits
     * enter from the right.
     */
    public int bitBuffer;
    public int bitCount;
    public int inPos;
    public byte input[];

    public BitReader() {
        inPos = 0;
        bitBuffer = 0;
        bitCount = 0;
        input = null;
    }

    /**
     * ensureBits(16) loads a word if needed. If more than 16 bits are then buffered, the two bytes
     * loaded last are still unread, so inPos steps back 2 and the value starts at them. Bytes 01
     * 02 03 04 give 0x04030201, unsigned in a long.
     */
    public long readAlignedUInt32() {
        ensureBits(16);
        if (bitCount > 16) {
            inPos -= 2;
        }
        long index = inPos;
        inPos = (int) (1L + inPos);
        long value = input[(int) index] & 0xff;
        index = inPos;
        inPos = (int) (1L + inPos);
        value |= (input[(int) index] & 0xff) << 8;
        index = inPos;
        inPos = (int) (1L + inPos);
        value |= (input[(int) index] & 0xff) << 16;
        index = inPos;
        inPos = (int) (1L + inPos);
        return value | (long) (input[(int) index] & 0xff) << 24;
    }

    /**
     * Refills at most once, so count should not exceed bitCount + 16. Example: bitCount 0 with
     * bytes 0x34 0x12 gives word 0x1234, and bitBuffer becomes 0x12340000. readBits(4) then
     * returns 0x1, leaving 0x23400000 with bitCount 12.
     */
    public int readBits(int count) {
        if (bitCount < count) {
            int word = 0;
            // A missing byte past the end of input is read as zero, which pads the stream.
            if (inPos < input.length) {
                word = input[inPos++] & 0xff;
            }
            if (inPos < input.length) {
                word |= (input[inPos++] & 0xff) << 8;
            }
            // Shifting by 16 - bitCount places the new word directly below the bits already
            // buffered.
            bitBuffer |= word << 32 - 16 - bitCount;
            bitCount += 16;
        }
        int bits = bitBuffer;
        bitBuffer = bits << count;
        bitCount -= count;
        return bits >>> 32 - count;
    }

    /**
     * Bypasses the bit buffer and returns 0 past the end without moving inPos.
     */
    public byte readByte() {
        if (inPos < input.length) {
            int index = inPos;
            inPos = index + 1;
            return input[index];
        } else
            return 0;
    }

    /**
     * The top tableBits bits index the table. An entry at or above maxSymbols points to a deeper
     * pair of entries, chosen by (symbol << 1) | next bit. Each step tests the bit at
     * BIT_MASKS[shift] and lowers shift, until a leaf is reached or shift runs out.
     */
    public int readHuffmanSymbol(int table[], short lengths[], int tableBits, int maxSymbols) {
        if (bitCount < 16) {
            int word = 0;
            if (inPos < input.length) {
                word = input[inPos++] & 0xff;
            }
            if (inPos < input.length) {
                word |= (input[inPos++] & 0xff) << 8;
            }
            bitBuffer |= word << 32 - 16 - bitCount;
            bitCount += 16;
        }
        int shift = 32 - tableBits;
        int symbol = table[bitBuffer >>> shift];
        // Codes longer than tableBits continue through the tree one bit at a time
        if (symbol >= maxSymbols) {
            while (true) {
                int bit = (BIT_MASKS[shift] & bitBuffer) != 0 ? 1 : 0;
                symbol = table[(symbol << 1) | bit];
                if (shift - 1 < 0 || symbol < maxSymbols) {
                    break;
                }
                shift--;
            }
        }

        // The symbol's full code length is consumed, so lengths must hold an entry for every
        // symbol the table can yield.
        bitBuffer <<= lengths[symbol];
        bitCount -= lengths[symbol];
        return symbol;
    }

    /**
     * Resets the buffer and position; the array reference is stored, not copied.
     */
    public void setInput(byte data[]) {
        inPos = 0;
        bitBuffer = 0;
        bitCount = 0;
        input = data;
    }

    /**
     * No bounds check here: reading past the end throws ArrayIndexOutOfBoundsException.
     */
    public long readUInt32() {
        long index = inPos;
        inPos = (int) (1L + inPos);
        long value = input[(int) index] & 0xff;
        index = inPos;
        inPos = (int) (1L + inPos);
        value |= (input[(int) index] & 0xff) << 8;
        index = inPos;
        inPos = (int) (1L + inPos);
        value |= (input[(int) index] & 0xff) << 16;
        index = inPos;
        inPos = (int) (1L + inPos);
        return value | (long) (input[(int) index] & 0xff) << 24;
    }

    public long readUInt32Raw() {
        long index = inPos;
        inPos = (int) (1L + inPos);
        long value = input[(int) index] & 0xff;
        index = inPos;
        inPos = (int) (1L + inPos);
        value |= (input[(int) index] & 0xff) << 8;
        index = inPos;
        inPos = (int) (1L + inPos);
        value |= (input[(int) index] & 0xff) << 16;
        index = inPos;
        inPos = (int) (1L + inPos);
        return value | (long) (input[(int) index] & 0xff) << 24;
    }

    /**
     * Returns zero past the end of input, so refills near the end see zero bytes.
     */
    public int byteAt(int index) {
        if (index < input.length)
            return input[index] & 0xff;
        else
            return 0;
    }

    /**
     * inPos still advances by 2 past the end, because the zero bytes come from byteAt.
     */
    public void ensureBits(int count) {
        if (bitCount < count) {
            int word = byteAt(inPos++) | byteAt(inPos++) << 8;
            bitBuffer |= word << 16 - bitCount;
            bitCount += WORD_BITS / 2;
        }
    }

    public int peekBits(int count) {
        return bitBuffer >>> WORD_BITS - count;
    }

    /**
     * Does not refill, so the caller must make sure count bits are buffered first.
     */
    public void removeBits(int count) {
        bitBuffer <<= count;
        bitCount -= count;
    }

    /**
     * Drops the buffered bits but keeps input and inPos.
     */
    public void reset() {
        bitBuffer = 0;
        bitCount = 0;
    }
}
