package zalverel.vip;

import android.app.Activity;
import android.view.View;

import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import zalverel.bean.pendant.BuyInfo;

/**
 * Offers the reader to renew the membership that lets it read the book; renewing is left to the
 * listener, which opens the fee page of the buy info.
 */
public class VipRenewDialog {

    public static void show(Activity activity, BuyInfo buyInfo, final View.OnClickListener renewListener) {
        AlertDialogController controller = new AlertDialogController();
        controller.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int event, Object data) {
                if (event == AlertDialogController.EVENT_RIGHT && renewListener != null) {
                    renewListener.onClick(null);
                }
            }
        });
        controller.showDialog(activity, "会员已到期，续费后可继续免费阅读本书", "会员续费", "取消", "立即续费", true, true);
    }
}
