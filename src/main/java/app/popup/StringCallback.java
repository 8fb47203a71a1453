package app.popup;

/**
 * Desc: 字符串回调
 */
public interface StringCallback {
    /**
     * WindowManager2.sendString calls this only with non-empty data.
     */
    void onResult(String data);
}
