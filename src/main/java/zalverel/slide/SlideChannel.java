/*
 * Holds one channel's slide rows in a list created on the first addRow. getRow and getRowCount
 * treat a missing list as empty, and getRow returns null for an index outside 0 to count-1.
 */
package zalverel.slide;

import com.torbedor.iReader.Slide.SlideRow;

import java.util.ArrayList;

public class SlideChannel {
    public ArrayList<SlideRow> rows;

    public void addRow(SlideRow slideRow) {
        if (rows == null) {
            rows = new ArrayList<>();
        }
        rows.add(slideRow);
    }

    public SlideRow getRow(int i) {
        if (i >= getRowCount() || i < 0 || isEmpty()) {
            return null;
        }
        return rows.get(i);
    }

    public int getRowCount() {
        return isEmpty() ? 0 : rows.size();
    }

    public boolean isEmpty() {
        return rows == null || rows.isEmpty();
    }
}
