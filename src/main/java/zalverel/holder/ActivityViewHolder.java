package zalverel.holder;

import android.content.Context;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgReadMsgView;
import com.torbedor.iReader.ui.presenter.BasePresenter;

/**
 * A message about an event of the store: its banner picture, title, text and time, laid out as
 * a book message is.
 */
public class ActivityViewHolder extends BookViewHolder {

    public ActivityViewHolder(Context context, BasePresenter presenter) {
        super(new MsgReadMsgView(context), context, presenter);
    }

    @Override
    public String pictureOf(MsgItemData data) {
        MsgItemData.MsgExt ext = data.getExt();
        return ext != null && ext.bannerUrl != null ? ext.bannerUrl : super.pictureOf(data);
    }
}
