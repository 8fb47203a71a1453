package zalverel.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.message.data.BaseHolderBean;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import java.util.List;

import app.maintab.recommend.MessageBasePresenter;

/**
 * A row of the message centre's module list. It shows one message in its view; a tap opens the
 * message and a long press offers the row's menu, through the message presenter.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public final Context context;
    public final BasePresenter presenter;
    public MsgItemData data;
    public int position;

    public BaseViewHolder(View itemView, Context context, BasePresenter presenter) {
        super(itemView);
        this.context = context;
        this.presenter = presenter;
        itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BaseViewHolder.this.presenter instanceof MessageBasePresenter) {
                    ((MessageBasePresenter) BaseViewHolder.this.presenter).onItemClick(v, BaseViewHolder.this.position);
                }
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (BaseViewHolder.this.presenter instanceof MessageBasePresenter) {
                    ((MessageBasePresenter) BaseViewHolder.this.presenter).onItemTouch(v, BaseViewHolder.this.position,
                            v.getLeft(), 0);
                    return true;
                }
                return false;
            }
        });
    }

    public void bindData(BaseHolderBean bean, int position) {
        this.position = position;
        if (bean instanceof MsgItemData) {
            data = (MsgItemData) bean;
            onBind(data);
        }
    }

    /** Payloads only say the row changed (read, selected): it is shown again. */
    public void bindPayloads(BaseHolderBean bean, int position, List<Object> payloads) {
        bindData(bean, position);
    }

    /** Shows data in the row's view. */
    public abstract void onBind(MsgItemData data);

    /** The formatted text when there is one, else the plain one. */
    public static void setText(TextView view, CharSequence formatted, String plain) {
        if (view == null) {
            return;
        }
        CharSequence text = !TextUtils.isEmpty(formatted) ? formatted : plain;
        view.setText(text == null ? "" : text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public static boolean isUnread(MsgItemData data) {
        return data.getIsRead() == 0;
    }
}
