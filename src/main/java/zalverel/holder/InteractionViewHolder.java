package zalverel.holder;

import android.content.Context;
import android.view.View;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgCommunityView;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import java.util.List;

import zalverel.push2.MessageViews;

/**
 * A community interaction (a reply, a like): the avatars of the people, what they did, the text
 * and the book it concerns.
 */
public class InteractionViewHolder extends BaseViewHolder {

    public final MsgCommunityView view;

    public InteractionViewHolder(Context context, BasePresenter presenter) {
        this(new MsgCommunityView(context), context, presenter);
    }

    InteractionViewHolder(MsgCommunityView view, Context context, BasePresenter presenter) {
        super(view, context, presenter);
        this.view = view;
    }

    @Override
    public void onBind(MsgItemData data) {
        MsgItemData.MsgExt ext = data.getExt();
        List<String> avatars = ext == null ? null : ext.avatarList;
        String first = avatars != null && avatars.size() > 0 ? avatars.get(0) : (ext != null ? ext.avatar : data.getIcon());
        MessageViews.loadImage(view.leftAvatar, first, MsgCommunityView.avatarSize, MsgCommunityView.avatarSize);
        view.leftAvatar.setPointVisible(isUnread(data));
        if (avatars != null && avatars.size() > 1) {
            view.rightAvatar.setVisibility(View.VISIBLE);
            MessageViews.loadImage(view.rightAvatar, avatars.get(1), MsgCommunityView.avatarSize, MsgCommunityView.avatarSize);
        } else {
            view.rightAvatar.setVisibility(View.GONE);
        }
        setText(view.titleView, data.getTitleFormat(), data.getTitle());
        setText(view.subtitleView, data.getContentFormat(), data.getContent());
        setText(view.detailView, null, ext == null ? null : ext.bookName);
        setText(view.tagLabel, null, ext != null && ext.isAuthor ? ext.authorName : null);
    }
}
