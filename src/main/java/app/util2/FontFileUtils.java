/*
 * Answers whether a font download has a file on disk, and builds font paths. Both checks guard
 * against null download records, then end in FILE.isExist on filePathName. isDownloaded also needs
 * a non-empty mShowName and path. isCurrentFontDownloaded first fetches the record for a font type
 * from the FileDownloadManager singleton.
 */
package app.util2;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.tools.FILE;

public class FontFileUtils {

    public static boolean isDownloaded(FileDownloadInfor info) {
        if (info == null || info.mDownload_INFO == null || TextUtils.isEmpty(info.mShowName) || TextUtils.isEmpty(info.mDownload_INFO.filePathName)) {
            return false;
        }
        return FILE.isExist(info.mDownload_INFO.filePathName);
    }

    public static String getFontPath(String name) {
        return PATH.getFontDir() + name;
    }

    public static boolean isCurrentFontDownloaded(int fontType) {
        FileDownloadManager manager = FileDownloadManager.getInstance();
        FileDownloadInfor info = manager.getCurrentFontInfo(fontType);
        if (info == null || info.mDownload_INFO == null) {
            return false;
        }
        return FILE.isExist(info.mDownload_INFO.filePathName);
    }
}
