package com.torbedor.analytics;

/**
 * Settings of the event collection: where events go, which ones are collected by themselves, and
 * when the queue is sent.
 */
public class SAConfigOptions {

    /**
     * Auto-tracked kinds (bits of setAutoTrackEventType).
     */
    public static final int APP_START = 1;
    public static final int APP_END = 2;
    public static final int APP_CLICK = 4;
    public static final int APP_VIEW_SCREEN = 8;

    final String serverUrl;
    int autoTrackEventType;
    boolean logEnabled;
    boolean javaScriptBridgeEnabled;
    boolean collectAndroidId;
    int flushBulkSize = 100;
    int flushInterval = 15 * 1000;
    long maxCacheSize = 32 * 1024 * 1024L;
    boolean trackScreenOrientation;

    public SAConfigOptions(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public SAConfigOptions setAutoTrackEventType(int type) {
        autoTrackEventType = type;
        return this;
    }

    public SAConfigOptions enableLog(boolean enable) {
        logEnabled = enable;
        return this;
    }

    public SAConfigOptions enableJavaScriptBridge(boolean enable) {
        javaScriptBridgeEnabled = enable;
        return this;
    }

    public SAConfigOptions enableCollectAndroidId(boolean enable) {
        collectAndroidId = enable;
        return this;
    }

    /**
     * The queue is sent when it holds this many events.
     */
    public SAConfigOptions setFlushBulkSize(int size) {
        flushBulkSize = Math.max(1, size);
        return this;
    }

    /**
     * The queue is sent at least this often (ms).
     */
    public SAConfigOptions setFlushInterval(int interval) {
        flushInterval = Math.max(1000, interval);
        return this;
    }

    /**
     * Queued events beyond this size (bytes) drop the oldest.
     */
    public SAConfigOptions setMaxCacheSize(long size) {
        maxCacheSize = size;
        return this;
    }

    public SAConfigOptions enableTrackScreenOrientation(boolean enable) {
        trackScreenOrientation = enable;
        return this;
    }
}
