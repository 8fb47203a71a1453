/*
 * Callback delivering a string key with an int value through onEvent.
 */
package zalverel.callback4;

/**
 * 字符串+整数回调接口
 */
public interface StringIntCallback {
    void onEvent(String key, int value);
}
