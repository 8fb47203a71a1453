/*
 * Fetches a list of downloadable entries of one numeric type over HTTP and turns each JSON record
 * into a FileDownloadInfor. Each entry is registered with FileDownloadManager and the list is
 * handed to a LoadCallback. Every load method funnels into loadListWithMode, which builds the URL,
 * starts an HttpChannel and routes the string response to parseResponse. The callback receives 5
 * with the list on success, or 0 with null on a network or parse failure. cancel stops the current
 * channel.
 */
package app.download2;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.util2.FontFileUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeListLoader {

    /**
     * Each load replaces this reference, so cancel reaches only the most recent request.
     */
    public HttpChannel channel;
    public LoadCallback callback;

    public ThemeListLoader(LoadCallback callback) {
        this.callback = callback;
    }

    public interface LoadCallback {
        void onLoadFinish(int errorCode, ArrayList<FileDownloadInfor> resultList);
    }

    /**
     * Clearing the reference afterwards makes a second cancel do nothing.
     */
    public void cancel() {
        if (channel != null) {
            channel.cancel();
        }
        channel = null;
    }

    public void loadList(String url, int type) {
        loadListWithMode(url, type, false);
    }


    public void loadListWithMode(String url, int type, final boolean silent) {
        // Type 0 returns without any callback, so a caller waiting on onLoadFinish gets no answer.
        if (type == 0) {
            return;
        }
        // The type is concatenated directly onto the base URL, so the base must end where the type
        // value belongs; e.g. a base ending in "type=" with type 2 and silent set becomes
        // "type=2&mode=slient" before URL.appendURLParam processes the whole string.
        if (silent) {
            url = URL.appendURLParam(url + type + "&mode=slient");
        } else {
            url = URL.appendURLParam(url + type);
        }
        channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventCallback() {

            @Override
            public void onHttpEvent(HttpRequest request, int e, Object r) {
                // Only the error and string-finish events are handled; other event codes are
                // ignored.
                switch (e) {
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        if (callback != null) {
                            callback.onLoadFinish(0, null);
                        }
                        break;
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        String json = (String) r;
                        parseResponse(json, silent);
                        break;
                }
            }
        });
        channel.requestUrl(url);
    }

    public void loadDownloadList(int type) {
        loadDownloadListWithMode(type, false);
    }

    public void loadDownloadListWithMode(int type, final boolean silent) {
        // Both download-list methods use the fixed download-list URL as the base.
        String url = URL.URL_FILE_DOWNLOAD_LIST;
        loadListWithMode(url, type, silent);
    }

    /**
     * Accepts only a bare name: it must be non-empty, not "." or "..", contain no forward or back
     * slash, and be unchanged by File.getName. For example "a.ttf" passes, while "x/a.ttf" and
     * ".." fail, so the name stays a single path component.
     */
    private static boolean isPlainFileName(String fileName) {
        if (TextUtils.isEmpty(fileName) || ".".equals(fileName) || "..".equals(fileName)) {
            return false;
        }
        return fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0
                && fileName.equals(new File(fileName).getName());
    }

    // Parse
    private void parseResponse(String json, boolean silent) {
        try {
            ArrayList<FileDownloadInfor> arrayList = new ArrayList<FileDownloadInfor>();
            JSONObject object = new JSONObject(json);
            // getJSONArray throws when "Result" is missing or is not an array, which lands in the
            // catch and reports failure.
            JSONArray array = object.getJSONArray("Result");
            int size = array == null ? 0 : array.length();
            for (int i = 0; i < size; i++) {
                JSONObject item = array.getJSONObject(i);
                int isHidden = item.optInt("Hidden", 0);// 是否隐藏
                // Type, ShowName, FileName and DownloadUrl are required: getInt and getString
                // throw when they are absent, so one bad record fails the whole list, while the
                // opt fields fall back to defaults.
                int type = item.getInt("Type"); // 类型
                int ver = item.optInt("ver", 0); // 主题包版本
                String showName = item.getString("ShowName");// 显示名称
                String m_sFileName = item.getString("FileName");// 文件名
                String mIconURL = item.optString("ImageUrl", "");// 图片名
                String mUrlCheSum = item.getString("DownloadUrl");// 下载Url
                String mIntro = item.optString("Introduce", "");// 介绍
                String crc = item.optString("Crc", "");
                String mMinVersionCheck = item.optString("LowLimitVersion", "");// 最低支持版本
                String mFileSize = item.optString("Size", "");// 文件大小
                String category = item.optString("Category", "");// 分类名称
                String previewImg = item.optString("PreviewImg");// 预览图
                int isForced = item.optInt("Forced");// 是否强制下载

                if (!TextUtils.isEmpty(showName)) {
                    // An entry whose display name is 系统默认 gets a fixed file name, overriding
                    // whatever FileName the server sent.
                    if ("系统默认".equals(showName)) {
                        m_sFileName = "FZYouH.ttf";
                    }
                }

                // Records whose file name is not a bare name are skipped quietly rather than
                // failing the list.
                if (!isPlainFileName(m_sFileName)) {
                    continue;
                }

                String filePath = FontFileUtils.getFontPath(m_sFileName);
                FileDownloadInfor info = new FileDownloadInfor(type, filePath, 0, mUrlCheSum, mIconURL, m_sFileName, mFileSize, mMinVersionCheck, crc, mIntro, ver, showName, true, null, category, previewImg);
                // 本地存在即显示已下载
                if (type == 1 || type == 7) {
                    if (FILE.isExist(filePath)) {
                        info.mDownload_INFO.downloadStatus = 4;
                    }
                } else if (type == 2) {// 判断是否下载
                    String skinPath = FileDownloadConfig.getSkinUnzipDstPath(showName) + File.separator + "zy.skin";
                    if (FILE.isExist(filePath) || FILE.isExist(skinPath)) {
                        info.mDownload_INFO.downloadStatus = 4;
                    }
                }
                // Only Forced equal to 1 enables automatic download; any other value, or a missing
                // field (optInt gives 0), leaves it off.
                info.mAutoDownload = isForced != 1 ? false : true;
                // Every parsed entry is registered, even when silent mode leaves it out of the
                // returned list.
                FileDownloadManager.getInstance().add(info);

                // In silent mode only auto-download entries are returned. For example, three
                // parsed entries with one forced yield a list of one, while a normal load returns
                // all three.
                if (!silent || info.mAutoDownload) {
                    arrayList.add(info);
                }
            }
            if (callback != null) {
                // 5 signals success, even when the list is empty.
                callback.onLoadFinish(5, arrayList);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onLoadFinish(0, null);
            }
        }
    }
}
