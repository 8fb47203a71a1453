package app.device;

import com.torbedor.iReader.tools.FILE;

import java.io.File;

/**
 * File access of the ad module: its schedule and downloaded files.
 */
public class FileUtils {

    /** The text of the file, null when it can't be read. */
    public static String readFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        return FILE.read(file);
    }

    public static boolean exists(String path) {
        return FILE.isExist(path);
    }

    public static boolean rename(String from, String to) {
        return FILE.rename(from, to);
    }

    public static boolean writeBytes(byte[] data, String path) {
        return FILE.writeFile(data, path);
    }
}
