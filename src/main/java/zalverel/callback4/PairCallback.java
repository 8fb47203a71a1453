/*
 * Callback delivering two strings, a key and a value, through onPair.
 */
package zalverel.callback4;

/**
 * 双字符串回调接口
 */
public interface PairCallback {
    void onPair(String key, String value);
}
