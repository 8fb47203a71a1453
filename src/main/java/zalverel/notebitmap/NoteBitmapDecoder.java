/*
 * Turns a stored note image into an ARGB_8888 Bitmap. loadBitmap first hands the path to
 * NBPBitmap.load. If that load reports a format error, decodeFile reads the same file and inflates
 * it as raw deflate data. It then passes the result to decodeBytes only when the header's third
 * int equals NoteConstants.STYLE_2. decodeBytes reads a 16-byte header, a palette of ints and then
 * one byte per run of pixels. The checks it makes and any IOException end in a null result rather
 * than an exception.
 */
package zalverel.notebitmap;

import android.graphics.Bitmap;

import com.torbedor.iReader.handwrite.NBPBitmap;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.note.json.BitmapPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

/**
 * 笔记位图解码：先按 NBP 格式加载，格式错误时按压缩的调色板游程数据解码。
 */
public class NoteBitmapDecoder {

    /**
     * Sixteen entries, indexed 0 to 15, the same range a 4-bit palette index covers; decodeBytes
     * takes its palette from the data, not from these tables.
     */
    public static final int[] ARGB_PALETTE = new int[16];
    /**
     * Index 0 is fully transparent and the alpha byte rises with the index while the colour bits
     * stay zero.
     */
    public static final int[] ALPHA_PALETTE = new int[16];

    static {
        ARGB_PALETTE[0] = 0;
        ARGB_PALETTE[1] = 0xFF000000;
        ARGB_PALETTE[2] = 0xFF111111;
        ARGB_PALETTE[3] = 0xFF222222;
        ARGB_PALETTE[4] = 0xFF333333;
        ARGB_PALETTE[5] = 0xFF444444;
        ARGB_PALETTE[6] = 0xFF555555;
        ARGB_PALETTE[7] = 0xFF666666;
        ARGB_PALETTE[8] = 0xFF777777;
        ARGB_PALETTE[9] = 0xFF999999;
        ARGB_PALETTE[10] = 0xFFAAAAAA;
        ARGB_PALETTE[11] = 0xFFBBBBBB;
        ARGB_PALETTE[12] = 0xFFCCCCCC;
        ARGB_PALETTE[13] = 0xFFDDDDDD;
        ARGB_PALETTE[14] = 0xFFEEEEEE;
        ARGB_PALETTE[15] = 0xFFFFFFFF;

        ALPHA_PALETTE[0] = 0;
        ALPHA_PALETTE[1] = 0x0F000000;
        ALPHA_PALETTE[2] = 0x1F000000;
        ALPHA_PALETTE[3] = 0x2F000000;
        ALPHA_PALETTE[4] = 0x3F000000;
        ALPHA_PALETTE[5] = 0x4F000000;
        ALPHA_PALETTE[6] = 0x5F000000;
        ALPHA_PALETTE[7] = 0x6F000000;
        ALPHA_PALETTE[8] = 0x7F000000;
        ALPHA_PALETTE[9] = 0x8F000000;
        ALPHA_PALETTE[10] = 0x9F000000;
        ALPHA_PALETTE[11] = 0xAF000000;
        ALPHA_PALETTE[12] = 0xBF000000;
        ALPHA_PALETTE[13] = 0xDF000000;
        ALPHA_PALETTE[14] = 0xEF000000;
        ALPHA_PALETTE[15] = 0xFF000000;
    }

