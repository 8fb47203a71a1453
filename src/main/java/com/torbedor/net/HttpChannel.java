/*
 * Extends the base HttpRequest with host mapping, signature headers and a disk cache. Most request
 * overrides pass the URL through DnsManager.mapHostUrl before the base call; postBytesIdentity,
 * resumeDownload and sendRequest first add X-SIG headers from signRequest, while postWithSignature
 * and getWithSignature build their own OkHttp call with the same scheme. The fetch methods build a
 * cache key, check a DiskHttpCache entry as the FLAG_* bits in cacheFlags ask, and decide whether
 * to go to the network. EventForwarder wraps the caller's listener and saves results using
 * cacheFlags, cacheKey and cacheStore as they stand when each event arrives.
 */
package com.torbedor.net;

import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import app.crypto.DnsManager;
import zalverel.http2.CacheChecker;
import zalverel.http2.DiskHttpCache;
import zalverel.http2.HttpCache;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.http2.NetworkTypeProvider;
import zalverel.http2.StringResultCallback;
import zalverel.http2.UrlHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

public class HttpChannel extends HttpRequest {
      
    /**
     * Bits of cacheFlags, combined with |; the fetch methods read the first three and
     * EventForwarder reads FLAG_SAVE_CACHE.
     */
    public static final int FLAG_LOAD_CACHE     =  0x01 ;  //从缓存读取内容
    public static final int FLAG_FORCE_NET      =  0x02 ;  //直接网络请求
    public static final int FLAG_CACHE_FALLBACK =  0x04 ;  //先从缓存读取，无内容时在网络读取
    public static final int FLAG_SAVE_CACHE     =  0x08 ;  //保存到本地

    /**
     * Set by loadCacheIfValid; EventForwarder uses it when it must create a store to save a
     * response.
     */
    public String cacheKey = "";
    public int cacheFlags  = 0;
    /**
     * When true, resolveUrl returns URLs unchanged instead of rewriting them to HTTPS.
     */
    public boolean skipRewrite = false;
    /**
     * Null until loadCacheIfValid (with FLAG_LOAD_CACHE) or EventForwarder creates one; each fetch
     * resets it to null first.
     */
    public HttpCache cacheStore                = null;
    public CacheChecker cacheChecker           = null;
    /**
     * setListener2 registers this with the base class in place of the caller's listener.
     */
    public EventForwarder listenerProxy= new EventForwarder();//保存外面的监听者
    
    // 添加Request的Header2
    private void signWithFlag(String url, byte[] data, boolean isGzip) {
        // isGzip becomes hashEmptyBody, so a gzip body is signed with the MD5 of an empty array
        // rather than of data.
        Uri uri = Uri.parse(url);
        signRequest(uri.getPath(), data, getQueryParams(uri), isGzip);
    }

    // 添加Request的Header2
    private void signWithBody(String url, byte[] data) {
        // Same as signWithFlag with isGzip false: the real body is hashed.
        Uri uri = Uri.parse(url);
        signRequest(uri.getPath(), data, getQueryParams(uri), false);
    }

