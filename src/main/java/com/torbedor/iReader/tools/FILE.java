package com.torbedor.iReader.tools;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers on java.io. Paths are plain strings; a directory path ends with "/".
 */
public class FILE {

    public static final String TAG = "FILE";

    /**
     * Key that the "Decrypt" read and write xor each byte with.
     */
    public static final int CRYPT_KEY = 0x5A;

    public static boolean isExist(String path) {
        return path != null && path.length() > 0 && new File(path).exists();
    }

    public static boolean isDirExist(String path) {
        return path != null && path.length() > 0 && new File(path).isDirectory();
    }

    public static boolean delete(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.delete();
    }

    public static boolean rename(String from, String to) {
        if (from == null || to == null) {
            return false;
        }
        File target = new File(to);
        if (target.exists()) {
            target.delete();
        }
        return new File(from).renameTo(target);
    }

    public static boolean createDir(String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Creates the parent directory of the file path; the parent, or null for a bare name.
     */
    public static File createDirWithFile(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return parent;
    }

    public static boolean createEmptyFile(String path) {
        try {
            createDirWithFile(path);
            File file = new File(path);
            return file.exists() || file.createNewFile();
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }

    /**
     * Deletes the file if it is there and creates it again, empty.
     */
    public static boolean delAndCreateNew(String path) {
        delete(path);
        return createEmptyFile(path);
    }

    // ---------------------------------------------------------------- delete, no exceptions

    public static void deleteFileSafe(File file) {
        try {
            if (file != null && file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public static void deleteFileSafe(String path) {
        if (path != null) {
            deleteFileSafe(new File(path));
        }
    }

    /**
     * Deletes the directory with everything in it; true when it is gone.
     */
    public static boolean deleteDirectory(File dir) {
        if (dir == null || !dir.exists()) {
            return true;
        }
        deleteFilesInDirectory(dir);
        return dir.delete();
    }

    public static void deleteDirectorySafe(File dir) {
        try {
            deleteDirectory(dir);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Empties the directory and leaves it in place.
     */
    public static void deleteFilesInDirectory(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteDirectory(file);
            } else {
                file.delete();
            }
        }
    }

    public static void deleteFilesInDirectory(String dir) {
        if (dir != null) {
            deleteFilesInDirectory(new File(dir));
        }
    }

    public static void deleteFilesInDirectorySafe(File dir) {
        try {
            deleteFilesInDirectory(dir);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Removes the downloaded chapters of the book.
     */
    public static void clearVelvaLor(long bookId) {
        deleteDirectorySafe(new File(PATH.getChapDir() + bookId));
    }

    // ---------------------------------------------------------------- names

    /**
     * The name after the last "/".
     */
    public static String getName(String path) {
        if (path == null) {
            return "";
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The name without its extension.
     */
    public static String getNameNoPostfix(String path) {
        String name = getName(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Same as getNameNoPostfix: the name a note file shows.
     */
    public static String getNameFix(String path) {
        return getNameNoPostfix(path);
    }

    /**
     * The extension as written, without the dot; "" when there is none.
     */
    public static String getExt(String path) {
        String name = getName(path);
        int dot = name.lastIndexOf('.');
        return dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1) : "";
    }

    /**
     * The directory part, ending with "/".
     */
    public static String getDirName(String path) {
        if (path == null) {
            return "";
        }
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    public static boolean isApk(String name) {
        return name != null && name.toLowerCase().endsWith(".apk");
    }

    public static long getSize(String path) {
        return path == null ? 0 : new File(path).length();
    }

    /**
     * Size of the file, or of everything in the directory.
     */
    public static long getFileSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    public static long getLastModified(String path) {
        return path == null ? 0 : new File(path).lastModified();
    }

    public static void chmod(String mode, String path) {
        try {
            Runtime.getRuntime().exec("chmod " + mode + " " + path).waitFor();
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Root of the behaviour event files, in the app's external cache.
     */
    public static String getEventRootDir() {
        File dir = APP.getAppContext().getExternalCacheDir();
        if (dir == null) {
            dir = APP.getAppContext().getCacheDir();
        }
        return dir.getAbsolutePath();
    }

    public static String getEventDir(String name) {
        String dir = getEventRootDir() + File.separator + name + File.separator;
        createDir(dir);
        return dir;
    }

    // ---------------------------------------------------------------- versions

    /**
     * The directory holds one sub directory per version, named by its number: the highest, or -1.
     */
    public static int getMaxVersion(String dir) {
        int max = -1;
        for (int version : listVersions(dir)) {
            if (version > max) {
                max = version;
            }
        }
        return max;
    }

    /**
     * The highest version's directory, ending with "/"; "" when there is none.
     */
    public static String getMaxVersionDir(String dir) {
        int max = getMaxVersion(dir);
        return max < 0 ? "" : dir + max + "/";
    }

    /**
     * The directories of all versions below the highest.
     */
    public static List<String> getVersionDirBelowMax(String dir) {
        List<String> dirs = new ArrayList<String>();
        int max = getMaxVersion(dir);
        for (int version : listVersions(dir)) {
            if (version < max) {
                dirs.add(dir + version + "/");
            }
        }
        return dirs;
    }

    private static List<Integer> listVersions(String dir) {
        List<Integer> versions = new ArrayList<Integer>();
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files == null) {
            return versions;
        }
        for (File file : files) {
            if (!file.isDirectory()) {
                continue;
            }
            try {
                versions.add(Integer.parseInt(file.getName()));
            } catch (NumberFormatException e) {
                // not a version directory
            }
        }
        return versions;
    }

    // ---------------------------------------------------------------- read

    /**
     * The file as UTF-8 text, or null.
     */
    public static String read(String path) {
        byte[] data = readToByte(path);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static String read(File file) {
        return file == null ? null : read(file.getAbsolutePath());
    }

    /**
     * length bytes from offset; a negative length reads to the end. null when it fails.
     */
    public static byte[] read(String path, int offset, int length) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            long size = file.length() - offset;
            int count = length < 0 ? (int) size : (int) Math.min(length, size);
            if (count < 0) {
                return null;
            }
            byte[] data = new byte[count];
            file.seek(offset);
            file.readFully(data);
            return data;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            close(file);
        }
    }

    public static byte[] readToByte(String path) {
        if (!isExist(path)) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Reads length bytes from the file's offset into buffer at bufferOffset; false unless all came.
     */
    public static boolean readData(String path, long offset, int length, byte[] buffer, int bufferOffset) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            file.seek(offset);
            file.readFully(buffer, bufferOffset, length);
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            close(file);
        }
    }

    /**
     * The int stored big-endian at offset.
     */
    public static int readInt(byte[] data, int offset) throws IOException {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                | (data[offset + 3] & 0xff);
    }

    public static String readPathContent(String path) {
        return read(path);
    }

    /**
     * Reads a file that writeFileDecrypt wrote.
     */
    public static String readDecrypt(String path) {
        byte[] data = readToByte(path);
        if (data == null) {
            return null;
        }
        try {
            return new String(xor(data), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- write

    public static boolean writeFile(byte[] data, String path) {
        return writeFileReturnError(data, path).length() == 0;
    }

    /**
     * Writes the data to path, making its directory; "" when it worked, the error text when not.
     */
    public static String writeFileReturnError(byte[] data, String path) {
        FileOutputStream out = null;
        try {
            createDirWithFile(path);
            out = new FileOutputStream(path);
            out.write(data);
            out.flush();
            return "";
        } catch (Exception e) {
            LOG.e(e);
            return String.valueOf(e);
        } finally {
            close(out);
        }
    }

    public static boolean writePathContent(String path, String content) {
        try {
            return writeFile(content.getBytes("UTF-8"), path);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the data with each byte xor-ed by CRYPT_KEY, for readDecrypt.
     */
    public static boolean writeFileDecrypt(byte[] data, String path) {
        return writeFile(xor(data.clone()), path);
    }

    private static byte[] xor(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ CRYPT_KEY);
        }
        return data;
    }

    // ---------------------------------------------------------------- copy

    /**
     * Copies the file; the bytes copied, or -1.
     */
    public static int copy(String from, String to) {
        if (!isExist(from)) {
            return -1;
        }
        try {
            return copy(new FileInputStream(from), to);
        } catch (Exception e) {
            LOG.e(e);
            return -1;
        }
    }

    /**
     * Writes the stream to the file and closes it; the bytes copied, or -1.
     */
    public static int copy(InputStream in, String to) {
        FileOutputStream out = null;
        try {
            createDirWithFile(to);
            out = new FileOutputStream(to);
            byte[] buf = new byte[8192];
            int total = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                total += n;
            }
            return total;
        } catch (Exception e) {
            LOG.e(e);
            return -1;
        } finally {
            close(in);
            close(out);
        }
    }

    public static boolean copyFileUsingFileChannels(String from, String to) {
        FileChannel input = null;
        FileChannel output = null;
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            createDirWithFile(to);
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            input = in.getChannel();
            output = out.getChannel();
            output.transferFrom(input, 0, input.size());
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            close(input);
            close(output);
            close(in);
            close(out);
        }
    }

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }
}
