package com.torbedor.iReader.handwrite;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Loads a handwritten-note picture. Note pictures come in two formats: NBP, read by the native
 * handwriting library, and the older compressed palette format, which the caller decodes itself
 * when told the file is not NBP (onFormatError).
 *
 * The native NBP reader is not part of this build, so every existing file is handed to
 * onFormatError (NBP files then fail to decode there and give null); a missing file gives null.
 */
public final class NBPBitmap {

    /** What load needs from its caller. */
    public interface LoadCallback {
        /** A bitmap to draw a picture of this size into. */
        Bitmap onCreateBitmap(int width, int height);

        /** The file is not NBP: the caller's own decoding, whose result load returns. */
        Bitmap onFormatError();
    }

    private NBPBitmap() {
    }

    public static Bitmap load(String path, LoadCallback callback) {
        if (path == null || callback == null || !new File(path).isFile()) {
            return null;
        }
        return callback.onFormatError();
    }
}
