package zalverel.holder;

import android.content.Context;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgGroupView;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import zalverel.push2.MessageViews;

/**
 * A group of messages (e.g. all notices): its icon with a dot while something is unread, its
 * name and its latest message.
 */
public class MsgGroupViewHolder extends BaseViewHolder {

    public final MsgGroupView view;

    public MsgGroupViewHolder(Context context, BasePresenter presenter) {
        this(new MsgGroupView(context), context, presenter);
    }

    private MsgGroupViewHolder(MsgGroupView view, Context context, BasePresenter presenter) {
        super(view, context, presenter);
        this.view = view;
    }

    @Override
    public void onBind(MsgItemData data) {
        MessageViews.loadImage(view.avatarView, data.getIcon(), MsgGroupView.avatarSize, MsgGroupView.avatarSize);
        view.avatarView.setPointVisible(isUnread(data));
        setText(view.titleView, data.getTitleFormat(), data.getTitle());
        setText(view.contentView, data.getContentFormat(), data.getContent());
    }
}
