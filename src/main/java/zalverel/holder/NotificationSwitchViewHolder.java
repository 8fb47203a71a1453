package zalverel.holder;

import android.content.Context;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgNotificationSwitchView;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import app.maintab.recommend.MessageBasePresenter;

/**
 * The bar that asks to turn the system notifications on; its buttons act through the message
 * presenter.
 */
public class NotificationSwitchViewHolder extends BaseViewHolder {

    public final MsgNotificationSwitchView view;

    public NotificationSwitchViewHolder(Context context, BasePresenter presenter) {
        this(new MsgNotificationSwitchView(context), context, presenter);
    }

    private NotificationSwitchViewHolder(MsgNotificationSwitchView view, Context context, BasePresenter presenter) {
        super(view, context, presenter);
        this.view = view;
        view.setOnClickListener(null);
        view.setOnLongClickListener(null);
        view.setPresenter(presenter instanceof MessageBasePresenter ? (MessageBasePresenter) presenter : null);
    }

    /** The bar is the same for every list; nothing of the item is shown. */
    @Override
    public void onBind(MsgItemData data) {
    }
}
