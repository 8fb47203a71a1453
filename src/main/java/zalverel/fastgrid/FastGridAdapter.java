package zalverel.fastgrid;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

import app.file.FileListAdapter;

/**
 * The quick-jump grid of the local file list: one cell per section heading of the list (e.g. a
 * letter); a cell leads back to where its heading stands in the list.
 */
public class FastGridAdapter extends BaseAdapter {

    public final Context context;
    public FileListAdapter fileAdapter;
    public final ArrayList<String> labels = new ArrayList<>();

    public FastGridAdapter(Context context) {
        this.context = context;
    }

    /** Takes the headings of fileAdapter's list, in their order. */
    public void bindAdapter(FileListAdapter adapter) {
        fileAdapter = adapter;
        labels.clear();
        ArrayList<FileItem> items = adapter == null ? null : adapter.getItems();
        if (items != null) {
            for (FileItem item : items) {
                if (item.isLabel() && item.mFileName != null) {
                    labels.add(item.mFileName);
                }
            }
        }
        notifyDataSetChanged();
    }

    /** The position of the heading named label in the file list, 0 when it is not there. */
    public int indexOfItem(String label) {
        ArrayList<FileItem> items = fileAdapter == null ? null : fileAdapter.getItems();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                FileItem item = items.get(i);
                if (item.isLabel() && label != null && label.equals(item.mFileName)) {
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int padding = Util.dipToPixel2(context, 10);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        view.setText(labels.get(position));
        return view;
    }
}
