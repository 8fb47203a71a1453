/*
 * Holds one voucher's state: a string id, a count, a version that VoucherManager compares when
 * merging data, and a flag. The item helpers read or set only that flag and the count.
 */
package zalverel.voucher;

public class VoucherItem {
    public String id;              // 唯一ID
    public int num;                // 数量
    public static final String STATUS_USED = "2";     // 已使用
    public static final String STATUS_UNUSED = "0";  // 未使用
    public int vid;                // 版本号
    public int flag;               // 可使用状态  -1：不可使用， 0： 可使用， 1： 已兑换

    /**
     * A new item starts with flag -1, so it is invalid until markActive runs or a parsed flag
     * replaces it.
     */
    public VoucherItem() {
        this.id = "";
        this.num = 0;
        this.flag = -1;
        this.vid = 0;
    }

    public boolean isRedeemed() {
        return flag == 1;
    }

    public void disable() {
        this.flag = -1;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Equality uses only id. Passing an object that is not a VoucherItem throws
        // ClassCastException at the cast.
        VoucherItem other = (VoucherItem) obj;
        return this.id.equals(other.id);
    }

    public void markActive() {
        this.flag = 0;
    }

    public boolean isValid() {
        // True for both 0 and 1, so a redeemed item still counts as valid.
        return flag != -1;
    }

    /**
     * Keeps id and vid. A used item therefore stays in the map and still wins version checks
     * against remote data with an equal vid.
     */
    public void reset() {
        this.num = 0;
        this.flag = -1;
    }
}
