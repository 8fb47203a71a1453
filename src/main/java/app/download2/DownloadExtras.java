/*
 * Holds the extra attributes of a download as string pairs, which toJson writes into the record's
 * Ext column and fromJson restores. Flags are encoded as "1"/"0" or "true"/"false", and the
 * getters decode them. onPackageInstalled runs in the background, finds the first task from
 * getTasks(4) whose package name matches, deletes its downloaded file and sends an "install"
 * report through postCallback when a callback URL was stored.
 */
package app.download2;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import zalverel.task.TaskExecutor;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.account.BaseLoginTask;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DownloadExtras {
    public static final String KEY_CALLBACK_URL = "callback_url";
    /**
     * Holds the same string as KEY_CALLBACK_URL, so both address one entry.
     */
    public static final String KEY_CALLBACK_URL_COPY = "callback_url";

    /**
     * 应用包名
     */
    public static final String KEY_APK_PACKAGE_NAME = "ApkPackageName";
    public static final String KEY_IREADER = "ireader";
    /**
     * fromJson defaults it to "1"; isInstalled returns true only for "1".
     */
    public static final String KEY_IS_INSTALL = "IsInstall";
    public static final String KEY_IS_2_MANAGER = "Is2Manager";
    public static final String KEY_BOOK_ID = "bookId";
    /**
     * 版本
     */
    public static final String KEY_VERSION = "version";
    /**
     * 版本Code
     */
    public static final String KEY_VERSION_CODE = "versioncode";
    public final static String KEY_APP_ID = "appId";

    public ArrayMap<String, String> values = new ArrayMap<>();

    /**
     * Does nothing when the URL is reported empty. Otherwise it builds form parameters (flag,
     * IMEI, package name, display size, and appId when non-empty), passes them to signParams and
     * posts them. The listener ignores every event, so the response is discarded.
     */
    public static final void postCallback(String url, String appId, String pkgName, String type) {
        if (StringUtils.isNullString(url)) { // 没有回调地址
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("flag", type);
        params.put("imei", DeviceInfor.getOriginIMEI());
        params.put("pkgName", pkgName);
        params.put("displayW", String.valueOf(DeviceInfor.DisplayWidth()));
        params.put("displayH", String.valueOf(DeviceInfor.DisplayHeight()));
        if (!TextUtils.isEmpty(appId)) {
            params.put("appId", appId);
        }
        BaseLoginTask.signParams(params);
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int i, Object o) {

            }
        });
        url = URL.appendURLParam(url);
        httpChannel.post(url, params);
    }

    /**
     * A null input gives an empty object. Absent keys get defaults: IsInstall "1", versioncode
     * "0", ireader "false", and "" for the rest. appId is stored whenever its key exists, bookId
     * only when non-empty, and updateURL only when isDiffUpdate is non-empty. For example,
     * {"IsInstall":"0","bookId":""} gives IsInstall "0" and no bookId entry.
     */
    public static final DownloadExtras fromJson(JSONObject json) {
        DownloadExtras values = new DownloadExtras();
        if (json == null) {
            return values;
        }
        try {
            String isInstall = json.optString(KEY_IS_INSTALL, "1");
            String apkPackageName = json.optString(KEY_APK_PACKAGE_NAME, "");
            String is2Manager = json.optString(KEY_IS_2_MANAGER, "");
            String version = json.optString(KEY_VERSION);
            int versionCode = json.optInt(KEY_VERSION_CODE);
            boolean ireader = json.optBoolean(KEY_IREADER, false);
            String callback = json.optString(KEY_CALLBACK_URL, "");
            if (json.has(KEY_APP_ID)) {
                values.put(KEY_APP_ID, json.optString(KEY_APP_ID, ""));
            }
            if (json.has(KEY_BOOK_ID)) {
                String book_id = json.optString(KEY_BOOK_ID, "");
                if (!TextUtils.isEmpty(book_id)) {
                    values.put(KEY_BOOK_ID, book_id);
                }
            }
            String isDiffUpdate = json.optString("isDiffUpdate");
            if (!TextUtils.isEmpty(isDiffUpdate)) {
                values.put("isDiffUpdate", isDiffUpdate);
                String updateURL = json.optString("updateURL");
                values.put("updateURL", updateURL);
            }
            values.put(KEY_IS_INSTALL, isInstall);
            values.put(KEY_APK_PACKAGE_NAME, apkPackageName);
            values.put(KEY_IS_2_MANAGER, is2Manager);
            values.put(KEY_VERSION, version);
            values.put(KEY_VERSION_CODE, String.valueOf(versionCode));
            values.put(KEY_VERSION, version);
            values.put(KEY_IREADER, String.valueOf(ireader));
            values.put(KEY_CALLBACK_URL, callback);
        } catch (Exception e) {
            LOG.e(e);
        }
        return values;
    }

    public static final void onPackageInstalled(String packageName) {
        if (StringUtils.isNullString(packageName)) {
            return;
        }
        // Runs on the executor, so the caller's thread never waits on file deletion or the
        // network.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    FileDownloadManager downloads = FileDownloadManager.getInstance();
                    ArrayList<FileDownload> completed = downloads.getTasks(4);
                    int size = completed == null ? 0 : completed.size();
                    for (int i = 0; i < size; i++) {
                        FileDownload current = completed.get(i);
                        if (current.mFileProperty != null //
                                && current.mFileProperty.mFileInforExt != null) {
                            DownloadExtras infors = current.mFileProperty.mFileInforExt;
                            String pkgName = infors.getApkPackageName();
                            if (!StringUtils.isBlank(pkgName) && pkgName.equals(packageName)) {
                                FILE.delete(current.mFileProperty.mDownload_INFO.filePathName);
                                String callback = current.mFileProperty.mFileInforExt.get(KEY_CALLBACK_URL);
                                String appId = current.mFileProperty.mFileInforExt.get(KEY_APP_ID);
                                if (StringUtils.isNullString(callback)) {
                                    // Both returns end the loop, so only the first matching task
                                    // is handled.
                                    return;
                                }
                                postCallback(callback, appId, pkgName, "install");
                                return;
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Copies every entry as a string value; an empty map gives "{}", and an exception is logged
     * and yields null.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            if (values == null || values.isEmpty()) {
                return json;
            }
            for (Map.Entry<String, String> entry : values.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                json.put(key, value);
            }
            return json;
        } catch (Exception e) {
            LOG.e(e);
        }
        return null;
    }

    public boolean isIreader() {
        return values.containsKey(KEY_IREADER) && values.get(KEY_IREADER).equalsIgnoreCase("true");
    }

    public boolean isInstalled() {
        return values.containsKey(KEY_IS_INSTALL) && values.get(KEY_IS_INSTALL).equals("1");
    }

    /**
     * Parses the stored text, so "12" gives 12; a non-numeric value throws NumberFormatException.
     * fromJson and setAll always store digits.
     */
    public int getVersionCode() {
        if (values.containsKey(KEY_VERSION_CODE)) {
            return Integer.parseInt(values.get(KEY_VERSION_CODE));
        }
        return 0;
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public boolean is2Manager() {
        return values.containsKey(KEY_IS_2_MANAGER) && values.get(KEY_IS_2_MANAGER).equals("1");
    }

    /**
     * Encodes the booleans in the forms the getters expect: installed and is2Manager as "1"/"0",
     * ireader as "true"/"false".
     */
    public final void setAll(String callback, String apkPkgName, String version, int versionCode, boolean ireader, boolean installed, boolean is2Manager) {
        put(KEY_IS_INSTALL, installed ? "1" : "0");
        put(KEY_APK_PACKAGE_NAME, apkPkgName);
        put(KEY_IS_2_MANAGER, is2Manager ? "1" : "0");
        put(KEY_VERSION, version);
        put(KEY_VERSION_CODE, String.valueOf(versionCode));
        put(KEY_VERSION, version);
        put(KEY_IREADER, String.valueOf(ireader));
        put(KEY_CALLBACK_URL, callback);
    }

    /**
     * A blank or absent key gives "" rather than null.
     */
    public String get(String all) {
        if (StringUtils.isBlank(all)) {
            return "";
        }
        if (values.containsKey(all)) {
            return values.get(all);
        }
        return "";
    }

    public void remove(String key) {
        values.remove(key);
    }

    public String getApkPackageName() {
        if (values.containsKey(KEY_APK_PACKAGE_NAME)) {
            return values.get(KEY_APK_PACKAGE_NAME);
        }
        return "";
    }
}
