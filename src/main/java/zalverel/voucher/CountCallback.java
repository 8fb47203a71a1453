package zalverel.voucher;

/**
 * 计数回调接口
 */
public interface CountCallback {
    /**
     * 计数变化回调
     *
     * @param count 当前计数
     */
    void onCountChanged(int count);
}
