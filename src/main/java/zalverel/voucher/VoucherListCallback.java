package zalverel.voucher;

import java.util.HashMap;

/**
 * 代金券回调接口
 */
public interface VoucherListCallback {
    /**
     * 代金券数据更新回调
     *
     * @param vouchers 代金券列表
     */
    void onVouchersChanged(HashMap<String, VoucherItem> vouchers);
}
