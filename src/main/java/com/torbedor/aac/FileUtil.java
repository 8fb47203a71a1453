package com.torbedor.aac;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * File helpers of the audio module.
 */
public final class FileUtil {

    /** Files larger than this are read only up to it (crash and ANR traces are small). */
    private static final int MAX_READ = 4 * 1024 * 1024;

    private FileUtil() {
    }

    /**
     * The text of the file at path, as UTF-8; "" when the path is empty, the file is missing or
     * cannot be read.
     */
    public static String read(String path) {
        if (path == null || path.length() == 0) {
            return "";
        }
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            return "";
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(file.length(), MAX_READ));
            byte[] buffer = new byte[8192];
            int total = 0;
            int n;
            while (total < MAX_READ && (n = in.read(buffer, 0, Math.min(buffer.length, MAX_READ - total))) > 0) {
                out.write(buffer, 0, n);
                total += n;
            }
            return new String(out.toByteArray(), Charset.forName("UTF-8"));
        } catch (IOException e) {
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
