/*
 * Receives books uploaded over Wi-Fi as multipart data. The parser asks openOutputStream for a
 * stream per item, and each item is written to a uniquely named .tmp file in the book directory.
 * acceptItem compares each item's declared length with free storage and sets the code and message
 * sent back to the client. After parsing, a background thread either renames temp files to their
 * real extension or unpacks .zyepubzip archives, then broadcasts each received file, unless the
 * upload ended incomplete, in which case it deletes them.
 */
package com.torbedor.iReader.wifi.action;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.wifi.http.FileItemHeaders;
import com.torbedor.iReader.wifi.liteserver.ActionResponse;

import app.httpserver.HttpExchange;
import zalverel.upload2.UploadItem;
import zalverel.upload2.MultipartUploadListener;
import app.util2.CryptoUtil;
import app.util2.StorageUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 传书
 */

public class UploadFile extends AbsAction {

    public static final String TAG = "UploadFile";
    /**
     * Written by onProgress while parsing and read later by the processFiles thread; true only if
     * the last progress report had read the full content length.
     */
    public boolean completed;
    /**
     * Set by acceptItem and returned by handle; stays 0, equal to successCode, if acceptItem never
     * runs, while message then stays null.
     */
    public int resultCode;
    public static int insufficientSpaceCode = 100;
    public static String insufficientSpaceMessage = "接收设备内存不足，导致传书失败";
    /**
     * Marks files still being written; processFiles renames only files ending with it.
     */
    public static final String TEMP_SUFFIX = ".tmp";
    public String message;

