/*
 * Holds the static storage locations for file downloads: the market and cache roots, the download
 * database file and a one-decimal percent format. Its path builders return "" for null or empty
 * input. getDownloadFullPath places files in the market directory under a legalised name. It gives
 * APK names an "apki" ending and sends the PDF plugin name to the plugin's zip path.
 */
package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicInteger;

public class FileDownloadConfig
{
    /**
     * A process-wide counter that FileDownload uses to number its instances in creation order.
     */
    public final static AtomicInteger SequenceGenerator = new AtomicInteger();
    @Deprecated
    // 不用在这里拼地址，用getDownloadFullPath(String pkgName)
    public static final String DOWNLOAD_ROOT_PATH = PATH.getMarketDir();
    public static final String DOWNLOAD_ROOT_ICON_PATH = PATH.getCacheDir();
    public static final String DOWNLOAD_DB_PATH = PATH.getMarketDir() + "DB_FileDownload_1119.db";
    /**
     * Gives one decimal place; for example, 42.06 formats as "42.1".
     */
    public static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("0.0");

    public static final String getDownloadFullIconPath(String url)
    {
        if (url == null || url.equals(""))
            return "";
        // The icon file is named by the MD5 of the URL, so the same URL always maps to the same
        // cache file.
        return DOWNLOAD_ROOT_ICON_PATH + MD5.getMD5(url);
    }

    public static final String getDownloadFullIconByUrlPath(String url)
    {
        if (url == null || url.equals(""))
            return "";

        // String.hashCode can be negative, so the name may start with "-"; this method and the
        // next build the same path.
        return DOWNLOAD_ROOT_ICON_PATH + url.hashCode();
    }

    public static final String getDownloadFullIconPathHashCode(String url)
    {
        if (url == null || url.equals(""))
            return "";
        return DOWNLOAD_ROOT_ICON_PATH + url.hashCode();
    }

    public static final String getFontUnzipDstPath(String fontName)
    {
        if (fontName == null || fontName.equals(""))
            return "";
        return PATH.getFontDir() + fontName + ".ttf";
    }

    public static final String getSkinUnzipDstPath(String skinName)
    {
        if (skinName == null || skinName.equals(""))
            return "";
        return PATH.getSkinDir() + skinName;
    }

    public static final String getDownloadFullPath(String fileName)
    {
        if (fileName == null || fileName.equals(""))
            return "";

        try
        {
            // The plugin name matches regardless of case, and the plugin directory is created
            // before its zip path is returned. An exception is logged and falls through to the
            // normal market path.
            if(fileName.equalsIgnoreCase("pluginwebdiff_pdf")) {
                FILE.createDir(PluginUtil.getPlugDir("pluginwebdiff_pdf"));
                return PluginUtil.getZipPath("pluginwebdiff_pdf");
            }
        }
        catch (Exception e)
        {
            LOG.e(e);

        }

        String res;
        boolean isApk = FILE.isApk(fileName);
        res = PATH.getMarketDir() + Util.getLegalFileName(fileName);
        if (!isApk)
            return res;
        // An APK path always ends in "apki": a legal name "x.apk" becomes ".../x.apki", and a path
        // that already ends in "apki" is kept as is.
        boolean hasNPathSuffix = res.endsWith("apki");
        if (hasNPathSuffix)
        {
            return res;
        } else
        {
            return res + "i";
        }
    }

    public static final String getDownloadFullPathFix(String fileName)
    {
        // No empty check or name legalisation is done here; the name is appended exactly as given.
        return PATH.getMarketDir() + fileName;
    }
}
