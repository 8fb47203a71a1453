package app.popup;

/**
 * Desc: 弹框关闭回调
 */
public interface DismissCallback {
    /**
     * Takes no arguments; implementers learn only that the popup closed.
     */
    void onDismiss();
}