    /**
     * Posts to the main looper so the analytics event and the ACTION_WIFI_RECEIVE_FILE broadcast
     * run on the UI thread, not on the worker thread that calls this.
     */
    private void broadcastFileReceived(final String device, final String clientFileName, final String filePath, final String fileName){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventMapData cliData = new EventMapData();
                cliData.page_type = "transfer_wifi";
                cliData.page_name = "wifi传书";
                cliData.cli_res_type = "send_success";
                ArrayMap<String,String> ext = new ArrayMap<String, String>();
                ext.put("source","1");
                cliData.ext = ext;
                Util.clickEvent(cliData);
                Intent intent = new Intent("ACTION_WIFI_RECEIVE_FILE");
                intent.putExtra("device", device);
                intent.putExtra("file", filePath);
                intent.putExtra("fileName", fileName);
                intent.putExtra("clientFileName", clientFileName);
                ActionManager.sendBroadcast(intent);
            }
        });
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * separator is appended before startsWith so that "/books/zyepub2" is not taken as inside
     * "/books/zyepub". Any IOException counts as outside.
     */
    private static boolean isInside(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            LOG.e(e);
            return false;
        }
    }

    /**
     * Checks that every entry name, resolved against baseDir, stays inside it before the archive
     * is unpacked. A null file, an unreadable archive or one bad entry all yield false, and the
     * archive is closed in every case.
     */
    private static boolean entriesStayInside(File zip, String baseDir) {
        if (zip == null) {
            return false;
        }
        File base = new File(baseDir);
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zip);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                if (!isInside(base, new File(base, entries.nextElement().getName()))) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            LOG.e(e);
            return false;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    LOG.e(e);
                }
            }
        }
    }

    /**
     * Runs after parseMultipart has returned, so every item has already been written; a null or
     * empty list starts no thread. Items are handled in order, each reading the shared completed
     * flag.
     */
    private void processFiles(final List<UploadItem> items, final String device) {
        if (items != null && !items.isEmpty()){
            new Thread(){
                @Override
                public void run() {
                    long f = SystemClock.uptimeMillis();
                    for (UploadItem item : items) {
                        File file = item.file;
                        // An interrupted upload leaves completed false, and then each item's file
                        // is deleted instead of kept.
                        if (completed) {
                            String clientFileName = "";
                            if (!item.isDirectory() && item.extension.equals(".zyepubzip")){
                                String bookDir = PATH.getBookDir() + File.separator + "zyepub";
                                // Strips any directory part the client sent, e.g.
                                // "dir/book.zyepubzip" becomes "book.zyepubzip" and fileName
                                // "book".
                                String itemName = item.getName().substring(item.getName().lastIndexOf(File.separator) + 1);
                                String fileName = itemName.substring(0, itemName.lastIndexOf("."));
                                File dest = new File(bookDir + File.separator + fileName);
                                File zyepubDir = new File(bookDir);
                                // Unpacks only when the target folder lies strictly inside the
                                // zyepub directory and no entry escapes it; otherwise the archive
                                // is deleted and nothing is broadcast for it.
                                if (!dest.equals(zyepubDir) && isInside(zyepubDir, dest)
                                        && !dest.getAbsoluteFile().equals(zyepubDir.getAbsoluteFile())
                                        && entriesStayInside(item.file, bookDir)) {
                                    // An earlier copy of the same book is removed so the folder
                                    // holds only the newly unpacked content.
                                    if(dest.exists()){
                                        FILE.deleteDirectory(dest);
                                    }
                                    CryptoUtil.unzip(item.file, zyepubDir);
                                    if (item.file != null){
                                        item.file.delete();
                                    }
                                    // The first .zyepub file directly inside the unpacked folder
                                    // becomes the file to announce, and its name becomes
                                    // clientFileName.
                                    File[] files = dest.listFiles(new FileFilter() {
                                        @Override
                                        public boolean accept(File pathname) {
                                            return pathname.getAbsolutePath().endsWith(".zyepub");
                                        }
                                    });
                                    if (files != null && files.length > 0) {
                                        file = files[0];
                                        clientFileName = file.getName();
                                    }
                                } else {
                                    if (item.file != null){
                                        item.file.delete();
                                    }
                                    file = null;
                                }
                            } else {
                                // Only files still carrying the .tmp suffix from openOutputStream
                                // are moved; the destination joins FILE.getNameNoPostfix of the
                                // temp path with the extension saved on the item.
                                if (file != null && file.getAbsolutePath().endsWith(TEMP_SUFFIX)) {
                                    String fileName = file.getAbsolutePath();
                                    String dest = PATH.getBookDir() + File.separator + FILE.getNameNoPostfix(item.file.getAbsolutePath()) + item.extension;
                                    FILE.rename(fileName, dest);
                                    file = new File(dest);
                                    clientFileName = item.getName();
                                }
                            }
                            if (file != null) {
                                // title goes into the broadcast's fileName extra, while
                                // clientFileName is the uploaded name or the unpacked .zyepub
                                // name.
                                String title = FILE.getNameNoPostfix(file.getAbsolutePath());
                                broadcastFileReceived(device, clientFileName, file.getAbsolutePath(), title);
                            }
                        } else if (file != null) {
                            FILE.delete(file.getAbsolutePath());
                        }
                        LOG.I(TAG, "processsFile " + (SystemClock.uptimeMillis() - f));
                    }
                }
            }.start();
        }
    }

    @Override
    public ActionResponse handle(String target, HttpExchange exchange) throws Exception {
        // The remote address from InetAddress.toString() identifies the sending device in the
        // broadcasts.
        processFiles(exchange.getResponse().parseMultipart(new MultipartUploadListener() {

            @Override
            public OutputStream openOutputStream(UploadItem item) throws Exception {
                OutputStream outputStream = null;
                if(!item.isDirectory()){
                    // Assumes the name has a dot; the extension keeps it, e.g. "book.txt" gives
                    // fileName "book" and extension ".txt".
                    String filePath = item.getName().substring(item.getName().lastIndexOf(File.separator) + 1);
                    String fileName = filePath.substring(0, filePath.lastIndexOf("."));
                    item.extension = filePath.substring(filePath.lastIndexOf("."));
                    File bookDir = new File(PATH.getBookDir());
                    if(!bookDir.exists()){
                        bookDir.mkdirs();
                    }
                    int i = 0;
                    String path;
                    // Probes book.txt, book(1).txt, book(2).txt and so on until neither the name
                    // nor its .tmp twin exists, so an upload does not reuse the name of a stored
                    // book or of a transfer still in progress. With book.txt present the first try
                    // fails and book(1).txt is chosen.
                    while (true) {
                        if (i == 0){
                            path = bookDir.getAbsolutePath() + File.separator + filePath;
                        } else {
                            path = bookDir.getAbsolutePath() + File.separator + fileName +"(" + i + ")" + item.extension;
                        }
                        if (!new File(path).exists() && !new File(path.substring(0, path.lastIndexOf(".")) + TEMP_SUFFIX).exists()) {
                            break;
                        } else {
                            i++;
                        }
                    }
                    // Data goes to the .tmp twin, e.g. book(1).tmp; processFiles gives it its real
                    // extension once the upload completes.
                    item.file = new File(path.substring(0, path.lastIndexOf(".")) + TEMP_SUFFIX);
                    outputStream = new FileOutputStream(item.file);
                }
                return outputStream;
            }

            @Override
            public void onProgress(long bytesRead, long contentLength, int itemIndex) {
                // Overwritten on every report, so only the last report decides whether
                // processFiles keeps the files.
                completed = bytesRead == contentLength;
            }

            @Override
            public boolean acceptItem(FileItemHeaders fileItemHeaders) {
                // Returns true only when the declared Content-length exceeds usable space on the
                // storage root, after setting code 100 and the low-space message. A missing or
                // non-numeric header makes parseLong throw, which is logged and returns false with
                // the result fields unchanged.
                if (fileItemHeaders != null) {
                    String contentLenStr = fileItemHeaders.getHeader("Content-length");
                    try {
                        if (Long.parseLong(contentLenStr) > new File(StorageUtil.getRootPath()).getUsableSpace()) {
                            resultCode = insufficientSpaceCode;
                            message = insufficientSpaceMessage;
                            return true;
                        }
                        resultCode = successCode;
                        message = successMessage;
                        return false;
                    } catch (Exception e) {
                        LOG.e(e);
                        return false;
                    }
                }
                return false;
            }
        }), exchange.getSocket().getInetAddress().toString());

        // Code and message are whatever acceptItem set last, so with several items the last item's
        // check decides the reply.
        ActionResponse actionResponse = new ActionResponse();
        actionResponse.code = resultCode;
        actionResponse.msg = message;
        return actionResponse;
    }

}
