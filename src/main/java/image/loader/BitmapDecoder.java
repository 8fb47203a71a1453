package image.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import app.util2.BitmapUtils;

/**
 * Decodes a bitmap no larger than it must be: the image is sampled down to about maxWidth x
 * maxHeight (0 for either means the full size).
 */
public class BitmapDecoder {

    /** Decodes the stream and closes it; null when it holds no image. */
    public Bitmap decodeStream(InputStream is, Bitmap.Config config, int maxWidth, int maxHeight) {
        if (is == null) {
            return null;
        }
        byte[] data;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            data = out.toByteArray();
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            FILE.close(is);
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        prepare(opts, config, maxWidth, maxHeight);
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }

    /** Decodes the image file at path; null when it is missing or no image. */
    public Bitmap decodeFile(String path, Bitmap.Config config, int maxWidth, int maxHeight) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            prepare(opts, config, maxWidth, maxHeight);
            return BitmapFactory.decodeFile(path, opts);
        } catch (OutOfMemoryError e) {
            LOG.e(e);
            return null;
        }
    }

    private void prepare(BitmapFactory.Options opts, Bitmap.Config config, int maxWidth, int maxHeight) {
        opts.inJustDecodeBounds = false;
        opts.inPreferredConfig = config;
        if (maxWidth > 0 && maxHeight > 0 && opts.outWidth > 0 && opts.outHeight > 0) {
            opts.inSampleSize = Math.max(1, BitmapUtils.calculateInSampleSize(opts, maxWidth, maxHeight));
        }
    }
}
