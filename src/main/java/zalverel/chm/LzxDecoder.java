/*
 * Decodes LZX frames into a sliding byte window and copies each finished frame out, keeping the
 * window, code lengths and repeat offsets between calls so later frames can refer back to earlier
 * data. initWindow must run first to size the window and allocate the tables, and reset restarts
 * the stream state while keeping the window. decompressFrame reads the stream header once. For
 * each block it reads the type and size, rebuilds the needed tables through readLengths and
 * buildDecodeTable, and hands the bytes to decodeVerbatim, decodeAligned or a raw copy. Each frame
 * is taken from the window, and translateE8 undoes E8 call-address translation when it is enabled.
 */
package zalverel.chm;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Decompresses LZX-compressed frames through a sliding window.
 */
public final class LzxDecoder {
    public static final short MAX_MATCH_LENGTH = (short) 257;

    public static final short MAIN_TABLE_BITS = (short) 12;

    public static final short TABLE_SAFETY_MARGIN = (short) 64;

    /**
     * 249 length-tree lengths are read per block, while the table is built over
     * LENGTH_TREE_ELEMENTS, one more.
     */
    public static final short LENGTH_TREE_SYMBOLS = (short) (250 - 1);

    public static final short ALIGNED_TREE_SIZE = (short) 8;

    public static final short LENGTH_TREE_ELEMENTS = (short) (LENGTH_TREE_SYMBOLS + 1);

    public static final short MIN_MATCH_LENGTH = (short) (2);

    public static final short PRETREE_SIZE = (short) (20);

    /**
     * 656 equals 256 literals plus 50 position slots times 8 length headers, the largest
     * mainTreeSize initWindow can compute (window bits 21).
     */
    public static final short MAIN_TREE_ELEMENTS = (short) 656;

    public static final short ALIGNED_TABLE_BITS = (short) (7);

    public static final short ALIGNED_TREE_BITS = (short) 8;

    public static final short LENGTH_TABLE_BITS = (short) 12;

    public static final short PRETREE_ELEMENTS = (short) (20);

    public static final short PRETREE_TABLE_BITS = (short) (6);

    public static final short NUM_CHARS = (short) (256);

    public static final short BLOCKTYPE_ALIGNED = (short) 2;

    public static final short BLOCKTYPE_UNCOMPRESSED = (short) 3;

    public static final short ALIGNED_MAX_LENGTH = (short) (7);

    public static final short BLOCKTYPE_NONE = (short) (0);

    public static final short BLOCKTYPE_VERBATIM = (short) 1;

    /**
     * Shared by every reader below; decompressFrame points it at each frame's input.
     */
    public BitReader bitStream = new BitReader();

    public int frameIndex = -1;

    /**
     * Holds the latest finished frame; decompressFrame swaps it with spareBuffer first, so
     * spareBuffer holds the previous frame's bytes.
     */
    public byte[] outputBuffer = null;

    public byte[] spareBuffer = null;

    public boolean headerRead;

    /**
     * Frames decoded since initWindow or reset; E8 translation stops after 32768 of them.
     */
    public long frameCount;

    /**
     * Uncompressed bytes still owed by the current block; zero makes the next loop step in
     * decompressFrame read a new block header.
     */
    public int blockBytesLeft;

    public int blockType;

    public int blockSize;

    /**
     * Running count of output bytes before the current frame, advanced by frameSize in
     * translateE8; it gives the absolute position used to undo E8 translation.
     */
    public long spareCounter;

    /**
     * A power of two, so writePos & (windowSize - 1) wraps positions.
     */
    public int windowSize;

    public int mainTreeSize;

    public int frameSize;

    /**
     * The three most recent match offsets, repeatOffset0 newest, all starting at 1; both decoders
     * work on local copies and store them back only when a run finishes.
     */
    public long repeatOffset2;

    public long repeatOffset1;

    public long repeatOffset0;

    public byte[] window;

    public boolean e8Enabled;

