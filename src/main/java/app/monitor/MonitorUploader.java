/*
 * Gathers log files from one directory, keeps the highest-numbered ones that fit the configured
 * count and size limits, optionally zips and AES-encrypts them into cache files, and POSTs the
 * result through LogUploader. A caller constructs it, calls loadFromBundle to set the options,
 * optionally sets a listener, then calls upload. upload runs listLogFiles, zipFiles, encryptFile
 * and doUpload in that order, reporting each failure to NetworkErrorUploader. Its finally block
 * deletes the scratch files and tells the listener the outcome.
 */
package app.monitor;

import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.file2.FileUtil2;
import app.upload.LogTopics;
import app.upload.LogUploader;
import app.util2.AesCipher;
import app.util2.RsaUtils;
import zalverel.network3.NetworkErrorUploader;
import zalverel.report.ReportSender;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class MonitorUploader {

    /**
     * Bundle keys read by loadFromBundle.
     */
    public static final String KEY_COMPRESS = "compress";
    public static final String KEY_META_DATA = "metaData";
    public static final String KEY_MAX_FILES = "maxFiles";
    public static final String KEY_MAX_SIZE = "maxSize";
    public static final String KEY_ENCRYPT = "encrypt";

    /**
     * Zip entry names written by zipFiles: LogData holds every selected log file concatenated, and
     * MetaData holds the metaData string.
     */
    public static final String META_DATA_ENTRY = "MetaData";

    public static final String LOG_DATA_ENTRY = "LogData";

    /**
     * Passed to RsaUtils.encryptWithPublicKey to wrap the per-upload AES key inside doUpload.
     */
    public static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCoGH8Tu/s3vsV6EIcMwHjRP3ZcOoeWW+B+Sd+dM6ekcKTDfTZD2bCH+QtorYUHL7nDYgWluapPPeol7RClS/GYOaIc5iSusOZgu2CxILE5UijsUw5jjxeXDI5UbACbUNFIMrBn76Q15ycyK5IByhuo/eYXWZc1IXGQCQttzEblZwIDAQAB";

    /**
     * Scratch file names placed under the internal and external cache dirs; upload deletes them
     * when it finishes.
     */
    public static final String TMP_ZIP_NAME = "mtmp.zip";
    public static final String ENCRYPTED_ZIP_NAME = "menc.zip";

    public static final String TAG = "MonitorUploader";

    public static final int DEFAULT_MAX_FILES = 2;
    public static final String UTF_8 = "utf-8";

    public boolean compress;
    public boolean encrypt;
    public String metaData;
    /**
     * maxFiles caps how many highest-numbered files are considered, and maxSize caps their summed
     * length in bytes, where 0 means no limit. Both stay 0 until loadFromBundle runs, and with
     * maxFiles 0 upload selects nothing and returns.
     */
    public int maxFiles;
    public int maxSize;

    public String logPath;
    public String uploadUrl;
    public UploadListener listener;
    public String logType;
    public String fileSuffix;


    /**
     * For the networkingException topic the given url is used as is; every other log type ignores
     * url and builds a pflog URL instead.
     */
    public MonitorUploader(String logPath, String fileSuffix, String url, String logType) {
        this.logPath = logPath;
        this.logType = logType;
        this.fileSuffix = fileSuffix;
        if (LogTopics.networkingException.equalsIgnoreCase(logType)) {
            this.uploadUrl = url;
        } else {
            // The user id and ts are fixed at construction, so every upload from this instance
            // sends the same timestamp.
            this.uploadUrl = ReportSender.getBaseUrl() + "log_agent/pflog" + "?user_id=" + Account.getInstance().getUserName()
                    + "&ts=" + System.currentTimeMillis();
        }
        // Rejects an empty path, type or URL up front, so upload and doUpload can rely on all
        // three.
        if (TextUtils.isEmpty(this.logPath) || TextUtils.isEmpty(this.logType) || TextUtils.isEmpty(this.uploadUrl)) {
            throw new IllegalArgumentException("MonitorUpload "
                    + "<init>");
        }
    }


    /**
     * Reads the file at f into memory and POSTs it under logType, returning true only when
     * isSuccess accepts the response. Every failure path is reported with flag 0 and returns
     * false.
     */
    private boolean doUpload(String f, String key) {
        String urlStr = uploadUrl;
        int flag = 0;
        String logType = this.logType;
        BufferedInputStream in = null;
        byte[] buf = new byte[4096];
        ByteArrayOutputStream output = null;
        try {
            File file = new File(f);
            if (!file.exists()) {
                NetworkErrorUploader.getInstance().reportNetworkError(uploadUrl, new NullPointerException("zip file no exists"), flag);
                return false;
            }

            // The whole payload is buffered in memory before sending, so its size is bounded only
            // by the file selection in upload.
            output = new ByteArrayOutputStream();
            in = new BufferedInputStream(new FileInputStream(file));
            int len = 0;
            while ((len = in.read(buf, 0, buf.length)) > 0) {
                output.write(buf, 0, len);
            }

            if (output.size() <= 0) {
                LOG.E(TAG, "Upload empty data!");
                NetworkErrorUploader.getInstance().reportNetworkError(uploadUrl, new IllegalArgumentException("Upload empty data!"), flag);
                return false;
            } else {
                boolean isEmptyString = FileUtil2.isEmpty(urlStr);
                if (isEmptyString) {
                    LOG.E(TAG, "Upload url error!");
                    NetworkErrorUploader.getInstance().reportNetworkError(uploadUrl, new IllegalArgumentException("Upload url error!"), flag);
                    return false;
                }
                LogUploader logUploader = new LogUploader();
                // A non-empty key means the file is AES-encrypted. The body is rebuilt as a
                // length-prefixed JSON header carrying the RSA-wrapped key, followed by the
                // length-prefixed data. For example, a 40-byte header and 1000-byte data give
                // intToBytes(40), the header, intToBytes(1000), then the data.
                if (!TextUtils.isEmpty(key)) {
                    urlStr = urlStr + "&encrypt_method=1";
                    LOG.log2File(urlStr);
                    key = RsaUtils.encryptWithPublicKey(key, PUBLIC_KEY);
                    LOG.d("aes2 doUpload encryptKey: " + key);
                    JSONObject object = new JSONObject();
                    object.put("AesKey", key);
                    object.put("encrypt_method", "1");
                    byte[] keyBytes = object.toString().getBytes();
                    byte[] keyLengthBytes = LogUploader.intToBytes(keyBytes.length);
                    byte[] data = output.toByteArray();
                    byte[] dataLengthBytes = LogUploader.intToBytes(data.length);
                    output.reset();
                    output.write(keyLengthBytes);
                    output.write(keyBytes);
                    output.write(dataLengthBytes);
                    output.write(data);
                }
                // Without a key the raw file bytes are sent unchanged.
                String response = logUploader.postForBody(logType, urlStr, output.toByteArray());
                LOG.E(TAG, "RESPONSE:" + response);

                //是否成功
                return isSuccess(response);
            }

        } catch (Exception e) {
            NetworkErrorUploader.getInstance().reportNetworkError(uploadUrl, e, flag);
            LOG.e(e);
        } finally {
            Util.close(in);
            Util.close(output);
        }
        return false;
    }

    /**
     * Succeeds only when the body parses as JSON with an integer code of 0. An empty body, a parse
     * error or a missing code all give false.
     */
    private boolean isSuccess(String response) {
        if (TextUtils.isEmpty(response))
            return false;
        try {
            JSONObject json = new JSONObject(response);
            int code = json.getInt("code");
            if (code == 0)
                return true;

        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Writes every file, in list order, into one LogData entry, so the server receives the
     * concatenated contents. Any exception returns false, and the streams are closed in finally.
     */
    private boolean zipFiles(List<File> files, String zipPathName) {
        ZipOutputStream zos = null;
        BufferedInputStream origin = null;
        try {
            byte data[] = new byte[4096];
            zos = new ZipOutputStream(new FileOutputStream(zipPathName));
            ZipEntry logEntry = new ZipEntry(LOG_DATA_ENTRY);
            zos.putNextEntry(logEntry);
            for (File file : files) {
                LOG.E("LOG", "Write File:" + file.getAbsolutePath());
                origin = new BufferedInputStream(
                        new FileInputStream(file), 4096);
                int byteCount = 0;
                while ((byteCount = origin.read(data)) != -1) {
                    zos.write(data, 0, byteCount);
                }
                // Each file's stream is closed before the next is opened, because origin is
                // reassigned on every pass.
                origin.close();
                zos.flush();
            }
            // Metadata becomes a second entry only when it is non-empty, encoded as UTF-8.
            if (!TextUtils.isEmpty(metaData)) {
                ZipEntry metaEntry = new ZipEntry(META_DATA_ENTRY);
                zos.putNextEntry(metaEntry);
                zos.write(metaData.getBytes(UTF_8));
                zos.flush();
            }
            zos.closeEntry();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            FILE.close(zos);
            FILE.close(origin);
        }
    }

    private boolean encryptFile(String src, String dest, String password) throws Exception {
        return AesCipher.encrypt(password, src, dest);
    }

    /**
     * Selects files, builds the payload in zipTarget, optionally encrypts it into encryptTarget,
     * and uploads it. Early returns still reach finally, so the scratch files are removed and
     * onUploadFinished fires with success false.
     */
    public void upload() {
        boolean targetLimitSize = false;
        // A maxSize of 0 disables the size check below.
        if(maxSize != 0){
            targetLimitSize = true;
        }
        LOG.E("LOG", "MonitorLogPath:" + logPath);
        LOG.E("LOG", "MonitorLogUploadUrl:" + uploadUrl);
        LOG.E("LOG", "MonitorLogMaxSize:" + maxSize);
        LOG.E("LOG", "MonitorLogCompress:" + compress);
        LOG.E("LOG", "MonitorLogEncrypt:" + encrypt);

        String destTarget = null;
        String zipTarget = PATH.getCacheDirInternal() + TMP_ZIP_NAME;
        String encryptTarget = PATH.getCacheDir() + ENCRYPTED_ZIP_NAME;
        boolean success = false;
        try {
            if (listener != null)
                listener.onUploadStart(this);

            List<File> fileList = listLogFiles();
            // An existing but empty directory, or one with no matching files, is reported and ends
            // the upload.
            if (fileList != null && fileList.isEmpty()) {
                LOG.E("LOG", "No file to upload");
                NetworkErrorUploader.getInstance().reportNetworkError(uploadUrl, new NullPointerException("No file to upload"), 0);
                return;
            }
            // Sorts ascending by file name parsed as an integer, e.g. "3", "10", "2" becomes 2, 3,
            // 10. A name that fails to parse leaves its number, and any not yet parsed, at 0.
            Collections.sort(fileList, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    int lfn = 0;
                    int rfn = 0;
                    try {
                        lfn = Integer.parseInt(lhs.getName());
                        rfn = Integer.parseInt(rhs.getName());
                    } catch (Exception e) {

                    }
                    return lhs.equals(rhs) ? 0 : lfn - rfn;
                }
            });
            int sizeableFileCount = 0;
            int total = fileList.size();
            // Keeps the last maxFiles entries, i.e. the highest-numbered ones. For example, with
            // files 1, 2, 3 and maxFiles 2, this keeps [2, 3]; when total is at most maxFiles, all
            // files are kept.
            List<File> sizeableFiles = fileList.subList(total - (total > maxFiles ? maxFiles
                    : total), total);
            if (sizeableFiles.isEmpty()) {
                NetworkErrorUploader.getInstance().reportNetworkError(uploadUrl, new NullPointerException("sizeableFiles.isEmpty()"), 0);
                return;
            }
            total = sizeableFiles.size();
            int sumSize = 0;

            // count the newest files that fit into maxSize
            for (int i = sizeableFiles.size() - 1; i >= 0; i--) {
                File f = sizeableFiles.get(i);
                sumSize += f.length();
                // Counting stops at the first file that would exceed the limit. For example, with
                // sizes 3 → 600 and 2 → 500 and maxSize 1000, file 3 fits (600) and file 2 does
                // not (1100), so the count is 1.
                if (targetLimitSize && sumSize > maxSize) {
                    break;
                }
                sizeableFileCount++;
            }

            if (sizeableFileCount == 0) {
                LOG.E("LOG", "file is too large for upload");
                NetworkErrorUploader.getInstance().reportNetworkError(uploadUrl, new IllegalArgumentException("file is too large for upload"), 0);
                return;
            }
            // Trims to the counted files at the newest end of the list.
            sizeableFiles = sizeableFiles.subList(total - sizeableFileCount, total);

            // When compress is set, every selected file goes into one zip. Otherwise only the
            // first selected file, which is the lowest-numbered one, is copied to zipTarget.
            if (compress) {
                if (!zipFiles(sizeableFiles, zipTarget)) {
                    LOG.E("LOG", "file compress fail for upload");
                    NetworkErrorUploader.getInstance().reportNetworkError(uploadUrl, new IllegalArgumentException("file compress fail for upload"), 0);
                    return;
                }
            } else {
                if (sizeableFiles.size() > 0)
                    FILE.copyFileUsingFileChannels(sizeableFiles.get(0).getAbsolutePath(), zipTarget);
            }

            if (encrypt) {
                // A new AES key is generated for every upload and travels RSA-wrapped in the
                // request header built by doUpload.
                String key = AesCipher.generateKey();
                if (!encryptFile(zipTarget, encryptTarget, key)) {
                    LOG.E("LOG", "file encrypt fail for upload");
                    NetworkErrorUploader.getInstance().reportNetworkError(uploadUrl, new IllegalArgumentException("file encrypt fail for upload"), 0);
                    return;
                }
                destTarget = encryptTarget;
                success = doUpload(destTarget, key);
            } else {
                destTarget = zipTarget;
                success = doUpload(destTarget, null);
            }
        } catch (Exception e) {
            NetworkErrorUploader.getInstance().reportNetworkError(uploadUrl, e, 0);
            LOG.e(e);
        } finally {
            //remove all tmp files
            FILE.delete(zipTarget);
            // destTarget is encryptTarget when encrypt is set, zipTarget otherwise, and null if
            // the run returned before choosing one.
            FILE.delete(destTarget);
            if (listener != null)
                listener.onUploadFinished(this, success);
        }
    }


    /**
     * Callbacks fired by upload on the calling thread; onUploadFinished receives the same success
     * value that doUpload returned.
     */
    public interface UploadListener {

        void onUploadStart(MonitorUploader uploader);

        void onUploadFinished(MonitorUploader uploader, boolean sucess);
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null when logPath does not exist. Otherwise it returns the readable, non-empty files
     * whose names end with fileSuffix, in the order listFiles visits them.
     */
    public List<File> listLogFiles() {
        File logDir = new File(logPath);
        if (!logDir.exists()) {
            return null;
        }
        final List<File> files = new ArrayList<>();
        // The filter collects matches into files as a side effect, and the array that listFiles
        // returns is ignored.
        logDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname == null)
                    return false;
                if (pathname.length() <= 0)
                    return false;
                if (pathname.getName().endsWith(fileSuffix) && pathname.canRead()) {
                    files.add(pathname);
                    return true;
                }
                return false;
            }
        });

        return files;
    }


    /**
     * Must run before upload to set the limits; a missing maxFiles defaults to DEFAULT_MAX_FILES
     * and a missing maxSize to 0, meaning no size limit.
     */
    public void loadFromBundle(Bundle bundle) {
        compress = bundle.getBoolean(KEY_COMPRESS);
        encrypt = bundle.getBoolean(KEY_ENCRYPT);
        metaData = bundle.getString(KEY_META_DATA);
        maxFiles = bundle.getInt(KEY_MAX_FILES, DEFAULT_MAX_FILES);
        maxSize = bundle.getInt(KEY_MAX_SIZE, 0);
    }


    public String getUploadUrl() {
        return uploadUrl;
    }
}
