package app.qrscan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes QR code images (with zxing) and saves them as PNG files, optionally with a logo drawn in
 * the middle.
 */
public class QrCodeGenerator {

    /**
     * Writes the QR code of content to savePath; returns whether it worked.
     *
     * @param color     the colour of the dark modules, -1 for black
     * @param logoSize  the width and height of the logo in the middle
     */
    public static boolean generateToFile(String content, int width, int height, int color, int logoSize, Bitmap logo,
                                         String savePath) {
        return generate(content, width, height, color, logoSize, logoSize, logo, savePath, ErrorCorrectionLevel.H);
    }

    public static boolean generateBasicQrImage(String content, int width, int height, int color, int logoSize,
                                               Bitmap logo, String savePath) {
        return generateToFile(content, width, height, color, logoSize, logo, savePath);
    }

    public static boolean generateQrImage(String content, int width, int height, int logoWidth, int logoHeight,
                                          Bitmap logo, String savePath, ErrorCorrectionLevel level) {
        return generate(content, width, height, -1, logoWidth, logoHeight, logo, savePath, level);
    }

    private static boolean generate(String content, int width, int height, int color, int logoWidth, int logoHeight,
                                    Bitmap logo, String savePath, ErrorCorrectionLevel level) {
        if (content == null || content.length() == 0 || width <= 0 || height <= 0) {
            return false;
        }
        FileOutputStream out = null;
        try {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, level == null ? ErrorCorrectionLevel.H : level);
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int dark = color == -1 ? Color.BLACK : color;
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? dark : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            if (logo != null && logoWidth > 0 && logoHeight > 0) {
                int left = (width - logoWidth) / 2;
                int top = (height - logoHeight) / 2;
                new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, top, left + logoWidth, top + logoHeight), null);
            }
            out = new FileOutputStream(savePath);
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            FILE.close(out);
        }
    }
}
