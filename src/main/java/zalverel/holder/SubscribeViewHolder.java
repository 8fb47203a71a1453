package zalverel.holder;

import android.content.Context;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgSubscribeView;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import zalverel.push2.MessageViews;

/**
 * A message of a subscribed author or book: who sent it, the title, the text and where it comes
 * from.
 */
public class SubscribeViewHolder extends BaseViewHolder {

    public final MsgSubscribeView view;

    public SubscribeViewHolder(Context context, BasePresenter presenter) {
        this(new MsgSubscribeView(context), context, presenter);
    }

    private SubscribeViewHolder(MsgSubscribeView view, Context context, BasePresenter presenter) {
        super(view, context, presenter);
        this.view = view;
    }

    @Override
    public void onBind(MsgItemData data) {
        MsgItemData.MsgExt ext = data.getExt();
        MessageViews.loadImage(view.avatarView, ext != null && ext.avatar != null ? ext.avatar : data.getIcon(),
                MsgSubscribeView.avatarSize, MsgSubscribeView.avatarSize);
        view.avatarView.setPointVisible(isUnread(data));
        setText(view.nameView, null, ext == null ? null : (ext.nick != null ? ext.nick : ext.authorName));
        setText(view.titleView, data.getTitleFormat(), data.getTitle());
        setText(view.descView, data.getContentFormat(), data.getContent());
        setText(view.infoView, null, data.getSource());
        setText(view.extraView, null, ext == null ? null : ext.bookName);
    }
}