    /**
     * Inflater(true) treats the input as raw deflate with no zlib header or checksum. Returns null
     * unless the inflated int at byte 8 is STYLE_2 (2); an IOException is logged and also gives
     * null.
     */
    public static Bitmap decodeFile(final String path) {
        byte[] readBytes = null;
        byte[] outBytes = null;
        ByteArrayOutputStream baos = null;
        InflaterOutputStream inflaterStream = null;
        try {
            readBytes = FILE.read(path, 0, NoteConstants.NO_VALUE);
            baos = new ByteArrayOutputStream();
            inflaterStream = new InflaterOutputStream(baos, new Inflater(true));
            inflaterStream.write(readBytes, 0, readBytes.length);
            outBytes = baos.toByteArray();
            // Byte 8 is the third header int, which decodeBytes reads and discards, so the style
            // check has to happen here before decoding.
            if (FILE.readInt(outBytes, 8) == NoteConstants.STYLE_2) {
                return decodeBytes(outBytes);
            }
            return null;
        } catch (IOException e) {
            LOG.e(e);
            return null;
        } finally {
            // Each close has its own try, so a failure closing one stream still lets the other be
            // closed.
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException e) {
                LOG.e(e);
            }
            try {
                if (inflaterStream != null) {
                    inflaterStream.close();
                }
            } catch (IOException e) {
                LOG.e(e);

            }
        }
    }

    /**
     * NBPBitmap.load asks the callback for a pooled ARGB_8888 bitmap of the size it needs. On a
     * format error the callback falls back to decodeFile on the same path, which returns null for
     * both unreadable and non-STYLE_2 files.
     */
    public static Bitmap loadBitmap(final String path) {
        return NBPBitmap.load(path, new NBPBitmap.LoadCallback() {
            @Override
            public Bitmap onCreateBitmap(int width, int height) {
                return BitmapPool.createBitmap(width, height, Bitmap.Config.ARGB_8888, false);
            }

            @Override
            public Bitmap onFormatError() {
                return decodeFile(path);
            }
        });
    }

    /**
     * Layout: int width, int height, one int ignored here, int palette length, that many palette
     * ints, then run bytes up to the end of the array. Returns null for input under 16 bytes, a
     * non-positive size, a palette longer than the remaining bytes allow, too few run bytes or an
     * out-of-range index.
     */
    public static Bitmap decodeBytes(byte[] data) {
        if (data == null || data.length < 16) {
            return null;
        }
        try {
            int offset = 0;
            int width = FILE.readInt(data, 0);
            offset += 4;
            int height = FILE.readInt(data, offset);
            offset += 4;
            FILE.readInt(data, offset);
            offset += 4;
            int paletteLen = FILE.readInt(data, offset);
            offset += 4;

            // Each palette entry takes 4 bytes, so 20 bytes after the header allow at most 5
            // entries; a larger count would read past the end.
            if (width <= 0 || height <= 0 || paletteLen < 0 || paletteLen > (data.length - offset) / 4) {
                return null;
            }

            int[] palette = new int[paletteLen];
            for (int idx = 0; idx < paletteLen; ) {
                palette[idx] = FILE.readInt(data, offset);
                offset += 4;
                idx++;
            }

            long pixelCount = (long) width * height;
            // One run byte yields at most 16 pixels, so too few bytes can never fill the image.
            // For example, 10x10 = 100 pixels needs at least 7 bytes, since 6*16 = 96. The long
            // product keeps width*height from overflowing int.
            if (pixelCount > (long) (data.length - offset) * 16) {
                return null;
            }

            // Pixels that no run reaches keep whatever obtainPixels returned.
            int[] pixels = BitmapPool.obtainPixels((int) pixelCount);

            // 每个字节：高 4 位为重复次数减一，低 4 位为调色板索引
            int pixelIdx = 0;
            for (; offset < data.length; ) {
                byte encoded = data[offset];
                offset++;
                // Example: byte 0x3A gives run 3 and index 10, so palette[10] fills four pixels.
                // Masking after the int promotion keeps a negative byte's sign bits out of run.
                int run = (encoded & 0xF0) >>> 4;
                int color = encoded & 0x0F;
                if (color >= paletteLen) {
                    return null;
                }
                for (int j = 0; j < run + 1; j++) {
                    // Pixels past the end are counted but not stored, so surplus run data is
                    // ignored instead of overflowing the array.
                    if (pixelIdx < pixels.length) {
                        pixels[pixelIdx] = palette[color];
                    }
                    pixelIdx++;
                }
            }

            Bitmap bitmap = BitmapPool.createBitmap(width, height, Bitmap.Config.ARGB_8888, false);
            // Stride equals width, so the array is read row by row with no padding between rows.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            return bitmap;
        } catch (IOException e) {
            LOG.e(e);
            return null;
        }
    }

}