    /**
     * Signed text is body MD5, sorted query params and path, each followed by "&", then the
     * timestamp and app key with no separator. Empty params or path are left out along with their
     * "&". Example: MD5 "m", params "a=1", path "/p", timestamp "1000", key K gives
     * "m&a=1&/p&1000K". When hashEmptyBody is true, the MD5 of an empty array is used instead of
     * the body.
     */
    private void signRequest(String path, byte[] data, Map<String, String> queryParams, boolean hashEmptyBody) {
        StringBuilder sb = new StringBuilder();
        String szXTIALGAppId = Device.appId;
        String szXTIALGAppKey = Device.appKey;
        String szXTIALGTimestamp = String.valueOf(System.currentTimeMillis());

        String szMd5 = hashEmptyBody ? MD5.getMD5(new byte[0]) : MD5.getMD5(data);

        // If the MD5 comes back empty, it and its "&" are left out.
        if (!TextUtils.isEmpty(szMd5)) {
            sb.append(szMd5).append("&");
        }

        String sortStr = Util.getSortedParamStr(queryParams);
        if (!TextUtils.isEmpty(sortStr)) {
            sb.append(sortStr).append("&");
        }

        if (!TextUtils.isEmpty(path)) {
            sb.append(path).append("&");
        }

        String szUnhashedSign = sb.append(szXTIALGTimestamp).append(szXTIALGAppKey).toString();
        String szXTIALGSign = sha256Hex(szUnhashedSign);

        // putHeader stores the headers on this request, so signing has to happen before the base
        // class sends it, as each caller here does.
        putHeader("X-SIG-Sign", szXTIALGSign);
        putHeader("X-SIG-Alg", "SHA256");
        putHeader("X-AppId", szXTIALGAppId);
        putHeader("X-SIG-Timestamp", szXTIALGTimestamp);
    }

