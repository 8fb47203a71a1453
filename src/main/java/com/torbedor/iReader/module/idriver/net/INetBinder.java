package com.torbedor.iReader.module.idriver.net;

import com.torbedor.iReader.module.idriver.IBinder;

import java.util.Map;

/**
 * The program's http client for the modules. Each request answers an id that
 * cancelHttpChannel takes.
 */
public interface INetBinder extends IBinder {

    void addSignParam(Map<String, String> map);

    String appendURLParamNoSign(String url);

    void cancelHttpChannel(int requestId);

    String getPhpBaseUrl();

    int getUrlByteArray(String url, byte[] postData, IHttpListener callback);

    /**
     * Downloads url to the file path.
     */
    int getUrlFile(String url, String path, IHttpListener callback);

    /**
     * Fetches url as text, posting body when it is not null; cacheMode as in NetProxy.CacheMode.
     */
    int getUrlString(String url, byte[] body, int cacheMode, IHttpListener callback);

    int getUrlString(String url, Map map, IHttpListener callback);

    int onPost(String url, Map<String, String> map, IHttpListener callback);
}
