/*
 * Shows a mixed list of items in a RecyclerView, choosing each row's layout from the item's style
 * name. getItemViewType looks the style up in a fixed style-to-type table built in the
 * constructor. onCreateViewHolder turns that type into a specific BaseViewHolder built from the
 * shared context and presenter, and binding hands the item and its position to the holder. Updates
 * with payloads go to the holder's bindPayloads, while a bind without payloads falls back to
 * bindData. The items list is held by reference, so callers that change it must post the matching
 * notification.
 */
package zalverel.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.torbedor.iReader.message.data.BaseHolderBean;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import zalverel.holder.ActivityViewHolder;
import zalverel.holder.AuthorViewHolder;
import zalverel.holder.BaseViewHolder;
import zalverel.holder.NotificationSwitchViewHolder;
import zalverel.holder.NotificationViewHolder;
import zalverel.holder.BookViewHolder;
import zalverel.holder.DivisionViewHolder;
import zalverel.holder.MsgGroupViewHolder;
import zalverel.holder.SubscribeViewHolder;
import zalverel.holder.CircleViewHolder;
import zalverel.holder.InteractionViewHolder;

import java.util.HashMap;
import java.util.List;

public class ModuleAdapter<E extends BaseHolderBean> extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * View type ids; buildTypeMap pairs each one with the KEY_ style name of the same suffix.
     */
    public static final int TYPE_MSG_GROUP = 1000;
    public static final int TYPE_DIVISION = 1001;
    public static final int TYPE_SUBSCRIBE = 1002;
    public static final int TYPE_ACTIVITY = 1003;
    public static final int TYPE_BOOK = 1004;
    public static final int TYPE_CIRCLE = 1005;
    public static final int TYPE_AUTHOR = 1006;
    public static final int TYPE_NOTIFICATION = 1007;
    public static final int TYPE_INTERACTION = 1008;
    public static final int TYPE_GENERAL = 1009;
    public static final int TYPE_NOTIFICATION_SWITCH = 1010;
    public static final String KEY_MSG_GROUP = "msg_group";
    public static final String KEY_DIVISION = "division";
    public static final String KEY_SUBSCRIBE = "subscribe";
    public static final String KEY_ACTIVITY = "activity";
    public static final String KEY_BOOK = "book";
    public static final String KEY_CIRCLE = "circle";
    public static final String KEY_AUTHOR = "author";
    public static final String KEY_NOTIFICATION = "notification";
    public static final String KEY_INTERACTION = "interaction";
    public static final String KEY_GENERAL = "general";
    public static final String KEY_NOTIFICATION_SWITCH = "notification_switch";
    public Context context;
    /**
     * Stored as passed, not copied; a null list shows as empty.
     */
    public List<E> items;
    /** Maps a style name to its view type. */
    public HashMap<String, Integer> typeByStyle;
    public BasePresenter presenter;

    public ModuleAdapter(Context context, BasePresenter presenter, List<E> items) {
        this.context = context;
        this.items = items;
        this.presenter = presenter;
        typeByStyle = buildTypeMap();
    }

    /**
     * Each of the eleven pairs is registered once; a style missing from this table maps to view
     * type -1 in getItemViewType.
     */
    private HashMap<String, Integer> buildTypeMap() {
        HashMap<String, Integer> typeMap = new HashMap<>();
        typeMap.put(KEY_MSG_GROUP, TYPE_MSG_GROUP);
        typeMap.put(KEY_DIVISION, TYPE_DIVISION);
        typeMap.put(KEY_SUBSCRIBE, TYPE_SUBSCRIBE);
        typeMap.put(KEY_ACTIVITY, TYPE_ACTIVITY);
        typeMap.put(KEY_BOOK, TYPE_BOOK);
        typeMap.put(KEY_CIRCLE, TYPE_CIRCLE);
        typeMap.put(KEY_AUTHOR, TYPE_AUTHOR);
        typeMap.put(KEY_NOTIFICATION, TYPE_NOTIFICATION);
        typeMap.put(KEY_INTERACTION, TYPE_INTERACTION);
        typeMap.put(KEY_GENERAL, TYPE_GENERAL);
        typeMap.put(KEY_NOTIFICATION_SWITCH, TYPE_NOTIFICATION_SWITCH);
        return typeMap;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_MSG_GROUP:
                return new MsgGroupViewHolder(context, presenter);
            case TYPE_DIVISION:
                return new DivisionViewHolder(context, presenter);
            case TYPE_SUBSCRIBE:
                return new SubscribeViewHolder(context, presenter);
            case TYPE_ACTIVITY:
                return new ActivityViewHolder(context, presenter);
            case TYPE_BOOK:
                return new BookViewHolder(context, presenter);
            case TYPE_CIRCLE:
                return new CircleViewHolder(context, presenter);
            case TYPE_AUTHOR:
                return new AuthorViewHolder(context, presenter);
            case TYPE_NOTIFICATION:
                return new NotificationViewHolder(context, presenter);
            // The general and interaction styles share one holder class.
            case TYPE_GENERAL:
            case TYPE_INTERACTION:
                return new InteractionViewHolder(context, presenter);
            case TYPE_NOTIFICATION_SWITCH:
                return new NotificationSwitchViewHolder(context, presenter);
            default:
                // Unknown types fall back to the notification holder, including the -1 given to
                // unregistered styles; an item styled "xyz" gets -1 and a NotificationViewHolder.
                return new NotificationViewHolder(context, presenter);
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if (holder != null) {
            holder.bindData(items.get(position), position);
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position, List<Object> payloads) {
        // A null or empty payload list means a full rebind.
        if (payloads == null || payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            holder.bindPayloads(items.get(position), position, payloads);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The style is matched exactly as a map key: an item styled "book" yields 1004 and is
        // shown by BookViewHolder, while "Book" yields -1.
        return typeByStyle.containsKey(items.get(position).getStyleName()) ?
                typeByStyle.get(items.get(position).getStyleName()) : -1;
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Only defers to the base implementation; nothing is released here.
        super.onDetachedFromRecyclerView(recyclerView);
    }
}
