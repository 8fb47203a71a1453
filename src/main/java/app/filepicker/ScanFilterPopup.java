/*
 * Builds a list of file-type filters for scanning and inflates its own content view, which callers
 * fetch through getContentView. The list starts with an "all" entry, followed by one entry per
 * extension from BaseFileFilter: book types when ebookMode is set, scan types otherwise. Tapping
 * an entry passes that entry's extension array to the DirectoryPickListener set through
 * setListener, if there is one.
 */
package app.filepicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;

import app.file.BaseFileFilter;
import app.file.DirectoryPickListener;

import java.util.ArrayList;

public class ScanFilterPopup {

    public DirectoryPickListener listener;
    public ListView listView;
    public View contentView;
    public Context context;
    public boolean ebookMode;
    public LayoutInflater inflater;
    public FilterAdapter adapter;

    @SuppressLint("InflateParams")
    public ScanFilterPopup(Context context, boolean bookMode) {
        ebookMode = bookMode;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.file_scan, null);

        listView = (ListView) contentView.findViewById(R.id.file_checked_list);
        adapter = new FilterAdapter(buildItems());
        listView.setAdapter(adapter);
    }

    public void setListener(DirectoryPickListener listener) {
        this.listener = listener;
    }

    /**
     * Runs from the constructor before adapter is assigned. The click handler set here reads the
     * adapter field only at click time, when it already exists.
     */
    private ArrayList<FilterItem> buildItems() {
        ArrayList<FilterItem> items = new ArrayList<ScanFilterPopup.FilterItem>();
        FilterItem item = new FilterItem();
        String[] exts = null;
        item.label = APP.getString(R.string.all);
        // In book mode, the "all" entry uses the same array as the per-type rows. In scan mode it
        // uses allScanTypes, while the rows come from scanTypes.
        if (ebookMode) {
            exts = BaseFileFilter.bookTypes;
            item.types = exts;
        } else {
            exts = BaseFileFilter.scanTypes;
            item.types = BaseFileFilter.allScanTypes;
        }
        items.add(item);

        // A null extension array yields only the "all" entry.
        int count = exts == null ? 0 : exts.length;

        for (int i = 0; i < count; i++) {
            String ext = exts[i];
            item = new FilterItem();
            // Any extension containing EBK, case-insensitively, becomes a row labelled EBK that
            // covers both EBK2 and EBK3; for example, "ebk2" yields label EBK with types {EBK2,
            // EBK3}. Each matching extension adds its own such row.
            if (ext.toUpperCase().indexOf("EBK") >= 0) {
                item.label = "EBK";
                item.types = new String[] { "EBK2", "EBK3" };
            } else {
                item.types = new String[] { ext };
                item.label = ext;
            }
            items.add(item);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FilterItem item = (FilterItem) adapter.getItem(position);
                // Nothing is called without a listener; the item is null only when the adapter
                // holds no list.
                if (listener != null && item != null) {
                    listener.onTypesSelected(item.types);
                }
            }
        });

        return items;
    }

    public class FilterAdapter extends BaseAdapter {
        public ArrayList<FilterItem> items;

        public FilterAdapter(ArrayList<FilterItem> items) {
            this.items = items;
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

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The tag holds the row layout itself, so a recycled row hands back the same view, and
            // the label is looked up by id on each call.
            ViewGroup layout = null;
            if (convertView == null) {
                layout = (ViewGroup) inflater.inflate(R.layout.pop_check_item, null);
                convertView = layout;
            } else {
                layout = (ViewGroup) convertView.getTag();
            }

            TextView name = (TextView) convertView.findViewById(R.id.item_name);
            FilterItem item = (FilterItem) getItem(position);
            // The label is left unchanged when the adapter holds no list.
            if (item != null) {
                name.setText(item.label);
            }
            convertView.setTag(layout);

            return convertView;
        }
    }

    public class FilterItem {
        public String label;
        public String[] types;
    }

    public View getContentView() {
        return contentView;
    }

}
