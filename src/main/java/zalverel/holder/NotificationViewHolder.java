package zalverel.holder;

import android.content.Context;
import android.view.View;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgNotificationView;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import zalverel.push2.MessageViews;

/**
 * A notice: its picture, title and text, with a red dot while unread. Messages of a style the
 * list does not know are shown this way too.
 */
public class NotificationViewHolder extends BaseViewHolder {

    public final MsgNotificationView view;

    public NotificationViewHolder(Context context, BasePresenter presenter) {
        this(new MsgNotificationView(context), context, presenter);
    }

    private NotificationViewHolder(MsgNotificationView view, Context context, BasePresenter presenter) {
        super(view, context, presenter);
        this.view = view;
    }

    @Override
    public void onBind(MsgItemData data) {
        MessageViews.loadAnimImage(view.avatarImage, data.getIcon(), MsgNotificationView.avatarSize,
                MsgNotificationView.avatarSize);
        view.redDot.setVisibility(isUnread(data) ? View.VISIBLE : View.GONE);
        setText(view.titleView, data.getTitleFormat(), data.getTitle());
        setText(view.subtitleView, data.getContentFormat(), data.getContent());
    }
}
