package com.torbedor.iReader.sign;

import android.content.Context;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;

/**
 * The "gift received" notice of the new-user tasks on the bookshelf header. A gift that was
 * already given (isRewarded) is shown in a dialog naming it and what kind it is; a gift that was
 * not given yet is not handled here (the caller then opens the gift's page instead).
 */
public final class NewUserGetSuccessUtil {

    private NewUserGetSuccessUtil() {
    }

    /**
     * @param cardType the task card the gift belongs to ("graduation", "welfare", ...)
     * @param name     the gift's name as shown to the user
     * @param giftType the gift's kind ("vip", "coupon", "combo", ...)
     * @return true when the notice was shown
     */
    public static boolean handle(Context context, ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean gift,
                                 String cardType, String name, String giftType) {
        if (context == null || gift == null || !gift.isRewarded || TextUtils.isEmpty(name)) {
            return false;
        }
        String title = "graduation".equals(cardType) ? "恭喜完成新手任务" : "领取成功";
        APP.showDialog_OK(title, "已获得" + kindOf(giftType) + "：" + name, null, null);
        return true;
    }

    private static String kindOf(String giftType) {
        if ("vip".equals(giftType)) {
            return "会员";
        }
        if ("coupon".equals(giftType) || "voucher".equals(giftType)) {
            return "代金券";
        }
        if ("combo".equals(giftType)) {
            return "礼包";
        }
        return "奖励";
    }
}
