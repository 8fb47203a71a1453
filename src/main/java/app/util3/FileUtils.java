/*
 * Static helpers that size, read, write, delete and move files by path. Problems come back as 0,
 * null or false instead of exceptions. Text is read as UTF-8, and readFileText closes its streams
 * through closeQuietly.
 */
package app.util3;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件操作的各种工具类
 */
public class FileUtils {

    /**
     * Returns 0 for an empty path, a directory or a missing file, so 0 does not tell an empty file
     * apart from an absent one.
     */
    public static long getFileSize(String path){
        if (TextUtils.isEmpty(path))
            return 0;
        File file = new File(path);
        if (file.isFile())
            return file.length();
        return 0;
    }

    /**
     * A null or empty path returns null before any File is built.
     */
    public static String readTextFile(String path) {
        if (TextUtils.isEmpty(path))
            return null;
        File file = new File(path);
        return readFileText(file);
    }

    /**
     * 以 UTF-8 读取文件内容，文件为空或读取失败时返回 null
     */
    public static String readFileText(File file) {
        String result = null;
        // A directory or missing file skips the read and returns null.
        if (file.isFile() && file.exists()) {
            ByteArrayOutputStream byteOut = null;
            BufferedInputStream bufferedInputStream = null;
            try {
                byteOut = new ByteArrayOutputStream();
                bufferedInputStream = new BufferedInputStream(new FileInputStream(file));

                int len = 0;
                byte[] readBuf = new byte[4096];
                while (true) {
                    len = bufferedInputStream.read(readBuf, 0, readBuf.length);
                    // read gives -1 at end of stream, and any length of zero or less also ends the
                    // loop.
                    if (len <= 0) {
                        break;
                    }
                    byteOut.write(readBuf, 0, len);
                }
                // A zero-length file leaves result null, so the caller cannot tell an empty file
                // from a failed read.
                if (byteOut.size() > 0) {
                    result = new String(byteOut.toByteArray(), "UTF-8");
                }
            } catch (Exception e) {
            } finally {
                closeQuietly(bufferedInputStream);
                closeQuietly(byteOut);
            }
        }
        return result;
    }

    /**
     * Exceptions from close are printed and not rethrown, so cleanup in a finally block cannot
     * hide the original outcome.
     */
    public static final void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将字节数组写入文件
     */
    public static boolean writeBytesToFile(byte[] bytes,
                                           String destFilePath) {
        // Any exception, including a null bytes array or a missing parent directory, makes this
        // return false.
        boolean isSuccess = false;

        BufferedOutputStream output = null;
        try {
            File destFile = new File(destFilePath);
            // An existing file is deleted first, and the FileOutputStream below creates it again,
            // so old content is fully replaced rather than partly overwritten.
            if (destFile.exists()) {
                // 若文件已存在，删除之
                destFile.delete();
            } else {
                // 若不存在则直接创建该文件
                destFile.createNewFile();
            }
            output = new BufferedOutputStream(
                    new FileOutputStream(destFilePath));

            output.write(bytes);
            output.flush();
            isSuccess = true;
        } catch (Exception e) {
            isSuccess = false;
        } finally {
            if (output != null) {
                try {

                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return isSuccess;
    }

    /**
     * Only regular files are deleted; a directory or missing path returns false.
     */
    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path))
            return false;
        File file = new File(path);
        if (file.isFile() && file.exists())
            return file.delete();
        return false;

    }

    /**
     * 移动一个文件，把srcPath 移动到destPath
     */
    public static boolean moveFile(String srcPath, String destPath) {
        if (TextUtils.isEmpty(srcPath))
            return false;
        if (TextUtils.isEmpty(destPath))
            return false;

        // Clears the destination first so renameTo does not land on an existing file. The old
        // destination is gone even if the rename then fails.
        deleteFile(destPath);
        File source = new File(srcPath);
        File des = new File(destPath);
        File parentFile = des.getParentFile();
        // Creates missing parent directories so the rename has a target folder.
        if (parentFile != null && !parentFile.exists())
            parentFile.mkdirs();
        // renameTo does not copy, so it can fail across file systems, and the result is returned
        // as given.
        return source.renameTo(des);
    }

    /**
     * True for any existing path that is not a directory.
     */
    public static boolean isFile(String path) {
        if (TextUtils.isEmpty(path))
            return false;

        File file = new File(path);
        if (file.isDirectory())
            return false;

        return file.exists();
    }


}
