package zalverel.holder;

import android.content.Context;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.ui.presenter.BasePresenter;

/**
 * A message from an author, laid out as a subscription message with the author's name as sender.
 */
public class AuthorViewHolder extends SubscribeViewHolder {

    public AuthorViewHolder(Context context, BasePresenter presenter) {
        super(context, presenter);
    }

    @Override
    public void onBind(MsgItemData data) {
        super.onBind(data);
        MsgItemData.MsgExt ext = data.getExt();
        setText(view.nameView, null, ext == null ? null : (ext.authorName != null ? ext.authorName : ext.nick));
    }
}
