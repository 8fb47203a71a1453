package zalverel.wonderfulnotes;

import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.torbedor.iReader.app.APP;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the lists in the chapter window (chapters, bookmarks): the rows are a copy of the list
 * handed in, so adding or removing rows leaves the book's own list as it is. themeColor is the
 * text color of the rows, 0 for the layout's own.
 */
public abstract class IdeaListBaseAdapter extends BaseAdapter {

    public final List<Object> items = new ArrayList<>();
    public int themeColor;
    public LayoutInflater inflater;

    public IdeaListBaseAdapter(List<?> items, int themeColor) {
        if (items != null) {
            this.items.addAll(items);
        }
        this.themeColor = themeColor;
        inflater = LayoutInflater.from(APP.getAppContext());
    }

    /** The rows shown; a change shows after notifyDataSetChanged. */
    public List<Object> getItems() {
        return items;
    }

    /** Shows list instead of the rows before. */
    public void updateData(List<?> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
    }

    public void removeItem(Object item) {
        items.remove(item);
    }

    public void clear() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
