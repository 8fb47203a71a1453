/*
 * Downloads a zip of chapter files, unpacks each entry to the local chapter path for its book and
 * chapter, and then tells VelvaLorZipManager to drop the task and start the next one. onFinish
 * does both directly after unzipping. onError removes the task at once and posts the next start to
 * the application handler. unzip returns false if opening or reading fails, if an entry name does
 * not parse, or if the archive has no entries.
 */
package com.torbedor.iReader.core.ebk3;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.velvalor.VelvaLorZipManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class VelvaLorZipDownload extends Download {
    /**
     * Copy buffer size for each read, 8 KB.
     */
    public static final int BUF_SIZE = 8192;

    @Override
    public void init(String strURL, String filePathName, int size, boolean enableCache) {
        super.init(strURL, filePathName, size, enableCache);
        // A leftover file at the target path is deleted before the download.
        FILE.delete(filePathName);
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // Whatever unzip returns, the task is removed and the manager moves on.
        unzip(mDownloadInfo.filePathName, PATH.getChapDir());
        VelvaLorZipManager.getInstance().removeTask(mDownloadInfo.filePathName);
        VelvaLorZipManager.getInstance().startNext();
    }

    @Override
    public void onError() {
        super.onError();
        VelvaLorZipManager.getInstance().removeTask(mDownloadInfo.filePathName);
        IreaderApplication.getInstance().getHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        VelvaLorZipManager.getInstance().startNext();
                    }
                });
    }

    /**
     * 解压缩
     *
     * @param zipFile 相关路径
     * @return 解压缩结果
     */
    public boolean unzip(String zipFile, String destDir) {
        FileOutputStream os = null;
        FileInputStream fis;
        InputStream is;
        ZipInputStream ais;
        ZipEntry zipEntry;
        File tmpFile = null;
        boolean bIsUnzipSuccess = true;
        boolean bHasFile = false;
        // 每次解压缩的内存
        byte[] buf = new byte[BUF_SIZE];
        try {
            fis = new FileInputStream(new File(zipFile));
            is = fis;
            ais = new ZipInputStream(is);
            while ((zipEntry = ais.getNextEntry()) != null) {
                String entryName = zipEntry.getName();
                int outputSize = 0;

                if (!destDir.endsWith("/")) {
                    destDir += File.separator;
                }
                // Entry names are read as bookID_number.cap; for 123_5.cap, bookID is 123 and
                // chapID is 4, the number before .cap minus one. A name with no underscore or no
                // .cap throws, and the whole unzip returns false.
                String[] _temp = entryName.split("_");

                // 换成章节本地化路径
                int bookID = Integer.parseInt(_temp[0]);
                String nameTemp = _temp[1];
                int chapID = Integer.parseInt(_temp[1].substring(0, nameTemp.indexOf(".cap"))) - 1;
                String chapFilePathName = PATH.getChapPathName(bookID, chapID);
                try {
                    tmpFile = new File(chapFilePathName);
                    // Directory entries only create a directory at the chapter path and count as
                    // content.
                    if (zipEntry.isDirectory()) {// 对于目录的处理
                        if (!tmpFile.exists()) {
                            if (!tmpFile.mkdirs()) {
                                LOG.E("LOG", "unzipFile mkDirs Fail");
                            }
                        }
                        bHasFile = true;
                        continue;
                    }
                    // Missing parent directories and the file are created; an existing file is
                    // overwritten by the stream.
                    if (!tmpFile.exists()) {
                        tmpFile.getParentFile().mkdirs();
                        tmpFile.createNewFile();
                    }

                    os = new FileOutputStream(tmpFile);
                    // Copies the current entry until ZipInputStream returns -1 at its end.
                    while ((outputSize = ais.read(buf, 0, BUF_SIZE)) != -1) {
                        os.write(buf, 0, outputSize);
                    }

                    os.close();

                } catch (IOException e) {
                    LOG.E("log", e.getMessage());
                    if (tmpFile != null && tmpFile.exists())
                        tmpFile.delete();
                    bIsUnzipSuccess = false;
                    break;
                }
                bHasFile = true;
            }
            ais.close();
            fis.close();
        } catch (Exception e) {
            // Errors opening the zip or parsing an entry name land here and mark the unzip as
            // failed.
            LOG.E("log", e.getMessage());
            bIsUnzipSuccess = false;
        }

        // 如果压缩包为空文件，那么也认为是失败的
        if (!bIsUnzipSuccess || !bHasFile) {
            return false;
        }

        return true;
    }
}