    /**
     * Next write index into window; it may reach windowSize and is wrapped to 0 only at the start
     * of the next decode step in decompressFrame.
     */
    public int writePos;

    /**
     * Translation size from the stream header; zero turns E8 translation off.
     */
    public long e8FileSize;

    /**
     * Start index for fillOutput; the decoders leave it at zero, or negative when a final match
     * ran past the requested bytes.
     */
    public int pendingBytes;

    //解码表
    public int[] MAIN_TABLE;
    public int[] ALIGNED_TABLE;
    public int[] LENGTH_TABLE;
    public int[] PRETREE_TABLE;

    /**
     * Code lengths per symbol; they persist across blocks because readLengths stores each new
     * length as a delta from the old one.
     */
    public short[] alignedLengths;
    public short[] lengthLengths;
    public short[] PRETREE_LENGTHS;
    public short[] MAIN_LENGTHS;

    /**
     * Extra bits per position slot
     */
    public static final byte[] EXTRA_BITS_TABLE = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
            7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15,
            16, 16, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17};

    /**
     * 偏移量数据
     */
    public static final long[] POSITION_BASE_TABLE = {0, 1, 2, 3, 4, 6, 8,
            12, 16, 24, 32, 48, 64, 96, 128, 192, 256, 384, 512, 768, 1024,
            1536, 2048, 3072, 4096, 6144, 8192, 12288, 16384, 24576, 32768,
            49152, 65536, 98304, 131072, 196608, 262144, 393216, 524288,
            655360, 786432, 917504, 1048576, 1179648, 1310720, 1441792,
            1572864, 1703936, 1835008, 1966080, 2097152};

    /**
     * Reads raw bytes into the output buffer from the pending position up to end.
     */
    public void fillOutput(int end) {
        // Bytes come straight from the bit reader, one per index; if end is not above pendingBytes
        // nothing is read, but pendingBytes still becomes end.
        for (int pos = this.pendingBytes; pos < end; pos++) {
            outputBuffer[pos] = bitStream.readByte();
        }
        this.pendingBytes = end;
    }

    /**
     * Builds a canonical Huffman lookup table from code lengths and returns false if the lengths
     * overfill the code space. Codes up to tableBits long fill runs of direct entries indexed by
     * the next tableBits input bits; longer codes hang off a binary tree whose node pairs are
     * stored after the first 1 << tableBits entries. Symbols are placed shortest length first and,
     * within a length, in symbol order.
     */
    public boolean buildDecodeTable(int numChars, int tableBits, short[] length,
                                    int[] table) {
        long style = 1 << tableBits;
        // divideMid counts tree nodes for the long-code phase; node n keeps its children at
        // entries 2n and 2n+1, so starting at style/2 puts the first pair right after the direct
        // entries.
        long divideMid = style >> 1; // 掩码设置
        // nextSymbol is how many direct entries a code of the current length covers, halving per
        // length: with tableBits 6, a 1-bit code covers 32 entries and a 2-bit code covers 16.
        long nextSymbol = divideMid;

        byte bitNum = 1;
        int position = 0;
        while (bitNum <= tableBits) {
            for (int symbol = 0; symbol < numChars; symbol++) {
                if (length[symbol] == bitNum) {
                    int leaf = (int) (position + nextSymbol);
                    // leaf above style means the lengths claim more than the whole code space, as
                    // three 1-bit codes would.
                    if (leaf > style) {
                        return false;
                    }
                    long fillCnt = nextSymbol;
                    while (--fillCnt >= 0) {
                        table[position++] = symbol;
                    }

                    position = leaf;
                }
            }
            bitNum++;
            nextSymbol >>= 1;
        }

        // Unclaimed direct entries are cleared, then positions are scaled by 2^16 so codes up to
        // 16 bits can be placed as fractions of a direct entry.
        if (position != style) {
            for (int symbol1 = position; symbol1 < style; symbol1++) {
                table[symbol1] = 0;
            }

            // A code of length tableBits + 1 covers half a direct entry, 1 << 15 in scaled units;
            // mask halves for each longer length.
            long mask = 1 << 15;
            position <<= 16;
            style <<= 16;

            while (bitNum <= 16) {
                for (int symbol = 0; symbol < numChars; symbol++) {
                    if (length[symbol] == bitNum) {
                        // Start at the direct entry given by the top bits, then take one tree step
                        // per bit beyond tableBits, going to the right child when bit 15 - k of
                        // position is set; an entry of 0 means no node yet, so a zeroed pair is
                        // allocated.
                        int tt = position >> 16;
                        for (long k = 0; k < bitNum - tableBits; k += 1) {
                            if (table[tt] == 0) {
                                table[(int) (divideMid << 1)] = 0;
                                table[(int) ((divideMid << 1) + 1)] = 0;
                                table[tt] = (int) divideMid;
                                divideMid += 1;
                            }
                            tt = table[tt] << 1;
                            if (((position >> (int) (15 - k)) & 1) != 0) {
                                tt += 1;
                            }
                        }
                        table[tt] = symbol;

                        position = (int) (position + mask);
                        if (position > style) {
                            ChmLog.getLogger().log(1, "LZXBlock", "makeDecodeTable", "table overflow");
                            return false;
                        }

                    }
                }
                bitNum++;
                mask >>= 1;
            }

        }

        // Unfilled code space is only logged when some length is nonzero; the method returns true
        // either way, and an all-zero length set yields an all-zero table.
        if (position != style) {
            for (int tt = 0; tt < numChars; tt++) {
                if (length[tt] != 0) {
                    ChmLog.getLogger().log(1, "LZXBlock", "makeDecodeTable", "length table not 0");
                }
            }
        }
        return true;
    }

    /**
     * Each 0xE8 byte in outputBuffer is followed by a 4-byte little-endian value that is turned
     * back into a relative offset against that byte's absolute output position. Frames of 6 bytes
     * or less, or with E8 disabled, are left alone, but spareCounter still advances so later
     * positions stay right.
     */
    public void translateE8() {
        long currPos;
        long fileSize = e8FileSize;
        if (frameSize <= 6 || !e8Enabled) {
            // don't do translation if it is not really needed
            spareCounter += frameSize;
            return;
        }

        currPos = spareCounter;
        spareCounter += frameSize;

        long abs;
        byte[] rawBytes;
        int i = 0;
        // The scan stops 10 bytes before the frame end, so the 4 bytes after a hit are inside the
        // buffer; after a hit it skips the 5 bytes it handled.
        while (i < frameSize - 10) {
            if ((outputBuffer[i] & 0xff) != 0xe8) {
                i++;
                currPos++;
                continue;
            }
            rawBytes = new byte[4];
            rawBytes[3] = outputBuffer[i + 1];
            rawBytes[2] = outputBuffer[i + 2];
            rawBytes[1] = outputBuffer[i + 3];
            rawBytes[0] = outputBuffer[i + 4];
            // The reversed bytes form a big-endian array, so BigInteger yields the signed 32-bit
            // value.
            abs = new BigInteger(rawBytes).longValue();
            // Only values in [-currPos, fileSize) are rewritten. Example at currPos 1000: 1500
            // becomes 500, and -200 becomes fileSize - 200.
            if (abs >= -currPos && abs < fileSize) {
                long relative;
                if (abs >= 0) {
                    relative = abs - currPos;
                } else {
                    relative = abs + fileSize;
                }
                outputBuffer[i + 1] = (byte) relative;
                outputBuffer[i + 2] = (byte) (relative >>> 8);
                outputBuffer[i + 3] = (byte) (relative >>> 16);
                outputBuffer[i + 4] = (byte) (relative >>> 24);
            }
            i += 5;
            currPos += 5;
        }

    }

    /**
     * Read in the pretree, then use it to read the code lengths
     * lens[first..last)
     */
    public boolean readLengths(short[] lens, int first, int last) {
        /* read the length of the pretree */
        for (int i = 0; i < 20; ++i) {
            // The 20 pretree lengths are plain 4-bit values, read fresh on every call.
            PRETREE_LENGTHS[i] = (short) bitStream.readBits(4);
        }
		/*
		 * now use the pretree to read in the length values from the input
		 * stream
		 */
        if (!buildDecodeTable(20, 6, PRETREE_LENGTHS, PRETREE_TABLE)) {
            return false;
        }

        int x;
        // Symbols 0 to 16 give the new length as (old length - symbol) mod 17, so old 3 and symbol
        // 5 give 15; symbols 17 to 19 are runs.
        for (int i1 = first; i1 < last; ) {
            int z = bitStream.readHuffmanSymbol(PRETREE_TABLE, PRETREE_LENGTHS, 6, 20);

            if (17 == z) {
                int runOnes = bitStream.readBits(4) + 4; // runs of 0 ( 4 - 19 )

                while (runOnes-- > 0) {
                    lens[i1++] = 0;
                }

            } else if (18 == z) {
                int runLength = bitStream.readBits(5) + 20;
			/* 20 - 51 zeros */
                while (runLength-- > 0) {
                    lens[i1++] = 0;
                }
            } else if (19 == z) {
                // Symbol 19 reads one more pretree symbol and repeats a single delta-decoded
                // length 4 or 5 times, using only the old length at the first position.
                int runLength2 = bitStream.readBits(1) + 4; // 4 - 5 times

			/* read in the next length, adjust it and repeat it */
                int prevVal = lens[i1];
                z = bitStream.readHuffmanSymbol(PRETREE_TABLE, PRETREE_LENGTHS, 6, 20);
                x = prevVal - z;
                if (x < 0) {
                    x += 17;
                }
			/* repeat the necessary number of times */
                while (runLength2-- > 0) {
                    lens[i1++] = (short) x;
                }
            } else {
			/* adjust the length and set it */
                x = lens[i1] - z;
			/* we had a 0 <= v <= 16, so add 17 if <0 */
                if (x < 0) {
                    x += 17;
                }
                lens[i1++] = (short) x;
            }

        }

        return true;
    }

    /**
     * Get the uncompressed data of the last decompressed frame.
     *
     * @return uncompressed frame data
     */
    public byte[] getOutput() {
        // The array is reused: with equal frame sizes, the buffer swap in decompressFrame writes
        // into it again two frames later.
        return this.outputBuffer;
    }

    /**
     * Decompress one frame of inputEnd bytes from inputBuf. The result is
     * available from {@link #getOutput()} afterwards.
     *
     * @param frameIndex index of the frame
     * @param inputBuf   compressed input
     * @param inputEnd   uncompressed size of the frame
     * @return true if decompressFrame was successful and false otherwise.
     */
    public boolean decompressFrame(int frameIndex, byte[] inputBuf, int inputEnd) {
        // The first call sizes both buffers to this frame; after the swap outputBuffer is the
        // buffer not written last time, reallocated if the frame size changed.
        if (spareBuffer == null) {
            spareBuffer = new byte[inputEnd];
        }
        if (outputBuffer == null) {
            outputBuffer = new byte[inputEnd];
        }
        byte[] q = spareBuffer;
        spareBuffer = outputBuffer;
        outputBuffer = q;
        if (outputBuffer.length != inputEnd) {
            outputBuffer = new byte[inputEnd];
        }

        pendingBytes = 0;
        this.frameSize = inputEnd;
        this.frameIndex = frameIndex;

        int i, j;

        bitStream.setInput(inputBuf);
        // The stream header is read once per initWindow or reset: one flag bit and, when set, a
        // 32-bit E8 size from two 16-bit reads.
        if (!headerRead) {
            headerRead = true;
            i = bitStream.readBits(1);
            if (1 == i) {
                j = bitStream.readBits(16);
                e8FileSize = j << 16;
                e8FileSize |= bitStream.readBits(16);
            }
        }
        while (inputEnd > 0) {
            if (blockBytesLeft == 0) {
                // An odd-sized uncompressed block is followed by one padding byte, skipped before
                // the bit reader is reset.
                if (blockType == BLOCKTYPE_UNCOMPRESSED) {
                    if ((blockSize & 1) == 1) {
                        ++bitStream.inPos;
                    }
                    bitStream.reset();
                }

                // last block finished, new block expected
                blockType = bitStream.readBits(3);
                // Block size is 24 bits, 16 high then 8 low: 0x0080 and 0x00 give 32768.
                i = bitStream.readBits(16);
                j = bitStream.readBits(8);
                blockBytesLeft = blockSize = j | (i << 8);

                // read block type specific information
                if (blockType == BLOCKTYPE_ALIGNED || blockType == BLOCKTYPE_VERBATIM) {

                    // Aligned blocks add an 8-symbol tree of 3-bit lengths ahead of the trees
                    // shared with verbatim blocks.
                    if (blockType == BLOCKTYPE_ALIGNED) {
                        for (i = 0; i < 8; i++) {
                            alignedLengths[i] = (short) bitStream.readBits(3);
                        }
                        if (!buildDecodeTable(ALIGNED_TREE_SIZE,
                                ALIGNED_TABLE_BITS, alignedLengths, ALIGNED_TABLE)) {
                            return false;
                        }
                    }

                    // read main tree lengths
                    if (!readLengths(MAIN_LENGTHS, 0, 256)
                            || !readLengths(MAIN_LENGTHS, 256, mainTreeSize)) {
                        return false;
                    }

                    // Main lengths arrive in two pretree runs, 256 literals then match symbols up
                    // to mainTreeSize; entries from mainTreeSize up to 656 keep whatever they
                    // held.
                    if (!buildDecodeTable(MAIN_TREE_ELEMENTS,
                            MAIN_TABLE_BITS, MAIN_LENGTHS, MAIN_TABLE)) {
                        return false;
                    }

                    // A code length for byte 0xE8 switches E8 translation on; it stays on until
                    // reset or initWindow.
                    if (MAIN_LENGTHS[0xE8] != 0) {
                        e8Enabled = true;
                    }

                    if (!readLengths(lengthLengths, 0, LENGTH_TREE_SYMBOLS)) {
                        return false;
                    }

                    if (!buildDecodeTable(LENGTH_TREE_ELEMENTS,
                            LENGTH_TABLE_BITS, lengthLengths, LENGTH_TABLE)) {
                        return false;
                    }
                } else if (blockType == BLOCKTYPE_UNCOMPRESSED) {
                    // Uncompressed block
                    e8Enabled = true;
                    // Uncompressed blocks carry the three repeat offsets in their header and
                    // always enable E8 translation.
                    repeatOffset0 = bitStream.readAlignedUInt32();
                    repeatOffset1 = bitStream.readUInt32();
                    repeatOffset2 = bitStream.readUInt32Raw();
                } else {
                    return false;
                }
            }
            // Take as many bytes as both the block and the frame still need; a block can span
            // frames, and a later call decodes the rest.
            i = blockBytesLeft;
            if (i > inputEnd) {
                i = inputEnd;
            }
            inputEnd -= i; // count the remaining bytes
            blockBytesLeft -= i;

            // With windowSize 65536, a writePos of 65536 wraps to 0, so the previous step may end
            // exactly at the window end.
            writePos &= (windowSize - 1); // clamp to window size

            if (blockType == BLOCKTYPE_ALIGNED) {
                if (!decodeAligned(i)) {
                    return false;
                }
            } else if (blockType == BLOCKTYPE_VERBATIM) {
                if (!decodeVerbatim(i)) {
                    return false;
                }
            } else if (blockType == BLOCKTYPE_UNCOMPRESSED) {
                // Raw bytes go into the window too, so later matches can refer to them.
                for (j = 0; j < i; ++j) {
                    window[writePos++] = bitStream.readByte();
                }
            } else {

                return false;
            }

        }

        // copy from window to output buffer
        System.arraycopy(window, (writePos < frameSize ? windowSize : writePos) - frameSize, outputBuffer, 0, frameSize);

        // E8 translation only for the first 32768 frames
        if (frameCount++ < 32768 && e8FileSize != 0) {
            // frameCount increases on every frame, even when e8FileSize is zero.
            translateE8();
        }


        return true;
    }

    /**
     * Initializes the block.
     *
     * @param windowBits
     * @return always true
     */
    public boolean initWindow(int windowBits) {

        // windowSize uses the requested bits, so the fallback below changes only the slot count.
        int windowSize = 1 << windowBits;
        int posnSlots;

        // out-of-range window bits fall back to 16 for the position slots
        if (windowBits < 15 || windowBits > 21) {

            windowBits = 16;
        }

        // Allocate Memory
        if (this.window == null || this.window.length < windowSize) {
            // An existing window at least this large is kept with its contents; windowSize alone
            // limits how much is used.
            this.window = new byte[windowSize];
        }
        this.windowSize = windowSize;

        // Calculate required position slots
        if (windowBits == 20) {
            posnSlots = 42;
        } else if (windowBits == 21) {
            posnSlots = 50;
        } else {
            posnSlots = windowBits << 1;
        }

        repeatOffset2 = 1;
        repeatOffset1 = 1;
        repeatOffset0 = 1;
        // Slot counts are 42 for 20 bits, 50 for 21 and 2 × bits otherwise; 16 bits give 32 slots
        // and a mainTreeSize of 256 + 32 × 8 = 512.
        mainTreeSize = NUM_CHARS + (posnSlots << 3);
        headerRead = false;
        frameCount = 0;
        blockBytesLeft = 0;
        blockType = BLOCKTYPE_NONE;
        spareCounter = 0;
        e8Enabled = false;
        writePos = 0;
        blockSize = 0;
        outputBuffer = null;
        frameIndex = -1;

        // Each table holds 1 << bits direct entries plus two entries per symbol for tree nodes;
        // each lengths array gets 64 spare entries, and the fresh zeros mean the first block's
        // deltas are read against zero.
        PRETREE_TABLE = new int[(1 << PRETREE_TABLE_BITS)
                + (PRETREE_ELEMENTS << 1)];

        PRETREE_LENGTHS = new short[PRETREE_ELEMENTS + 64];

        MAIN_TABLE = new int[(1 << MAIN_TABLE_BITS)
                + (MAIN_TREE_ELEMENTS << 1)];

        MAIN_LENGTHS = new short[MAIN_TREE_ELEMENTS + 64];

        LENGTH_TABLE = new int[(1 << LENGTH_TABLE_BITS)
                + (LENGTH_TREE_ELEMENTS << 1)];

        lengthLengths = new short[LENGTH_TREE_ELEMENTS + 64];

        ALIGNED_TABLE = new int[(1 << ALIGNED_TABLE_BITS)
                + (ALIGNED_TREE_SIZE << 1)];

        alignedLengths = new short[ALIGNED_TREE_SIZE + 64];

        return true;
    }

    /**
     * Make the decompressor forget all previously processed blocks.
     */
    public void reset(int frameIndex) {
        // Initialise repeated offsets
        repeatOffset2 = 1;
        repeatOffset1 = 1;
        repeatOffset0 = 1;

        // Initialise various header related info
        headerRead = false;
        frameCount = 0;

        // Initialise the current block info and buffer for new block
        blockBytesLeft = 0;
        blockType = 0;
        spareCounter = 0;
        e8Enabled = false;
        writePos = 0;

        outputBuffer = null;
        pendingBytes = 0;
        // The window contents, windowSize and built tables stay; the stream restarts at writePos 0
        // with fresh header, block and offset state.
        this.frameIndex = frameIndex;

        // Initialise the length trees for the main and length tree
        Arrays.fill(MAIN_LENGTHS, (short) 0);
        // Both fills need initWindow to have allocated the arrays; zeroed lengths make the next
        // block's deltas start from zero.
        Arrays.fill(lengthLengths, (short) 0);

        // Clean output buffers
        if (outputBuffer != null) {
            Arrays.fill(outputBuffer, (byte) 0);
        }

        // The spare buffer is kept but zeroed.
        if (spareBuffer != null) {
            Arrays.fill(spareBuffer, (byte) 0);
        }

    }

    /**
     * Decode bufferSize bytes of an aligned offset block into the window.
     *
     * @param bufferSize number of bytes to decode
     * @return true if the block was decoded and false otherwise
     */
    public boolean decodeAligned(int bufferSize) {
        int s;
        // A failed match returns without storing the locals back, so the fields keep their earlier
        // offsets.
        long r0 = repeatOffset0;
        long r1 = repeatOffset1;
        long r2 = repeatOffset2;
        long R = 0;
        int y = 0;
        while (bufferSize > 0) {

            // Main symbols below 256 are literal bytes; the others, less 256, encode (slot << 3) |
            // length header.
            s = bitStream.readHuffmanSymbol(MAIN_TABLE, MAIN_LENGTHS, MAIN_TABLE_BITS, MAIN_TREE_ELEMENTS);

            if (s < NUM_CHARS) {
                window[writePos++] = (byte) s;
                --bufferSize;
                continue;
            }

            /* Match: Decode the compression offset/len */
            s -= NUM_CHARS;
            // Symbol 299 gives 43, length header 3 and slot 5; a header of 7 adds a length-tree
            // symbol, and 2 is added last, so lengths start at 2.
            y = s & 7;
            int x = ((s >>> 3));

            if (y == 7) {
                y += bitStream.readHuffmanSymbol(LENGTH_TABLE, lengthLengths, LENGTH_TABLE_BITS, LENGTH_TREE_ELEMENTS);
            }

            y += MIN_MATCH_LENGTH;
            if (x > 2) {
                // For slots above 2, offset = POSITION_BASE_TABLE[slot] - 2 + extra bits, with the
                // low 3 bits taken from the aligned tree when there are at least 3. Slot 20 has 9
                // extra bits and R = 1022; 6 verbatim bits v and aligned symbol a then give 1022 +
                // 8v + a.
                s = (int) EXTRA_BITS_TABLE[x];
                R = POSITION_BASE_TABLE[x] - 2;
                if (s > 3) {
                    R += bitStream.readBits(s - 3) << 3;
                    s = bitStream.readHuffmanSymbol(ALIGNED_TABLE, alignedLengths, ALIGNED_TABLE_BITS, LENGTH_TREE_ELEMENTS);
                    s += R;
                } else if (3 == s) {
                    s = bitStream.readHuffmanSymbol(ALIGNED_TABLE, alignedLengths, ALIGNED_TABLE_BITS, LENGTH_TREE_ELEMENTS);
                    s += R;
                } else if (s > 0) {
                    s = (int) (bitStream.readBits(s) + R);
                } else {
                    // Slot 3 has no extra bits, giving 3 - 2 = 1.
                    s = 1;
                }

                // A new offset is pushed onto the repeat list; slots 0 to 2 reuse r0, r1 or r2,
                // with slots 1 and 2 swapping theirs into r0.
                r2 = r1;
                r1 = r0;
                r0 = s;
            } else if (x == 0) {
                s = (int) r0;
            } else if (1 == x) {
                s = (int) r1;
                r1 = r0;
                r0 = s;
            } else {
                s = (int) r2;
                r2 = r0;
                r0 = s;
            }
            int destPos = writePos;
            int dataPos = destPos - s;
            writePos = destPos + y;
            // A match must end within the window and have an offset from 1 to windowSize, or the
            // block fails after logging.
            if (writePos > windowSize) {
                ChmLog.getLogger().log(1, "LZXBlock", "decompressAlignedBlk",
                        "wPos:" + writePos + " > wSize:" + windowSize);
                return false;
            }
            if (s <= 0 || s > windowSize) {
                ChmLog.getLogger().log(1, "LZXBlock", "decompressAlignedBlk",
                        "offset:" + s + " wSize:" + windowSize);
                return false;
            }

            // bufferSize drops below zero when the match is longer than the bytes still asked for;
            // the loop then ends with the extra bytes already in the window.
            bufferSize -= y;

            // a match starting before the window start wraps around to its end
            while (dataPos < 0) {
                // A negative dataPos means the source lies before index 0, so it is read from the
                // window end: writePos 2 and offset 5 start at windowSize - 3.
                if (y-- <= 0) {
                    break;
                }
                window[destPos++] = window[windowSize + dataPos];
                dataPos++;
            }

            // Copying byte by byte lets a match overlap its own output: offset 1 and length 5
            // repeat the last byte five times.
            while (y-- > 0) {
                window[destPos++] = window[dataPos++];
            }
        }

        pendingBytes = bufferSize;

        repeatOffset0 = r0;
        repeatOffset1 = r1;
        repeatOffset2 = r2;

        return true;
    }

    /**
     * Decode bufferSize bytes of a verbatim block into the window.
     *
     * @param bufferSize number of bytes to decode
     * @return true if the block was decoded and false otherwise
     */
    public boolean decodeVerbatim(int bufferSize) {
        int s;
        // Same flow as decodeAligned, except that offsets for slots above 3 use only verbatim
        // extra bits.
        long r0 = repeatOffset0;
        long r1 = repeatOffset1;
        long r2 = repeatOffset2;
        int y = 0;
        while (bufferSize > 0) {

            s = bitStream.readHuffmanSymbol(MAIN_TABLE, MAIN_LENGTHS, MAIN_TABLE_BITS, MAIN_TREE_ELEMENTS);

            if (s < NUM_CHARS) {
                window[writePos++] = (byte) s;
                --bufferSize;
                continue;
            }

            /* Match: Decode the compression offset/len */
            s -= NUM_CHARS;
            y = s & 7;
            s >>>= 3;

            if (y == 7) {
                y += bitStream.readHuffmanSymbol(LENGTH_TABLE, lengthLengths, LENGTH_TABLE_BITS, LENGTH_TREE_ELEMENTS);
            }

            y += MIN_MATCH_LENGTH;
            if (s > 2) {
                if (s != 3) {
                    // Slot 6 has 2 extra bits and base 8, giving offsets 6 to 9.
                    byte extra = EXTRA_BITS_TABLE[s];
                    s = (int) (POSITION_BASE_TABLE[s] - 2 + bitStream.readBits(extra));
                } else {
                    s = 1;
                }
                r2 = r1;
                r1 = r0;
                r0 = s;
            } else if (s == 0) {
                s = (int) r0;
            } else if (1 == s) {
                s = (int) r1;
                r1 = r0;
                r0 = s;
            } else {
                s = (int) r2;
                r2 = r0;
                r0 = s;
            }

            // Same bounds checks and wrap-around copy as in decodeAligned.
            int destPos = writePos;
            int dataPos = destPos - s;
            writePos = destPos + y;
            if (writePos > windowSize) {
                ChmLog.getLogger().log(1, "LZXBlock", "decompressVerbatim",
                        "wPos:" + writePos + " > wSize:" + windowSize);
                return false;
            }
            if (s <= 0 || s > windowSize) {
                ChmLog.getLogger().log(1, "LZXBlock", "decompressVerbatim",
                        "offset:" + s + " wSize:" + windowSize);
                return false;
            }

            bufferSize -= y;

            // a match starting before the window start wraps around to its end
            while (dataPos < 0) {
                if (y-- <= 0) {
                    break;
                }
                window[destPos++] = window[windowSize + dataPos];
                dataPos++;
            }

            while (y-- > 0) {
                window[destPos++] = window[dataPos++];
            }

        }

        // As in decodeAligned, a negative value records how far the last match overran.
        pendingBytes = bufferSize;

        repeatOffset0 = r0;
        repeatOffset1 = r1;
        repeatOffset2 = r2;
        return true;
    }

    /**
     * Index from the last decompressFrame or reset, or -1 after initWindow.
     */
    public int getFrameIndex() {
        return frameIndex;
    }
}
