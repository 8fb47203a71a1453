/*
 * Runs one cached HTTP fetch. It derives an on-disk path from the URL's MD5 and issues the request
 * over an HttpChannel. On a body it stores a CacheItem through its CacheStore under a temporary
 * path and renames it into place, when saving is enabled and the headers allow it. It then unzips
 * gzip bodies, converts them to the requested type and reports through the CacheCallback that
 * CacheManager sets; failures report Error. Sequence and priority order requests in the manager's
 * queue.
 */
package app.httpcache;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.httpCache.HttpCacheResponseType;
import com.torbedor.net.httpCache.UIHttpCacheEventListener;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class CacheRequest implements Comparable<CacheRequest> {
    public String tempPath;
    public String filePath;
    public CacheStore store;
    public CacheCallback callback;
    /**
     * Boxed and unset until setSequence; compareTo unboxes it, so a request must be numbered
     * before it is queued.
     */
    public Integer sequence;
    public boolean cancelled;
    public boolean saveEnabled;
    public boolean readEnabled;
    public HttpChannel channel;
    public UIHttpCacheEventListener listener;
    public HttpCacheResponseType responseType;
    public String url;
    public static final String cachePrefix = "http_";

    public CacheRequest(String url, String dir, HttpCacheResponseType responseType) {
        this.responseType = responseType;
        this.url = url;
        this.saveEnabled = true;
        this.readEnabled = true;
        String hash = this.md5(url);
        File dirFile = new File(dir);
        // mkdir makes only one level, so the parent of dir has to exist already.
        if(!dirFile.exists() || !dirFile.isDirectory()) {
            dirFile.mkdir();
        }

        // Example: dir "/c" gives "/c/http_<hash>", but "/c/" gives "/c/<hash>" without the
        // prefix.
        if(dir.endsWith("/")) {
            this.filePath = dir + hash;
        }
        else {
            this.filePath = dir + File.separator + "http_" + hash;
        }

        // Saves are written here first and renamed to filePath afterwards.
        this.tempPath = this.filePath + ".ip";
    }

    public CacheRequest(String url, String dir, boolean save, boolean read, HttpCacheResponseType response) {
        this(url, dir, response);
        this.readEnabled = read;
        this.saveEnabled = save;
    }

    private boolean renameTempFile() {
        File tempFile = new File(this.tempPath);
        File cacheFile = new File(this.filePath);
        if(tempFile.exists()) {
            cacheFile.deleteOnExit();
        }

        return tempFile.renameTo(cacheFile);
    }

    private String toHex(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        int i = 0;
        for(; i < bytes.length; ++i) {
            // %02x formats a Byte as unsigned, so each byte becomes exactly two lowercase digits
            // (0x0f gives "0f"), and an MD5 digest yields 32 characters.
            buffer.append(String.format("%02x", Byte.valueOf(bytes[i])));
        }

        return buffer.toString();
    }

    private String md5(String key) {
        if(key != null) {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("MD5");
            }
            catch(NoSuchAlgorithmException e) {
                return "";
            }

            // getBytes uses the platform default charset, so non-ASCII URLs hash according to that
            // charset.
            digest.update(key.getBytes());
            byte[] hash = digest.digest();
            return this.toHex(hash);
        }

        return "";
    }

    /**
     * Aborts the channel if one is open and sets the flag checked on the body event and in
     * onResponse.
     */
    public void cancel() {
        HttpRequest request = this.channel;
        if(request != null) {
            request.cancel();
        }

        this.channel = null;
        this.cancelled = true;
    }

    public boolean exists() {
        return new File(this.filePath).exists();
    }

    public void fetch() {
        channel = new HttpChannel();
        channel.setListener2(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest task, int action, Object state) {
                // event 0 is reported as an error, event 6 carries the response body
                if (action == PluginRely.HTTP_EVENT_ON_ERROR) {
                    notifyError();
                } else if (action == 6) {
                    // A cancelled request drops the body here; error events are still reported.
                    if (cancelled) {
                        return;
                    }

                    if (state == null) {
                        notifyError();
                    } else {
                        onResponse((byte[]) state,
                                UIHttpCacheEventListener.From.Net, channel.getResponseHeaders());
                    }
                }
            }
        });
        channel.onFinish();
        channel.getIdentity(url);
    }

    public void disableRead() {
        this.readEnabled = false;
    }

    public void disableSave() {
        this.saveEnabled = false;
    }

    public synchronized CacheCallback getCallback() {
        return this.callback;
    }

    public Priority getPriority() {
        return Priority.NORMAL;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    private void notifyError() {
        CacheCallback current = callback;
        if(current != null) {
            current.onResult(this, HttpCacheResponseType.Error, null, UIHttpCacheEventListener.From.Net);
        }
    }

    private void onResponse(byte[] data, UIHttpCacheEventListener.From from, Map<String, String> headers) {
        CacheItem item = CacheItem.fromResponse(data, headers);

        if(saveEnabled && item != null) {
            // setStore must have been called before any save, since store is used unchecked. The
            // bytes are saved as received, still compressed when gzip.
            store.put(tempPath, item);
            renameTempFile();
        }

        DiskCache.getInstance().trimToSize();

        // Checked only after saving, so a cancelled request still leaves its response cached.
        if(this.isCancelled()) {
            return;
        }

        Object parsedData = null;
        boolean isGzip = IoUtils.isGzip(headers);
        LOG.I("HttpChannelCache", "Cache By Http isGzip" + isGzip);

        if(isGzip) {
            // gunzip returns null when reading fails; Strings then throws inside the try and ends
            // as an Error report, while Bytes delivers null.
            data = IoUtils.gunzip(data);
        }

        try {
            switch(this.responseType) {
                case Strings:
                    // An unknown charset name throws here and is also reported as Error; types
                    // other than Strings and Bytes deliver null.
                    parsedData = new String(data, IoUtils.getCharset(headers));
                    break;
                case Bytes:
                    parsedData = data;
                    break;
                default:
                    break;
            }

            if(callback != null) {
                callback.onResult(this, this.responseType, parsedData, from);
            }
        }
        catch(Exception e) {
            // An exception from the callback lands here too; CacheManager's callback has already
            // removed the URL's list, so this Error reaches no listener.
            this.notifyError();
        }

    }


    @Override
    public int compareTo(CacheRequest task) {
        Priority mParent = this.getPriority();
        Priority subP = task.getPriority();
        // Equal priority orders by ascending sequence; otherwise the higher ordinal comes first:
        // this NORMAL (1) against HIGH (2) returns 1, so this sorts after. With getPriority
        // returning NORMAL here, the queue is first-in first-out.
        return mParent == subP ? this.sequence - task.sequence : subP.ordinal() -
                mParent.ordinal();
    }

    public synchronized void setCallback(CacheCallback callback) {
        this.callback = callback;
    }

    public synchronized void setListener(UIHttpCacheEventListener listener) {
        this.listener = listener;
    }

    public synchronized UIHttpCacheEventListener getListener() {
        return this.listener;
    }

    public final void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setStore(CacheStore store) {
        this.store = store;
    }

    /**
     * compareTo relies on declaration order: LOW has the lowest ordinal, IMMEDIATE the highest.
     */
    public enum Priority {
        LOW,
        NORMAL,
        HIGH,
        IMMEDIATE;

        Priority() {

        }
    }
}