    private String sha256Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            digest.update(input.getBytes());
            return com.torbedor.iReader.cache.glide.util.Util.sha256BytesToHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            LOG.e(e);
        }
        // Reached only if SHA-256 is unavailable; the sign header is then empty.
        return "";
    }

    /**
     * Android's Uri decodes names and values, and getQueryParameter gives the first value, so a
     * repeated name keeps only its first value: ?a=1&a=2 yields a=1. With no query the map is
     * empty.
     */
    private Map<String, String> getQueryParams(Uri uri) {
        Map<String, String> result = new HashMap<>();
        Set<String> names = uri.getQueryParameterNames();
        if (names != null && !names.isEmpty()) {
            for (String name : names) {
                String value = uri.getQueryParameter(name);
                if (value != null) {
                    result.put(name, value);
                }
            }
        }
        return result;
    }

    @Override
    public void postBytes(String url, byte[] data)
    {
        // The base class receives the mapped URL; no signature headers are added here.
        url = DnsManager.getInstance().mapHostUrl(url);
        super.postBytes(url, data);
    }
    
    @Override
    public void postBytesIdentity(String url, byte[] data) {
        // Signed with the URL before mapping, so the signed path and query are the ones the caller
        // passed.
        signWithBody(url, data);
        url = DnsManager.getInstance().mapHostUrl(url);
        super.postBytesIdentity(url, data);
    }

    @Override
    public void uploadFile(String url, byte[] data, String fileName)
    {
        url = DnsManager.getInstance().mapHostUrl(url);
        super.uploadFile(url, data, fileName);
    }
      
    public void setCacheChecker(CacheChecker checker) 
    {
        cacheChecker = checker;
    }
    
    @Override
    public void downloadFile(String url, String filePath)
    {
        url = DnsManager.getInstance().mapHostUrl(url);
        super.downloadFile(url, filePath);
    }

    public void postWithSignature(String url,byte[] data,ResponseCallback callback){
        // The body is written into a buffer only to get its bytes for the MD5; if that fails, the
        // trace is printed and signing goes on with whatever was read.
        RequestBody requestBody=RequestBody.create(MediaType.parse("application/octet-stream"), data);

        Buffer sink = new Buffer();
        try {
            requestBody.writeTo(sink);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] dataBody = sink.readByteArray();
        String szTimestamp = String.valueOf(System.currentTimeMillis());
        StringBuilder sb = new StringBuilder();
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        String szMD5 = MD5.getMD5(dataBody);
        // Unlike signRequest, the MD5 and its "&" are appended even if empty.
        sb.append(szMD5).append("&");
        String sortStr = Util.getSortedParamStr(getQueryParams(uri));
        if (!TextUtils.isEmpty(sortStr)) {
            sb.append(sortStr).append("&");
        }

        if (!TextUtils.isEmpty(path)) {
            sb.append(path).append("&");
        }

        String szUnhashedSign = sb.append(szTimestamp).append(Device.appKey).toString();
        String szXTIALGSign = sha256Hex(szUnhashedSign);
        // The URL is sent as given, without mapHostUrl or resolveUrl.
        Request request = new Request.Builder()
                .addHeader("X-SIG-Sign", szXTIALGSign)
                .addHeader("X-SIG-Alg", "SHA256")
                .addHeader("X-AppId", Device.appId)
                .addHeader("X-SIG-Timestamp", szTimestamp)
                .url(url)
                .post(requestBody)
                .build();

// 2. 配置超时
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS) // 连接阶段超时
                .writeTimeout(30, TimeUnit.SECONDS)   // 写入请求体超时
                .build();

        // A new OkHttpClient with 30-second connect and write timeouts is built for each call. The
        // callback runs on OkHttp's worker thread. Any HTTP status, error codes included, reaches
        // onSuccess with the body unread, and the callback must close it. A network failure drops
        // the exception and calls onFail.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFail();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                callback.onSuccess(responseBody);
            }
        });
    }


    public void getWithSignature(String url,ResponseCallback callback) {
        String szTimestamp = String.valueOf(System.currentTimeMillis());
        StringBuilder sb = new StringBuilder();
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        // A GET has no body, so the MD5 of an empty array is used, the same as signRequest with
        // hashEmptyBody true.
        String szMD5 = MD5.getMD5(new byte[0]);

        sb.append(szMD5).append("&");
        String sortStr = Util.getSortedParamStr(getQueryParams(uri));
        if (!TextUtils.isEmpty(sortStr)) {
            sb.append(sortStr).append("&");
        }
        if (!TextUtils.isEmpty(path)) {
            sb.append(path).append("&");
        }

        String szUnhashedSign = sb.append(szTimestamp).append(Device.appKey).toString();
        String szXTIALGSign = sha256Hex(szUnhashedSign);
        // Same headers and OkHttp setup as postWithSignature, but sent as a GET.
        Request request = new Request.Builder()
                .addHeader("X-SIG-Sign", szXTIALGSign)
                .addHeader("X-SIG-Alg", "SHA256")
                .addHeader("X-AppId", Device.appId)
                .addHeader("X-SIG-Timestamp", szTimestamp)
                .url(url)
                .get()
                .build();

        // 2. 配置超时
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS) // 连接阶段超时
                .writeTimeout(30, TimeUnit.SECONDS)   // 写入请求体超时
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFail();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                callback.onSuccess(responseBody);
            }
        });
    }
      
    @Override
    public void getIdentity(String url) 
    {
        url = DnsManager.getInstance().mapHostUrl(url);
        super.getIdentity(url);
    }

    @Override
    public StringResultCallback createLogger() 
    {
        // Success texts go to LOG.E and failure texts go to LOG.I.
        return new StringResultCallback()
        {
            @Override
            public void onSuccess(String tag, String text)
            {
                LOG.E(tag, text, null);
            }

            @Override
            public void onFailure(String tag, String text)
            {
                LOG.I(tag, text);
            }
        };
    }
  
    /**
     * 用户数据和cookies 不生成缓存key
     */
    public String buildCacheKey(String url)
    {
        StringBuilder sb = new StringBuilder();
        try
        {
            int start = url.indexOf("?");
            int end   = url.length();
            sb.append(url.substring(0, start));
            sb.append("?");
            // start is 0 when the URL begins with "?"; the query is then not copied, only the user
            // name.
            if (start > 0)
            {
                String str = url.substring(start + 1, end);
                String[] pairs = str.split("&");
                for (String param : pairs)
                {
                    if (param.startsWith("usr"))
                        continue;
                    if (param.startsWith("rgt"))
                        continue;
                    if (param.startsWith("zysid"))
                        continue;
                    if (param.startsWith("zyeid"))
                        continue;
                    if (param.startsWith("p1="))
                        continue;
                    if (param.startsWith("p3="))
                        continue;
                    if (param.startsWith("p21="))
                        continue;
                    if (param.startsWith("timestamp="))
                        continue;
                    if (param.startsWith("sign="))
                        continue;
                    if (param.startsWith("zysign="))
                        continue;
                    sb.append(param).append("&");
                }
            }
            // Appending the user name keeps the entries of different accounts apart.
            sb.append(Account.getInstance().getUserName());
        }
        catch (Exception e)
        {
            // Any failure, including one from getUserName, falls back to the raw URL.
            sb.setLength(0);
            sb.append(url);
        }
        return sb.toString();
    }

    @Override
    public void setListener2(HttpEventCallback listener)
    {
        // The proxy is registered, not the caller's listener, so every event reaches the caller
        // first and cache saving runs after it.
        listenerProxy.setListener(listener);
        super.setListener2(listenerProxy);
    }

    public long getCacheTime()
    {
        // 0 when no store exists.
        return null==cacheStore ? 0 : cacheStore.getCacheTime();
    }

    @Override
    public NetworkTypeProvider createNetworkTypeProvider()
    {
        return new NetworkTypeProvider() {
            @Override
            public int getNetworkType()
            {
                return Device.getNetType();
            }
        };
    }
    
    public void sendRequest(String url, byte[] data, boolean isGzip, boolean isGet)
    {
        String urlWithParams = url;
        try
        {
            if (null == data) {
                signWithoutBody(url);
            } else {
                urlWithParams = url + "&" + new String(data, "UTF-8");
                signWithFlag(urlWithParams, data, isGzip);
            }
        }
        catch(UnsupportedEncodingException  e)
        {
            e.printStackTrace();
        }
        // A GET sends the combined URL and no body; a POST sends the original URL with data.
        // super.getAsync is called directly, so the URL is mapped once here and not again by the
        // override.
        if (isGet)
        {
            String urlTmp = DnsManager.getInstance().mapHostUrl(urlWithParams);
            super.getAsync(urlTmp);
        }
        else
            super.postBytes(DnsManager.getInstance().mapHostUrl(url), data);
        
        
    }
    
    /**
     * Stands between the base class and the caller's listener; with no listener set it does
     * nothing, saving included.
     */
    public class EventForwarder implements HttpEventCallback
    {
        public HttpEventCallback listener;
        
        public void setListener(HttpEventCallback listener)
        {
            this.listener = listener;
        }
        
        @Override
        public void onHttpEvent(HttpRequest sender, int event, Object obj)
        {
            if (null != listener) 
            {
                // The caller sees the event before caching runs; a failure while saving is only
                // logged and does not reach the caller.
                listener.onHttpEvent(sender, event, obj);
                try
                {
                   // Results arriving as event 5 or 6 are saved only when FLAG_SAVE_CACHE is set.
                   // The store from loadCacheIfValid is reused, or a new one is made under the
                   // current cacheKey.
                   if(((event == 5) || (event == 6)) && (getFlags(HttpChannel.this) & HttpChannel.FLAG_SAVE_CACHE) == HttpChannel.FLAG_SAVE_CACHE)
                   {
                       if(null == getCacheStore(HttpChannel.this))
                       {
                           HttpCache store = new DiskHttpCache(getCacheKey(HttpChannel.this));
                           setCacheStore(HttpChannel.this, store);
                       }
                       if(obj instanceof String) 
                       {
                           getCacheStore(HttpChannel.this).save((String) obj);
                       } 
                       else if(obj instanceof byte[])
                       {
                           try
                           {
                               // Byte results are saved as UTF-8 text.
                               String szCode = new String((byte[]) obj, "UTF-8");
                               getCacheStore(HttpChannel.this).save(szCode);
                           }
                           catch (Throwable e)
                           {
                               LOG.e(e);
                           }
                       }
                   }
                   else  if(event == 0)
                   {
                       // Event 0 closes the store if there is one; the field is not set to null.
                       if(null != getCacheStore(HttpChannel.this))
                       {
                           getCacheStore(HttpChannel.this).close();
                       }
                   }
                }
                catch (Throwable e)
                {
                    LOG.e(e);
                }
            }
        }
        
    }

    public static int getFlags(HttpChannel http)
    {
        return http.cacheFlags;
    }

    public static HttpCache getCacheStore(HttpChannel http)
    {
        return http.cacheStore;
    }

    public static HttpCache setCacheStore(HttpChannel http, HttpCache store)
    {
        return http.cacheStore = store;
    }

    public static String getCacheKey(HttpChannel http)
    {
        return http.cacheKey;
    }

    public void setSkipRewrite(boolean skip)
    {
        this.skipRewrite = skip;
    }

    @Override
    public void getAsync(String url)
    {
        super.getAsync(DnsManager.getInstance().mapHostUrl(url));
    }

    @Override
    public void postBytesSync(String url, byte[] data)
    {
        super.postBytesSync(DnsManager.getInstance().mapHostUrl(url), data);
    }

    @Override
    public String resolveUrl(String url)
    {
        if (skipRewrite)
        {
            return url;
        }
        return UrlHelper.rewriteToHttps(url);
    }

    public enum CacheMode
    {
        CACHE_THEN_NET,
        CACHE_ELSE_NET,
        CACHE_ONLE,
        NET_ONLY;

        /**
         * The values are sums of FLAG_* bits: 1 is LOAD_CACHE; 13 is
         * LOAD_CACHE|CACHE_FALLBACK|SAVE_CACHE (1+4+8); 10 is FORCE_NET|SAVE_CACHE (2+8); 11 is
         * LOAD_CACHE|FORCE_NET|SAVE_CACHE (1+2+8). In the fetch methods, 1 never goes to the
         * network and 13 goes only when no valid cache exists. 10 and 11 always go, and 10 does
         * not read the cache.
         */
        public int getRequstType()
        {
            if (this == CACHE_ONLE)
            {
                return 1;
            }
            else if (this == CACHE_ELSE_NET)
            {
                return 13;
            }
            else if (this == NET_ONLY)
            {
                return 10;
            }
            else
            {
                return 11;
            }
        }
    }

    private boolean loadCacheIfValid(String url, int flags, int version, String suffix)
    {
        cacheKey = buildCacheKey(url) + version + suffix;
        // Cleared so that EventForwarder does not reuse a store from an earlier request on this
        // channel.
        cacheStore = null;

        boolean hasCache = false;

        if ((flags & FLAG_LOAD_CACHE) == FLAG_LOAD_CACHE)
        {
            cacheStore = new DiskHttpCache(cacheKey);
            String data = cacheStore.load();
            // An empty or missing entry counts as no cache and is not removed.
            if (!TextUtils.isEmpty(data))
            {
                // Without a checker, any non-empty entry is accepted; a rejected entry is deleted.
                boolean isCacheOK = cacheChecker == null || cacheChecker.isCacheAvailable(data);

                hasCache = isCacheOK;

                if (!isCacheOK)
                    cacheStore.remove(); //删除
            }
        }
        return hasCache;
    }

    public void fetchString(String url, int flags, int version)
    {
        // Stored before the request, so EventForwarder sees this request's flags when the answer
        // arrives.
        cacheFlags = flags;

        boolean hasCache = loadCacheIfValid(url, flags, version, "");

        // The network is used when FORCE_NET is set, or when CACHE_FALLBACK is set and no valid
        // cache was found. For example, flags 13 with a valid entry send nothing, and flags 1
        // never send.
        if ((cacheFlags & FLAG_FORCE_NET) == FLAG_FORCE_NET || ((cacheFlags & FLAG_CACHE_FALLBACK) == FLAG_CACHE_FALLBACK && !hasCache))
        {
            getAsync(url);
        }
    }

    public void fetchGet(String url, int flags, int version)
    {
        cacheFlags = flags;

        boolean hasCache = loadCacheIfValid(url, flags, version, "");

        if ((flags & FLAG_FORCE_NET) == FLAG_FORCE_NET || ((flags & FLAG_CACHE_FALLBACK) == FLAG_CACHE_FALLBACK && !hasCache))
        {
            // Same decision as fetchString, but the request goes through getIdentity.
            getIdentity(url);
        }
    }

    public void fetchPost(String url, byte[] data, int flags, int version)
    {
        cacheFlags = flags;

        // The body's MD5 is part of the key, so POSTs with different bodies are cached apart; null
        // data adds nothing.
        boolean hasCache = loadCacheIfValid(url, flags, version, data == null ? "" : MD5.getMD5(data));

        if ((flags & FLAG_FORCE_NET) == FLAG_FORCE_NET || ((flags & FLAG_CACHE_FALLBACK) == FLAG_CACHE_FALLBACK && !hasCache))
        {
            postBytes(url, data);
        }
    }

    @Override
    public void resumeDownload(String url, String path)
    {
        // 给URL添加签名Header
        signWithoutBody(url);
        // Signs and downloads with the URL as given, without mapHostUrl, unlike downloadFile.
        super.resumeDownload(url, path);
    }

    private void signWithoutBody(String url) {
        Uri uri = Uri.parse(url);
        // hashEmptyBody true signs with the MD5 of empty bytes, so the null data is never hashed.
        signRequest(uri.getPath(), null, getQueryParams(uri), true);
    }

    public interface ResponseCallback{
        void onSuccess(ResponseBody response);
        void onFail();
    }

    // ---- names the callers use ----

    /**
     * Bit of params.flags that asks HttpUtils to record the timings of the request.
     */
    public static final int FLAG_RECORD_DETAIL = 0x20;

    /**
     * Each of these setters goes through setListener2, so whichever one is used, EventForwarder
     * stays in place and caching still works.
     */
    public void setListener(HttpEventCallback listener)
    {
        setListener2(listener);
    }

    public void setOnHttpEventListener(HttpEventCallback listener)
    {
        setListener2(listener);
    }

    public void setHttpEventCallback(HttpEventCallback listener)
    {
        setListener2(listener);
    }

    public void setHttpEventListener(HttpEventCallback listener)
    {
        setListener2(listener);
    }

    public void setEventCallback(HttpEventCallback listener)
    {
        setListener2(listener);
    }

    public void setHttpListener(HttpEventCallback listener)
    {
        setListener2(listener);
    }

    public void setEventListener(HttpEventCallback listener)
    {
        setListener2(listener);
    }

    public void useCacheChecker(CacheChecker checker)
    {
        setCacheChecker(checker);
    }

    /**
     * Back to a fresh channel: no cache key, flags, store or checker, plain URLs rewritten.
     */
    public void reset()
    {
        // The listener proxy and the base class's headers and retry settings are left untouched.
        cacheKey = "";
        cacheFlags = 0;
        skipRewrite = false;
        cacheStore = null;
        cacheChecker = null;
    }

    public void init()
    {
        reset();
    }

    public void initChannel()
    {
        reset();
    }

    public void prepare()
    {
        reset();
    }

    public void resetChannel()
    {
        reset();
    }

    /**
     * The cache flags (FLAG_*) of the next request, e.g. CacheMode.getRequstType().
     */
    public void setRequestType(int flags)
    {
        // The fetch methods overwrite cacheFlags with their own argument. A value set here only
        // matters for calls such as get(url) that leave it alone, where EventForwarder reads
        // SAVE_CACHE from it.
        cacheFlags = flags;
    }

    public void setRequestMode(int flags)
    {
        cacheFlags = flags;
    }

    /**
     * Retries after a failed attempt; 0 sends the request once.
     */
    public void setRetryCount(int count)
    {
        // For example, 2 gives setMaxRetries(3).
        setMaxRetries(count + 1);
    }

    public void setRecordDetail(boolean record)
    {
        // No effect while params is null. Only bit 0x20 changes: flags 0x03 become 0x23 when
        // record is true and go back to 0x03 when it is false.
        if (params != null)
        {
            params.flags = record ? params.flags | FLAG_RECORD_DETAIL : params.flags & ~FLAG_RECORD_DETAIL;
        }
    }

    public void addHeader(String key, String value)
    {
        putHeader(key, value);
    }

    public String getResponseHeader(String name)
    {
        return getHeader(name);
    }

    public boolean isRedirectIntercepted()
    {
        return isRedirect();
    }

    // text GET, answer as event 5

    public void get(String url)
    {
        // getAsync is overridden above, so each of these maps the host before the base class
        // sends.
        getAsync(url);
    }

    public void request(String url)
    {
        getAsync(url);
    }

    public void requestUrl(String url)
    {
        getAsync(url);
    }

    public void requestGet(String url)
    {
        getAsync(url);
    }

    public void getUrlString(String url)
    {
        getAsync(url);
    }

    public void sendGetRequest(String url)
    {
        getAsync(url);
    }

    public void execute(String url)
    {
        getAsync(url);
    }

    public void requestText(String url)
    {
        getAsync(url);
    }

    /**
     * GET through the cache: flags are FLAG_* bits, version goes into the cache key.
     */
    public void request(String url, int flags, int version)
    {
        fetchString(url, flags, version);
    }

    public void getUrlString(String url, int flags, int version)
    {
        fetchString(url, flags, version);
    }

    public void getWithRetries(String url, int flags, int retryTimes)
    {
        // retryTimes goes to setMaxRetries without the +1 of setRetryCount, so retryTimes 3 here
        // equals setRetryCount(2). Version 0 goes into the cache key.
        setMaxRetries(retryTimes);
        fetchString(url, flags, 0);
    }

    public void postWithRetries(String url, byte[] data, int flags, int retryTimes)
    {
        setMaxRetries(retryTimes);
        fetchPost(url, data, flags, 0);
    }

    // byte GET, answer as event 6

    public void downloadBytes(String url)
    {
        // getRaw is not overridden here, so this URL is not host-mapped by this class.
        getRaw(url);
    }

    // text POST of a body, answer as event 5

    public void post(String url, byte[] data)
    {
        // postBytes maps the host and adds no signature.
        postBytes(url, data);
    }

    public void postData(String url, byte[] data)
    {
        postBytes(url, data);
    }

    public void postUrlString(String url, byte[] data)
    {
        postBytes(url, data);
    }

    public void postUrlBytes(String url, byte[] data)
    {
        postBytes(url, data);
    }

    public void requestPost(String url, byte[] data)
    {
        postBytes(url, data);
    }

    public void fetchBytes(String url, byte[] data)
    {
        postBytes(url, data);
    }

    public void postBody(String url, byte[] data)
    {
        postBytes(url, data);
    }

    // form POST, answer as event 5

    public void post(String url, Map<String, String> form)
    {
        // postFormAsync is not overridden here either, so form URLs are not passed through
        // mapHostUrl.
        postFormAsync(url, form);
    }

    public void postParams(String url, Map<String, String> form)
    {
        postFormAsync(url, form);
    }

    public void submitForm(String url, Map<String, String> form)
    {
        postFormAsync(url, form);
    }

    // to a file, event 7 when done

    public void download(String url, String filePath)
    {
        // downloadFile maps the host first.
        downloadFile(url, filePath);
    }

    public void downloadTo(String url, String filePath)
    {
        downloadFile(url, filePath);
    }

    /**
     * POSTs data and writes the answer to filePath.
     */
    public void postToFile(String url, byte[] data, String filePath)
    {
        // uploadFile maps the host first.
        uploadFile(url, data, filePath);
    }
}
