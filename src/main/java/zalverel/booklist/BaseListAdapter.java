/*
 * Base list adapter that keeps a typed item list, reports the count and the items from it, and
 * lets pages append more items; subclasses supply the row views. It also closes an open list
 * dialog when the app reports multi-window mode.
 */
package zalverel.booklist;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;

import java.util.ArrayList;

/**
 * 列表页公用adapter
 */

public abstract class BaseListAdapter<T> extends BaseAdapter {
    public ArrayList<T> items;
    public Context context;
    public String label;
    public LayoutInflater inflater;
    public ListDialogHelper dialogHelper;

    /**
     * Stores the caller's list reference as is, so later addItems calls also change the caller's
     * list.
     */
    public BaseListAdapter(Context context, ArrayList<T> items, String fromWhere) {
        this.context = context;
        this.items = items;
        this.label = fromWhere;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItems(ArrayList<T> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        // Appends at the current end. Null or empty input is ignored, and a null backing list is
        // created first.
        this.items.addAll(this.items.size(), items);

    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * 多窗口模式状态监听
     */
    public void onMultiWindowChanged(Configuration newConfig) {
        // Dismisses only when a dialog helper has been assigned and the app reports multi-window
        // mode.
        if (APP.isInMultiWindowMode && dialogHelper != null) {
            dialogHelper.tryDimissAlertDialog();
        }
    }

}
