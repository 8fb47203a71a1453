package android.support.extend.swipeRefreshLayout;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A SwipeRefreshLayout whose pull is checked against the children that callers name (each call
 * adds to those named before), not only against its first child: the pull starts only when no
 * shown swipeable child can scroll up.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    private final List<View> mSwipeableChildren = new ArrayList<>();

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(View... children) {
        for (View child : children) {
            if (!mSwipeableChildren.contains(child)) {
                mSwipeableChildren.add(child);
            }
        }
    }

    @Override
    public boolean canChildScrollUp() {
        if (mSwipeableChildren.isEmpty()) {
            return super.canChildScrollUp();
        }
        for (View child : mSwipeableChildren) {
            if (child != null && child.isShown() && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
