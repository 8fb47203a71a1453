package app.util2;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Packing of app data: AES for payloads and files the app keeps, gzip for shelf data, and zip
 * archives (unpacking, packing a directory, reading one file of an unpacked archive).
 */
public class CryptoUtil {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /** Key and IV: the MD5 of the app's package name, so that data stays readable by this app. */
    private static byte[] keyBytes() throws Exception {
        String name = APP.getAppContext().getPackageName();
        return MessageDigest.getInstance("MD5").digest(name.getBytes("UTF-8"));
    }

    private static byte[] crypt(int mode, byte[] data) throws Exception {
        byte[] key = keyBytes();
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        return cipher.doFinal(data);
    }

    /** The data encrypted, null when it fails. */
    public static byte[] encrypt(byte[] data) {
        try {
            return crypt(Cipher.ENCRYPT_MODE, data);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /** The data decrypted, null when it fails. */
    public static byte[] decrypt(byte[] data) {
        try {
            return crypt(Cipher.DECRYPT_MODE, data);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    // ---- gzip ----

    public static byte[] compress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(out);
            gzip.write(data);
            gzip.finish();
        } catch (IOException e) {
            LOG.e(e);
            return null;
        } finally {
            FILE.close(gzip);
        }
        return out.toByteArray();
    }

    public static byte[] decompress(byte[] data) {
        GZIPInputStream gzip = null;
        try {
            gzip = new GZIPInputStream(new ByteArrayInputStream(data));
            return readAll(gzip);
        } catch (IOException e) {
            LOG.e(e);
            return null;
        } finally {
            FILE.close(gzip);
        }
    }

    // ---- zip ----

    /** Unpacks zipFile into dir; entries that would land outside dir are skipped. */
    public static boolean unzip(File zipFile, File dir) {
        return unzip(zipFile, dir, null);
    }

    /** Unpacks only the entries of zipPath whose names start with entryPrefix into dirPath. */
    public static boolean unzip(String zipPath, String dirPath, String entryPrefix) {
        return unzip(new File(zipPath), new File(dirPath), entryPrefix);
    }

    private static boolean unzip(File zipFile, File dir, String entryPrefix) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(zipFile);
            String root = dir.getCanonicalPath() + File.separator;
            java.util.Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entryPrefix != null && !entry.getName().startsWith(entryPrefix)) {
                    continue;
                }
                File out = new File(dir, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                InputStream in = zip.getInputStream(entry);
                OutputStream os = new FileOutputStream(out);
                try {
                    copy(in, os);
                } finally {
                    FILE.close(in);
                    FILE.close(os);
                }
            }
            return true;
        } catch (IOException e) {
            LOG.e(e);
            return false;
        } finally {
            FILE.close(zip);
        }
    }

    public static boolean unzip(String zipPath, String dirPath) {
        return unzip(new File(zipPath), new File(dirPath));
    }

    /** Unpacks zipPath into dirPath; with clean, whatever was in dirPath goes first. */
    public boolean unzip(String zipPath, String dirPath, boolean clean) {
        File dir = new File(dirPath);
        if (clean && dir.exists()) {
            FILE.deleteFilesInDirectory(dir);
        }
        dir.mkdirs();
        return unzip(new File(zipPath), dir);
    }

    /** The text of one file of an unpacked archive, null when it can't be read. */
    public String readEntry(String folder, String name) {
        File file = new File(folder, name);
        if (!file.isFile()) {
            return null;
        }
        return FILE.read(file);
    }

    /** Packs the files under srcDir into the zip file dest, paths relative to srcDir. */
    public static void zipDirectory(String srcDir, String dest) throws IOException {
        File src = new File(srcDir);
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(dest));
        try {
            addToZip(zos, src, "");
        } finally {
            zos.close();
        }
    }

    private static void addToZip(ZipOutputStream zos, File file, String prefix) throws IOException {
        File[] children = file.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = prefix + child.getName();
            if (child.isDirectory()) {
                zos.putNextEntry(new ZipEntry(name + "/"));
                zos.closeEntry();
                addToZip(zos, child, name + "/");
            } else {
                zos.putNextEntry(new ZipEntry(name));
                InputStream in = new FileInputStream(child);
                try {
                    copy(in, zos);
                } finally {
                    in.close();
                }
                zos.closeEntry();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }
}
