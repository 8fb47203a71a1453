/*
 * Callback delivering one string, its parameter named dueTime, through onText.
 */
package zalverel.callback4;

/**
 * 文本回调接口
 */
public interface TextCallback {
    void onText(String dueTime);
}
