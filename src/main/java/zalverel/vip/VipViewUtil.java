package zalverel.vip;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;

import zalverel.c7JatnSX4O.ColorUtils2;

/**
 * How a user's VIP status shows in lists of ideas and comments. The status comes from the server;
 * empty or "1" means the user is not a VIP.
 */
public class VipViewUtil {

    public static boolean isVip(String vipStatus) {
        return !TextUtils.isEmpty(vipStatus) && !"1".equals(vipStatus);
    }

    /** A VIP's nick name is in the accent color, anybody else's in defaultColor. */
    public static void setNickNameColor(TextView nickNameView, String vipStatus, int defaultColor) {
        if (nickNameView == null) {
            return;
        }
        nickNameView.setTextColor(isVip(vipStatus)
                ? APP.getResources().getColor(R.color.color_common_text_accent) : defaultColor);
    }

    /** The VIP badge next to a VIP's name; none for anybody else. */
    public static void setVipIcon(ImageView vipIcon, String vipStatus) {
        if (vipIcon == null) {
            return;
        }
        if (isVip(vipStatus)) {
            vipIcon.setImageDrawable(ColorUtils2.createVipIcon(vipIcon.getContext(), true));
        } else {
            vipIcon.setImageDrawable(null);
        }
    }
}
