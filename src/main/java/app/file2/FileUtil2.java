/*
 * Static file and string helpers: copying one file to another, packing one or several files into a
 * zip archive and then deleting the sources, turning today's date into an integer, and hashing a
 * string to hex MD5. The methods share no state and can be called in any order; the constants are
 * only declared here. Both zip methods delete a source only after its bytes are written, and throw
 * a plain Exception when nothing was archived.
 */
package app.file2;

import android.text.format.DateFormat;

import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtil2 {
    public static final String KEY_A = "a";
    public static final String KEY_D = "d";
    public static final String URL_KEY = "url";

    public static final String KEY_U = "u";
    public static final String KEY_SN = "sn";
    public static final String KEY_S = "s";
    public static final String KEY_P = "p";

    public static final String MAX_BOOK_KEY = "maxBook";

    public static final int DEFAULT_COUNT = 5;
    public static final boolean FLAG_ENABLED = true;


    /**
     * Copies through file channels with a reused 512-byte buffer until read returns -1 at end of
     * file; errors are logged rather than thrown, so the caller cannot tell a failed copy from a
     * successful one.
     */
    public static void copyFile(File sFile, File tFile) {
        FileInputStream sInPutFileStream;
        FileOutputStream sOutPutFileStream;
        try {
            sInPutFileStream = new FileInputStream(sFile);
            sOutPutFileStream = new FileOutputStream(tFile);

            ByteBuffer buffer = ByteBuffer.allocate(512);
            FileChannel inChannel = sInPutFileStream.getChannel();
            FileChannel outChannel = sOutPutFileStream.getChannel();

            while (true) {
                // flip limits the buffer to the bytes just read before writing them, and clear
                // resets it so the next read starts at position zero.
                if (inChannel.read(buffer) != -1) {
                    ((Buffer) buffer).flip();
                    outChannel.write(buffer);
                    ((Buffer) buffer).clear();
                } else {
                    break;
                }
            }
            inChannel.close();
            outChannel.close();
            sInPutFileStream.close();
            sOutPutFileStream.close();

        } catch (FileNotFoundException la) {
            LOG.e(la);
        } catch (IOException e) {
            LOG.e(e);
        }
    }

    /**
     * Treats the literal text "null" in any letter case as empty as well, so "NULL" and "Null"
     * both return true, just like null or "".
     */
    public static boolean isEmpty(String value) {
        return value == null || value.equals("") || value.equalsIgnoreCase("null");
    }

    /**
     * Zips the source file into zipName and deletes the source. Throws if the source
     * is missing or zipping fails, removing the partial zip file.
     */
    public static File compressFile(File source, String zipName) throws Exception {
        ZipOutputStream zipOutputStream = null;
        FileInputStream zipInputStream = null;
        File zipFile = null;
        // Stays false when the source does not exist or any step throws, which makes the finally
        // block delete the partial zip and throw.
        boolean success = false;

        try {
            if (source.exists()) {
                zipFile = new File(zipName);
                zipFile.createNewFile();
                zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));
                ZipEntry zipEntry = new ZipEntry(source.getName());
                zipInputStream = new FileInputStream(source);
                zipOutputStream.putNextEntry(zipEntry);
                int len = 0;
                byte[] buffer = new byte[1024 * 4];
                while ((len = zipInputStream.read(buffer)) != -1) {
                    zipOutputStream.write(buffer, 0, len);
                }
                success = true;
            }
        } catch (Throwable e) {

        } finally {
            if (zipInputStream != null) {
                zipInputStream.close();
            }
            if (zipOutputStream != null) {
                // The entry is closed and the archive finished before closing the stream, so the
                // central directory is written out.
                zipOutputStream.closeEntry();
                zipOutputStream.finish();
                zipOutputStream.close();
            }
            // The source is deleted only when zipping succeeded, after the zip stream is finished.
            if (success) {
                source.delete();
            }
            if (!success) {
                if (zipFile != null) {
                    zipFile.delete();
                }
                throw new Exception();
            }
        }
        return zipFile;
    }


    /**
     * Each existing file becomes one entry named by its bare file name and is deleted right after
     * it is written. Missing files are skipped, and a null list counts as empty. When nothing was
     * written, the empty zip is removed and an Exception is thrown.
     */
    public static void zipFiles(List<File> srcFiles, String zipName) throws Exception {
        File zipFile = new File(zipName);
        zipFile.createNewFile();
        ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));
        int len = srcFiles == null ? 0 : srcFiles.size();
        boolean hasFile = false;
        for (int i = 0; i < len; i++) {
            File mFile = srcFiles.get(i);
            if (mFile.exists()) {
                ZipEntry zipEntry = new ZipEntry(mFile.getName());
                FileInputStream fileInputStream = new FileInputStream(mFile);
                zipOutputStream.putNextEntry(zipEntry);
                int count = 0;
                byte[] buffer = new byte[1024 * 4];
                while ((count = fileInputStream.read(buffer)) != -1) {
                    zipOutputStream.write(buffer, 0, count);
                }
                zipOutputStream.closeEntry();
                fileInputStream.close();
                mFile.delete();
                hasFile = true;
            }
        }
        zipOutputStream.finish();
        zipOutputStream.close();
        // The archive is finished and closed before this check, so an empty archive is already a
        // complete file when it is deleted.
        if (!hasFile) {
            zipFile.delete();
            throw new Exception();
        }
    }

    /**
     * Formats today as eight digits, year then month then day, so a later day always gives a
     * larger integer and values can be compared directly.
     */
    public static int getDateInt() {
        String date = DateFormat.format("yyyyMMdd", new Date()).toString();
        return Integer.parseInt(date);
    }

    /**
     * Hashes the string's bytes in the platform default charset. Each of the 16 digest bytes
     * becomes two lowercase hex digits, giving 32 characters. A null input or a missing MD5
     * algorithm returns an empty string.
     */
    public static final String md5(final String s) {
        if (s != null) {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                byte[] bytes = s.getBytes();
                digest.update(bytes);
                byte[] bytes1 = digest.digest();
                StringBuilder builder = new StringBuilder(bytes1.length * 2);
                for (int i = 0; i < bytes1.length; i++) {
                    // %02x formats a negative byte as its unsigned value, so -1 gives "ff" and 5
                    // gives "05".
                    String temp = String.format("%02x", bytes1[i]);
                    builder.append(temp);
                }
                return builder.toString();
            } catch (NoSuchAlgorithmException e) {

            }
        }
        return new String("");
    }
}
