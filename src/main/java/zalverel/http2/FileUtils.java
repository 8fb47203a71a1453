/*
 * Static helpers for reading a stream as UTF-8 text, checking, deleting, moving and writing files,
 * looking up MIME types, closing quietly, resolving a host with an IPv4 address placed first, and
 * null-safe StringResultCallback notification. Most helpers take path strings and report failure
 * as false, 0 or null rather than throwing.
 */
package zalverel.http2;

import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.FileNameMap;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;

public class FileUtils
{

    /**
     * Reads 2048 chars at a time until read returns -1 and concatenates them. The stream is left
     * open, so closing it stays with the caller.
     */
    public static String readStreamToString(InputStream stream) throws IOException
    {
        char[] buf = new char[2048];
        Reader r = new InputStreamReader(stream, "UTF-8");
        StringBuilder s = new StringBuilder();
        while (true)
        {
            int n = r.read(buf);
            if (n < 0)
            {
                break;
            }
            s.append(buf, 0, n);
        }
        return s.toString();
    }

    /**
     * Returns false for an empty path, a directory or a missing file; otherwise returns the result
     * of File.delete.
     */
    public static boolean deleteFile(String filepath)
    {
        if (TextUtils.isEmpty(filepath))
        {
            return false;
        }
        File file = new File(filepath);
        if (!file.isFile() || !file.exists())
        {
            return false;
        }
        return file.delete();
    }

    /**
     * True for any existing path that is not a directory, so special files count as existing too.
     */
    public static boolean isFileExists(String filepath)
    {

        if (TextUtils.isEmpty(filepath))
        {
            return false;
        }
        File file = new File(filepath);
        if (file.isDirectory() || !file.exists())
        {
            return false;
        }
        return true;
    }


    /**
     * True for null, empty or whitespace-only input, and for "null" in any case such as "NULL".
     * The case-insensitive compare runs on the untrimmed string, so " null " gives false.
     */
    public static boolean isNullString(String string)
    {
        if (!isBlank(string))
            return string.equalsIgnoreCase("null");
        return true;
    }

    /**
     * A null callback is ignored; dataFrom becomes the message argument and filePath the response
     * argument.
     */
    public static void notifySuccess(StringResultCallback callback, String dataFrom, String filePath)
    {
        if (callback != null)
        {
            callback.onSuccess(dataFrom, filePath);
        }
    }

    /**
     * 获取文件类型
     *
     * @param imagePath 完整的文件路径
     * @return 文件的mime类型，无法识别时默认为application/octet-stream
     */
    public static String getMimeType(String imagePath)
    {
        String contentType = null;
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        try
        {
            // The path is URL-encoded before lookup, so "dir/a b.png" becomes "dir%2Fa+b.png"; the
            // extension survives encoding, and that is what the lookup matches. UTF-8 is supported
            // on every JVM, so the catch does not run in practice.
            contentType = fileNameMap.getContentTypeFor(URLEncoder.encode(imagePath, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        if (contentType == null)
        {
            contentType = "application/octet-stream";
        }
        return contentType;
    }

    /**
     * IOException from close is printed and not rethrown, so this suits finally blocks.
     */
    public static final void closeQuietly(Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    public static boolean isBlank(String str)
    {
        return str == null || str.trim().length() == 0;
    }

    public static void notifyFailure(StringResultCallback callback, String message, String response)
    {
        if (callback != null)
        {
            callback.onFailure(message, response);
        }
    }

    /**
     * Returns true only when the write and flush both succeed; any exception, including a missing
     * parent directory or a null array, yields false. An existing file is deleted first, and
     * FileOutputStream then recreates it.
     */
    public static boolean writeBytesToFile(byte[] file, String filepath)
    {
        boolean ret = false;
        OutputStream os = null;
        try
        {
            File dest = new File(filepath);
            if (dest.exists())
            {
                dest.delete();
            }
            else
            {
                dest.createNewFile();
            }
            os = new BufferedOutputStream(new FileOutputStream(filepath));
            os.write(file);
            os.flush();
            ret = true;
        }
        catch (Exception ee)
        {
            ret = false;
        }
        finally
        {
            // A failure in close after a successful write is only printed, so ret stays true.
            try
            {
                if (os != null)
                {
                    os.close();
                }
            }
            catch (Exception ee)
            {
                ee.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * A path ending in "/" is taken as the directory itself, otherwise its parent is used:
     * "a/b/c.txt" creates "a/b", and "a/b/" also creates "a/b". The result of mkdirs is ignored.
     */
    public static File ensureParentDir(String filepath)
    {
        File file = new File(filepath);
        file = filepath.endsWith("/") ? file : file.getParentFile();

        if (!file.exists())
        {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Resolves every address and swaps the first IPv4 entry into index 0. For example, [v6a, v6b,
     * v4] becomes [v4, v6b, v6a]. An empty host or a failed lookup returns null instead of
     * throwing.
     */
    public static InetAddress[] getIpv4First(String host) throws UnknownHostException
    {
        InetAddress[] inetAddressArray = null;
        if (TextUtils.isEmpty(host))
        {
            return null;
        }
        try
        {
            inetAddressArray = InetAddress.getAllByName(host);
        }
        catch (Exception e)
        {
            inetAddressArray = null;
        }
        if (inetAddressArray != null)
        {
            for (int i = 0; i < inetAddressArray.length; i++)
            {
                InetAddress inetAddress = inetAddressArray[i];
                if (inetAddress != null && inetAddress instanceof Inet4Address)
                {
                    if (i > 0)
                    {
                        InetAddress swap = inetAddressArray[0];
                        inetAddressArray[0] = inetAddress;
                        inetAddressArray[i] = swap;
                    }
                    break;
                }
            }
        }
        return inetAddressArray;

    }

    public static boolean moveFile(String earlierFile, String laterFile)
    {
        if (TextUtils.isEmpty(earlierFile))
        {
            return false;
        }
        if (TextUtils.isEmpty(laterFile))
        {
            return false;
        }
        // Any regular file at the target is removed before the rename, and the target's
        // directories are created. The result is only what renameTo reports.
        deleteFile(laterFile);
        File earlier = new File(earlierFile);
        File later = new File(laterFile);
        File laterDir = later.getParentFile();
        if (laterDir != null && !laterDir.exists())
        {
            laterDir.mkdirs();
        }
        return earlier.renameTo(later);
    }

    /**
     * Returns 0 for an empty path, a missing path and a directory, so an empty file cannot be told
     * apart from those cases.
     */
    public static long getFileLength(String filepath)
    {
        if (TextUtils.isEmpty(filepath))
        {
            return 0;
        }
        File file = new File(filepath);
        if (!file.isFile())
        {
            return 0;
        }
        return file.length();
    }
}
