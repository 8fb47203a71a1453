/*
 * Keeps local copies of CSS and JavaScript files for a WebView and serves them in place of network
 * loads. checkForUpdate fetches a JSON config, sending the saved ETag and Last-Modified values as
 * conditional headers. parseConfig turns the config into domains, resources, zipResource and
 * keptFiles. cleanupCache then deletes unlisted local files and downloads the missing ones, or the
 * zip bundle once their total size reaches its size. Each download tries the domains in turn.
 * interceptRequest is static and reads only from the cache directory, so serving works without any
 * instance.
 */
package zalverel.history;

import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;

import app.util2.CryptoUtil;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebViewCache {

    /**
     * The stored value has the form etag;lastModified. saveHeadersToPrefs writes it and
     * checkForUpdate splits it back apart.
     */
    public static final String PREFS_KEY = "webview_cache_http";
    public static final String ETAG = "etag";
    public static final String LAST_MODIFIED = "last-modified";

    public static final String IF_NONE_MATCH = "If-None-Match";
    public static final String IF_MODIFIED_SINCE = "If-Modified-Since";

    public static final String SEPARATOR = ";";
    public static final int MAX_RESOURCES = 15;
    public static final String TMP_SUFFIX = ".tmp";

    public static final int MAX_RETRY = 3;

    /**
     * Base URLs tried in order. downloadResource uses its retry count as the index into this list,
     * so each resource gets at most one attempt per domain, and at most MAX_RETRY attempts.
     */
    public List<String> domains;
    public List<CacheResource> resources;
    public CacheResource zipResource;
    /**
     * Maps each configured file name to whether it still needs downloading. parseConfig sets each
     * entry to true, and cleanupCache sets it to false for files it finds on disk.
     */
    public HashMap<String, Boolean> keptFiles;


    public WebViewCache() {
        createCacheDir();
        ensureCollections();
    }

    /**
     * Returning null lets the WebView load the URL normally, which also happens when the cached
     * file is absent or cannot be opened. For example, a URL whose path is /lib/app.js is served
     * from lib_app.js in the cache directory.
     */
    public static WebResourceResponse interceptRequest(String url) {
        if (url.endsWith(".css") || url.endsWith(".js")) {
            String fileName = urlToFileName(url);
            String cachePath = getCachePath(fileName);
            if (FILE.isExist(cachePath)) {
                try {
                    String mime = url.endsWith(".css") ? "text/css" : "text/javascript";
                    return new WebResourceResponse(mime, "utf-8", new FileInputStream(cachePath));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static String loadSavedHeaders() {
        return SPHelperTemp.getInstance().getString(PREFS_KEY, "");
    }

    public static String getCachePath(String fileName) {
        return PATH.getWebViewCacheDir() + fileName;
    }

    public static String urlToFileName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        try {
            URL obj = new URL(url);
            String path = obj.getPath();
            // 去掉第一个 '/' 并将后续 '/' 替换为 '_'
            return path.substring(1).replace("/", "_");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Compares canonical paths, so names with .. or links that resolve outside the cache directory
     * are rejected. The trailing separator stops a sibling directory whose name merely starts with
     * the cache directory's name from matching. Any IOException counts as outside.
     */
    private static boolean isInCacheDir(String fileName) {
        try {
            String base = new File(PATH.getWebViewCacheDir()).getCanonicalPath();
            String target = new File(getCachePath(fileName)).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A download is accepted only if the file exists and its length exactly equals the size given
     * in the config.
     */
    private boolean isFileValid(String path, int expectedSize) {
        return FILE.isExist(path) && FILE.getSize(path) == expectedSize;
    }

    /**
     * 缓存配置解析的核心：
     *
     * JSON 拆解：只取 domain、zip、source 里的字段，存入 CacheResource 或 domains。
     * 域名最多三个，文件最多 15 个。
     */
    private void parseConfig(String headsJson) {
        // 清空内容
        domains.clear();
        // State from any earlier config is dropped first. An empty or unparsable config therefore
        // leaves every collection empty and zipResource null, and cleanupCache then does nothing.
        resources.clear();
        keptFiles.clear();
        zipResource = null;

        if (TextUtils.isEmpty(headsJson)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(headsJson);
            // domains
            JSONArray domainArray = json.optJSONArray("domain");
            if (domainArray != null && domainArray.length() > 0) {
                int len = domainArray.length();
                for (int i = 0; i < len; i++) {
                    String domain = domainArray.optString(i);
                    if (!TextUtils.isEmpty(domain)) {
                        domains.add(domain);
                    }
                    // 最大3条
                    if (domains.size() == MAX_RETRY) {
                        // Empty domain strings are skipped and do not count toward the limit.
                        break;
                    }
                }
            }
            // zip
            JSONObject zipObject = json.optJSONObject("zip");
            if (zipObject != null) {
                zipResource = new CacheResource();
                zipResource.url = zipObject.optString("url");
                zipResource.size = zipObject.optInt("size");
                zipResource.fileName = zipObject.optString("fileName");
            }
            // source
            JSONArray sourceArray = json.optJSONArray("source");
            if (sourceArray != null && sourceArray.length() > 0) {
                int len = sourceArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject resource = sourceArray.optJSONObject(i);
                    if (null != resource) {
                        CacheResource cacheResource = new CacheResource();
                        cacheResource.url = resource.optString("url");
                        cacheResource.size = resource.optInt("size");
                        cacheResource.fileName = resource.optString("fileName");
                        resources.add(cacheResource);
                        keptFiles.put(cacheResource.fileName, true);
                    }
                    // Only added entries are counted, so null array elements do not use up slots.
                    // A duplicate fileName adds a second resource but only one keptFiles key.
                    if (resources.size() == MAX_RESOURCES) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 保存 etag 和 last-modified，用于下次条件请求
    public static void saveHeaders(String etag, String lastModified) {
        saveHeadersToPrefs(etag, lastModified);
    }

    /**
     * checkForUpdate reuses the stored pair only if splitting on SEPARATOR gives exactly two
     * parts.
     */
    public static void saveHeadersToPrefs(String etag, String lastModified) {
        String value = etag + SEPARATOR + lastModified;
        if (!TextUtils.isEmpty(value)) {
            SPHelperTemp.getInstance().setString(PREFS_KEY, value);
        }
    }

    /**
     * 下载到临时文件，校验大小后重命名，zip 包解压；失败时换下一个域名重试
     */
    private void downloadResource(final CacheResource resource, final int currentRetryCount) {
        // With three domains, attempts use indexes 0, 1 and 2, and the call with 3 stops. A
        // resource with no URL, no file name, or a size of zero or less is never fetched.
        if (currentRetryCount >= domains.size() || null == resource || resource.size <= 0 || TextUtils.isEmpty(resource.url) || TextUtils.isEmpty(resource.fileName)) {
            return;
        }
        if (!isInCacheDir(resource.fileName)) {
            return;
        }

        HttpChannel channel = new HttpChannel();
        // Downloads go to the name plus .tmp, so interceptRequest, which checks only the final
        // name, never sees an unfinished file.
        final String tmpFilePath = getCachePath(resource.fileName) + TMP_SUFFIX;

        channel.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int event, Object data) {
                switch (event) {
                    case PluginRely.HTTP_EVENT_ON_ERROR: {
                        // A transport error retries the same resource on the next domain.
                        downloadResource(resource, currentRetryCount + 1);
                    }
                    break;

                    case 7: {
                        // The temporary file is renamed only when its size matches. Otherwise it
                        // is removed and the next domain is tried.
                        if (isFileValid(tmpFilePath, resource.size)) {
                            String destPath = getCachePath(resource.fileName);
                            FILE.rename(tmpFilePath, destPath);
                            // A zip is extracted into the cache directory itself. The zip is
                            // deleted only when unzip returns true; otherwise it stays under its
                            // final name.
                            if (resource.fileName.endsWith(".zip") && new CryptoUtil().unzip(destPath, PATH.getWebViewCacheDir(), true)) {
                                FILE.delete(destPath);
                            }
                        } else {
                            FILE.delete(tmpFilePath);
                            downloadResource(resource, currentRetryCount + 1);
                        }
                    }
                    break;

                }
            }
        });
        // The request URL is the domain prefix joined directly to the resource path from the
        // config.
        channel.downloadTo(domains.get(currentRetryCount) + resource.url, tmpFilePath);
    }

    /**
     * 删除缓存目录中不在配置里的文件，然后下载缺失的资源；
     * 缺失资源的总大小不小于 zip 包时，改为只下载 zip 包。
     */
    private void cleanupCache() {
        // Needs at least one domain, at least one resource and a zip entry. If any is missing, no
        // file is deleted or downloaded.
        if (domains.size() <= 0 || resources.size() <= 0 || null == zipResource) {
            return;
        }
        // 删本地多余的文件
        File cacheDir = new File(PATH.getWebViewCacheDir());
        // If the cache directory does not exist, nothing below runs, including the downloads.
        boolean cacheDirExisted = cacheDir.exists() && cacheDir.isDirectory();
        if (cacheDirExisted) {
            File[] fileList = cacheDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    return true;
                }
            });
            if (fileList != null) {
                int len = fileList.length;
                for (int i = 0; i < len; i++) {
                    String key = fileList[i].getName();
                    // Every file whose name is not a configured resource is deleted. This includes
                    // leftover .tmp files and files extracted from a zip that are not listed.
                    if (keptFiles.containsKey(key)) {
                        keptFiles.put(key, false);
                    } else {
                        fileList[i].delete();
                    }
                }
            }

            // 需要下载的文件
            List<CacheResource> downloadList = new ArrayList<CacheResource>();
            boolean useZip = false;
            // 总大小
            int totalSize = 0;
            int size = resources.size();
            for (int i = 0; i < size; i++) {
                CacheResource resource = resources.get(i);
                // After the scan, an entry that is still true marks a file not found on disk.
                // Sizes of missing files are summed in config order. With a zip of 100 and missing
                // sizes 30, 50 and 40, the totals 30 and 80 are queued, then 120 reaches 100, so
                // only the zip is downloaded.
                if (keptFiles.containsKey(resource.fileName) && keptFiles.get(resource.fileName)) {
                    totalSize += resource.size;
                    // 大小大于等于zip，用全量的zip
                    if (totalSize >= zipResource.size) {
                        useZip = true;
                        break;
                    } else {
                        downloadList.add(resource);
                    }
                }
            }
            // Each download gets its own channel and starts at the first domain.
            if (useZip) {
                downloadResource(zipResource, 0);
            } else {
                int listSize = downloadList.size();
                for (int i = 0; i < listSize; i++) {
                    downloadResource(downloadList.get(i), 0);
                }
            }
        }
    }

    public void createCacheDir() {
        FILE.createDir(PATH.getWebViewCacheDir());
    }

    /**
     * The saved values are sent only when the stored string splits into exactly two parts.
     * String.split drops trailing empty strings, so a saved value with an empty last-modified part
     * sends neither header.
     */
    public void checkForUpdate() {
        // 网络请求配置文件
        HttpChannel channel = new HttpChannel();
        String saved = loadSavedHeaders();
        String[] headers = {"", ""};
        if (!TextUtils.isEmpty(saved)) {
            String[] splitValue = saved.split(SEPARATOR);
            if (splitValue != null && splitValue.length == 2) {
                headers[0] = splitValue[0];
                headers[1] = splitValue[1];
                channel.addHeader(IF_NONE_MATCH, headers[0]);
                channel.addHeader(IF_MODIFIED_SINCE, headers[1]);
            }
        }

        channel.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int event, Object data) {
                switch (event) {
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING: {
                        // The response body becomes the new config and is applied at once.
                        String cdnConfig = (String) data;
                        parseConfig(cdnConfig);
                        // 确认清理
                        cleanupCache();
                    }
                    break;

                    case 10: {
                        // Event 10 delivers the response headers as a map, compared against the
                        // values saved before the request. Each header that is present and differs
                        // replaces its saved value, and both values are saved together if either
                        // changed.
                        String etag = headers[0];
                        String lastModified = headers[1];
                        LinkedHashMap<?, ?> headers = (LinkedHashMap<?, ?>) data;
                        boolean changed = false;
                        if (headers != null && headers.containsKey(ETAG) && !((String) headers.get(ETAG)).equals(etag)) {
                            etag = (String) headers.get(ETAG);
                            changed = true;
                        }
                        if (headers != null && headers.containsKey(LAST_MODIFIED) && !((String) headers.get(LAST_MODIFIED)).equals(lastModified)) {
                            lastModified = (String) headers.get(LAST_MODIFIED);
                            changed = true;
                        }
                        if (changed) {
                            saveHeaders(etag, lastModified);
                        }
                    }
                    break;
                }
            }
        });
        channel.requestText(com.torbedor.iReader.app.URL.URL_WEBVIEW_CACHE);
    }

    /**
     * Creates each collection only if it is absent, so calling this again keeps existing contents.
     */
    public void ensureCollections() {
        if (null == domains) {
            domains = new ArrayList<String>();
        }
        if (resources == null) {
            resources = new ArrayList<CacheResource>();
        }
        if (null == keptFiles) {
            keptFiles = new HashMap<String, Boolean>();
        }
    }

    /**
     * One config entry: a path appended to a domain, the expected byte size and the local file
     * name. parseConfig never sets hash.
     */
    public class CacheResource {
        public String fileName;
        public String url;
        public int size;
        public String hash;
    }
}
