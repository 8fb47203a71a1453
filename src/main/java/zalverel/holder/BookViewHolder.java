package zalverel.holder;

import android.content.Context;
import android.view.View;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgReadMsgView;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import zalverel.push2.MessageViews;

/**
 * A message about a book: its cover, title, text and time, with a red dot while unread.
 */
public class BookViewHolder extends BaseViewHolder {

    public final MsgReadMsgView view;

    public BookViewHolder(Context context, BasePresenter presenter) {
        this(new MsgReadMsgView(context), context, presenter);
    }

    BookViewHolder(MsgReadMsgView view, Context context, BasePresenter presenter) {
        super(view, context, presenter);
        this.view = view;
    }

    @Override
    public void onBind(MsgItemData data) {
        MessageViews.loadAnimImage(view.coverImage, pictureOf(data), MsgReadMsgView.imageWidth, MsgReadMsgView.imageHeight);
        view.redDot.setVisibility(isUnread(data) ? View.VISIBLE : View.GONE);
        setText(view.titleView, data.getTitleFormat(), data.getTitle());
        setText(view.subtitleView, data.getContentFormat(), data.getContent());
        setText(view.timeView, null, data.getPublishTime());
    }

    /** The book's cover, else the message's icon. */
    public String pictureOf(MsgItemData data) {
        MsgItemData.MsgExt ext = data.getExt();
        return ext != null && ext.picUrl != null ? ext.picUrl : data.getIcon();
    }
}
