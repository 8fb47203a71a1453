package com.torbedor.iReader.Platform.Collection.behavior.repair;

import java.io.Serializable;

import zalverel.upload.UploadListener;

/**
 * How the events of one scene are kept and sent: the file they are cached in, how many are held
 * before sending, how long sending waits, the topic they go to, and extra data for a single
 * real-time event. Configs are saved with the scene's queue (see BEvent.loadConfigs), so the
 * listener is not.
 */
public class EventConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Data type of events without a config of their own. */
    public static final int DATA_TYPE_DEFAULT = 2;

    private String logPath;
    private int cacheSize;
    private long delayTime;
    private String topic;
    private int scene;
    private int dataType = DATA_TYPE_DEFAULT;
    private boolean runOnAppStart;
    private com.alibaba.fastjson.JSONObject paramData;
    private transient UploadListener uploadListener;

    private EventConfig() {
    }

    public String getLogPath() {
        return logPath;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public long getDelayTime() {
        return delayTime;
    }

    public String getTopic() {
        return topic;
    }

    public int getScene() {
        return scene;
    }

    public int getDataType() {
        return dataType;
    }

    public com.alibaba.fastjson.JSONObject getParamData() {
        return paramData;
    }

    public UploadListener getUploadListener() {
        return uploadListener;
    }

    /** A config with its own cache file has its own queue. */
    public boolean isQueueCustomConfig() {
        return logPath != null && logPath.length() > 0;
    }

    /** Whether the cached events of this scene are sent when the app starts. */
    public boolean runOnAppStart() {
        return runOnAppStart;
    }

    @Override
    public String toString() {
        return "EventConfig{scene=" + scene + ", topic=" + topic + ", logPath=" + logPath
                + ", cacheSize=" + cacheSize + ", delayTime=" + delayTime + "}";
    }

    public static class Builder {
        private final EventConfig config = new EventConfig();

        public Builder setLogPath(String logPath) {
            config.logPath = logPath;
            return this;
        }

        public Builder setCacheSize(int cacheSize) {
            config.cacheSize = cacheSize;
            return this;
        }

        public Builder setDelayTime(long delayTime) {
            config.delayTime = delayTime;
            return this;
        }

        public Builder setTopic(String topic) {
            config.topic = topic;
            return this;
        }

        public Builder setScene(int scene) {
            config.scene = scene;
            return this;
        }

        public Builder setDataType(int dataType) {
            config.dataType = dataType;
            return this;
        }

        public Builder setRunOnAppStart(boolean runOnAppStart) {
            config.runOnAppStart = runOnAppStart;
            return this;
        }

        public Builder setParamData(com.alibaba.fastjson.JSONObject paramData) {
            config.paramData = paramData;
            return this;
        }

        public Builder setUploadListener(UploadListener listener) {
            config.uploadListener = listener;
            return this;
        }

        public EventConfig build() {
            return config;
        }
    }
}
