package zalverel.holder;

import android.content.Context;

import com.torbedor.iReader.message.view.MsgCommunityView;
import com.torbedor.iReader.ui.presenter.BasePresenter;

/**
 * A message of a reading circle, laid out as a community interaction.
 */
public class CircleViewHolder extends InteractionViewHolder {

    public CircleViewHolder(Context context, BasePresenter presenter) {
        super(new MsgCommunityView(context), context, presenter);
    }
}
