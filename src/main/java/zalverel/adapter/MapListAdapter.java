/*
 * Backs a list widget with rows of string-keyed maps, inflating one layout per row and leaving
 * subclasses to find child views in initView and fill them in bindView. getView reuses a recycled
 * row when one is given, and both hooks run on every call in that order.
 */
package zalverel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public abstract class MapListAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public List<? extends Map<String, ?>> data;
    public int layoutId;
    public PositionListener listener;
    public boolean selectable = false;

    public MapListAdapter(Context ctx, List<? extends Map<String, ?>> data, int layoutId) {
        this.data = data;
        this.layoutId = layoutId;
        this.inflater = LayoutInflater.from(ctx);
    }

    public void setListener(PositionListener listener) {
        this.listener = listener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isSelectable() {
        return this.selectable;
    }

    public void setData(List<? extends Map<String, ?>> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data == null ? null : data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they change when rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return prepareView(position, convertView, parent, layoutId);
    }

    private View prepareView(int position, View convertView, ViewGroup parent, int layoutId) {
        View view = convertView;
        if (view == null) {
            // Only a null convertView causes a new inflation; it is done without a parent
            // ViewGroup.
            view = inflater.inflate(layoutId, null);
        }
        // initView also runs for reused rows, before bindView, so subclasses must tolerate
        // repeated setup of the same view.
        initView(view);
        bindView(position, view);
        return view;
    }

    public List<? extends Map<String, ?>> getData() {
        return this.data;
    }

    public abstract void initView(View view);

    public abstract void bindView(int position, View view);

    /** Hides the view when its text consists only of spaces. */
    public boolean hideIfBlank(TextView tv) {
        // Returns true for a null view as well as a hidden one. Empty text counts as blank, since
        // zero spaces equals length zero. Only the space character is counted: "  " hides the
        // view, while " a" or a tab does not.
        if (tv == null) return true;
        String s = tv.getText().toString();
        int blankCount = 0, len = s.length();
        for (int i = 0; i < len; i++) {
            if (s.charAt(i) == ' ') {
                blankCount++;
            }
        }
        if (blankCount == len) {
            tv.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    public interface PositionListener {
        public void onPositionChanged(int position);
    }

}
