/*
 * Parses a serialized nine-patch chunk into a padding rectangle, x and y division arrays and a
 * color array, reading ints in the device's native byte order. fromBytes returns null when the
 * first byte is zero and throws when either division count is zero or odd.
 */
package zalverel.ninepatch;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NinePatchChunk {
	public Rect mPaddings = new Rect();
    public int[] mXDivs;
    public int[] mYDivs;
    public int[] mColors;
    
    public static void readInts(int[] array, ByteBuffer buffer) {
        int size = array.length;
        for (int i = 0; i < size; i++) array[i] = buffer.getInt();
    }
    
    public static void validateDivision(int size) {
        // Example: a count of 3 fails because 3 & 1 is 1; a count of 4 passes.
        if (size == 0 || (size & 0x1) != 0) {
            throw new RuntimeException("invalid nine-patch: " + size);
        }
    }

    public static NinePatchChunk fromBytes(byte[] chunkData) {
        ByteBuffer buffer = ByteBuffer.wrap(chunkData).order(ByteOrder.nativeOrder());

        // first byte tells whether the chunk was deserialized
        int wasDeserialized = buffer.get();
        if (wasDeserialized == 0) return null;

        NinePatchChunk chunk = new NinePatchChunk();
        // Each count is one signed byte, so a value above 127 becomes negative and array creation
        // throws.
        chunk.mXDivs = new int[buffer.get()];
        chunk.mYDivs = new int[buffer.get()];
        chunk.mColors = new int[buffer.get()];

        validateDivision(chunk.mXDivs.length);
        validateDivision(chunk.mYDivs.length);

        // skip 8 bytes
        buffer.getInt();
        buffer.getInt();

        chunk.mPaddings.left = buffer.getInt();
        chunk.mPaddings.right = buffer.getInt();
        chunk.mPaddings.top = buffer.getInt();
        chunk.mPaddings.bottom = buffer.getInt();

        // skip 4 bytes
        buffer.getInt();

        readInts(chunk.mXDivs, buffer);
        readInts(chunk.mYDivs, buffer);
        readInts(chunk.mColors, buffer);

        return chunk;
    }
    
}
