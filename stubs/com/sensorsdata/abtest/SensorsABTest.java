// Stand-in for the Sensors A/B testing SDK (com.sensorsdata.abtest), which no public registry serves:
// there is no experiment server and no cache here, so every fetch answers the caller's default value.
package com.sensorsdata.abtest;

public class SensorsABTest {

    private static final SensorsABTest INSTANCE = new SensorsABTest();

    public static SensorsABTest shareInstance() {
        return INSTANCE;
    }

    public <T> T fetchCacheABTest(String experimentId, T defaultValue) {
        return defaultValue;
    }

    public <T> void asyncFetchABTest(String experimentId, T defaultValue, OnABTestReceivedData<T> callback) {
        answer(defaultValue, callback);
    }

    public <T> void asyncFetchABTest(String experimentId, T defaultValue, int timeoutMillis, OnABTestReceivedData<T> callback) {
        answer(defaultValue, callback);
    }

    public <T> void fastFetchABTest(String experimentId, T defaultValue, OnABTestReceivedData<T> callback) {
        answer(defaultValue, callback);
    }

    public <T> void fastFetchABTest(String experimentId, T defaultValue, int timeoutMillis, OnABTestReceivedData<T> callback) {
        answer(defaultValue, callback);
    }

    private static <T> void answer(T defaultValue, OnABTestReceivedData<T> callback) {
        if (callback != null) {
            callback.onResult(defaultValue);
        }
    }
}
