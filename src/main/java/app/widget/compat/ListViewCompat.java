/*
 * Scrolls a ListView and tests whether it can scroll, using the platform methods on KitKat and
 * later and position arithmetic on earlier versions.
 */
package app.widget.compat;

import android.os.Build;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;

/**
 * ListViewCompat 的方法
 */
public final class ListViewCompat {
    public static void scrollListBy(@NonNull ListView listView, int y) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            listView.scrollListBy(y);
        } else {
            final int firstPosition = listView.getFirstVisiblePosition();
            if (firstPosition == ListView.INVALID_POSITION) {
                return;
            }
            final View firstView = listView.getChildAt(0);
            if (firstView == null) {
                return;
            }
            // The fallback keeps the same first item and moves its top by -y. For example, a top
            // of 0 with y = 30 calls setSelectionFromTop(first, -30), which shifts the content up
            // by 30 pixels.
            final int newFirstPosition = firstPosition;
            final int newFirstTop = firstView.getTop() - y;
            listView.setSelectionFromTop(newFirstPosition, newFirstTop);
        }
    }

    public static boolean canScrollList(@NonNull ListView listView, int direction) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return listView.canScrollList(direction);
        } else {
            final int childCount = listView.getChildCount();
            if (childCount == 0) {
                return false;
            }

            final int firstPosition = listView.getFirstVisiblePosition();
            if (direction > 0) {
                final int lastBottom = listView.getChildAt(childCount - 1).getBottom();
                // Downward scrolling is possible if items exist past the visible children or the
                // last child ends below the padded bottom edge. Example: first 0, 10 children,
                // count 10, last bottom 500, height 480, padding 0 gives 500 > 480, which is true.
                return firstPosition + childCount < listView.getCount() || lastBottom > listView.getHeight() - listView.getListPaddingBottom();
            } else {
                final int firstTop = listView.getChildAt(0).getTop();
                // Upward scrolling is possible if items exist before the first visible one or the
                // first child starts above the padded top edge.
                return firstPosition > 0 || firstTop < listView.getListPaddingTop();
            }
        }
    }
}
