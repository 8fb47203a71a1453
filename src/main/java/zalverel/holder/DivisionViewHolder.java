package zalverel.holder;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.BasePresenter;

/**
 * The heading between two parts of the message list (e.g. "earlier messages"); it is not a
 * message and does nothing when tapped.
 */
public class DivisionViewHolder extends BaseViewHolder {

    public final TextView view;

    public DivisionViewHolder(Context context, BasePresenter presenter) {
        this(new TextView(context), context, presenter);
    }

    private DivisionViewHolder(TextView view, Context context, BasePresenter presenter) {
        super(view, context, presenter);
        this.view = view;
        view.setOnClickListener(null);
        view.setOnLongClickListener(null);
        view.setClickable(false);
        view.setLongClickable(false);
        int paddingH = Util.dipToPixel2(20);
        int paddingV = Util.dipToPixel2(8);
        view.setPadding(paddingH, paddingV, paddingH, paddingV);
        view.setTextColor(Color.GRAY);
        view.setTextSize(12);
    }

    @Override
    public void onBind(MsgItemData data) {
        view.setText(data.getTitle() == null ? "" : data.getTitle());
    }
}
