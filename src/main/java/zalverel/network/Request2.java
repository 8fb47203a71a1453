/*
 * Mutable description of an outgoing request: URL, method, headers, parameters, body entry,
 * content type and charset, timeouts, retry count, redirect and gzip settings, a business id and
 * free-form extras. Headers can be added, set or put by name, and looked up one at a time or as an
 * array. Parameters can be replaced as a list or put one at a time. The members marked deprecated
 * cover URI and URL objects, a stream body, cookies and a redirect limit.
 */
package zalverel.network;

import anet.channel.request.BodyEntry;

import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

public interface Request2 {
    String getHeaderValue(String name);
    
    @Deprecated
    boolean isFollowRedirects();
    
    @Deprecated
    void setUri(URI uri);
    
    void setParams(List<Param> params);
    
    void setMethod(String method);
    
    void setUrl(String url);
    
    String getUrl();
    
    void setConnectTimeout(int timeout);
    
    void setFollowRedirects(boolean followRedirects);
    
    @Deprecated
    URL getUrlObject();
    
    void addHeader(Header header);
    
    boolean isGzipEnabled();
    
    String getCharset();
    
    void putParam(String key, String value);
    
    Header[] getHeaderArray(String name);
    
    String getContentType();
    
    int getConnectTimeout();
    
    @Deprecated
    void setUseCookie(boolean useCookie);
    
    @Deprecated
    void setRedirectLimit(int limit);
    
    List<Header> getHeaders();
    
    String getMethod();

    List<Param> getParams();
    
    int getReadTimeout();
    
    int getRetryTimes();

    String getBizId();
    
    void setContentType(String contentType);

    void setRetryTimes(int retryTimes);

    Map<String, String> getExtras();

    void setBizId(String bizId);

    @Deprecated
    void setStream(ReadableStream stream);
    
    BodyEntry getBodyEntry();

    void setBodyEntry(BodyEntry bodyEntry);
    
    void setHeaders(List<Header> headers);
    
    @Deprecated
    URI getUri();

    @Deprecated
    ReadableStream getStream();

    void setReadTimeout(int timeout);
    
    void setHeader(Header header);
    
    void putHeader(String name, String value);
}
