package app.util2;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * The height a list needs to show its first rows, measured from the adapter's views.
 */
public class ListHeightCalc {

    /**
     * Height of the first maxRows rows (all rows when fewer) with their dividers, each row
     * measured at the given width.
     */
    public static int calcListHeight(ListView listView, ListAdapter adapter, int maxRows, int width) {
        int rows = Math.min(maxRows, adapter.getCount());
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < rows; i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, heightSpec);
            height += item.getMeasuredHeight();
        }
        if (rows > 1) {
            height += listView.getDividerHeight() * (rows - 1);
        }
        return height + listView.getPaddingTop() + listView.getPaddingBottom();
    }

    public static int calculate(ListView listView, ListAdapter adapter, int maxRows, int width) {
        return calcListHeight(listView, adapter, maxRows, width);
    }
}
