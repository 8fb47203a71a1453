/*
 * Wraps another RecyclerView adapter and adds an optional header view at position 0 and an
 * optional footer view at the last position, each present exactly when its field is non-null. Item
 * count, view types and bind positions all follow from those two fields: wrapped positions shift
 * down by one when a header exists. Header and footer slots get their own view types, so
 * onCreateViewHolder can hand back the stored view. Adding, removing or resizing these views posts
 * a change notification, and lifecycle callbacks go straight to the wrapped adapter.
 */
package zalverel.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class HeaderFooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types for the extra rows; a wrapped adapter returning 101 or 102 would have its rows
     * built as the header or footer instead.
     */
    public final static int TYPE_HEADER = 101;
    public final static int TYPE_FOOTER = 102;
    public View headerView;
    public View footerView;
    public RecyclerView.Adapter adapter;

    public HeaderFooterAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Holds the stored header or footer view as-is, so every holder created for a slot wraps that
     * same View instance.
     */
    public static class ExtraViewHolder extends RecyclerView.ViewHolder {
        public ExtraViewHolder(View itemView) {
            super(itemView);
        }
    }

    private boolean isFooterPosition(int pos) {
        // The footer is always the final slot, so this relies on getItemCount already counting it.
        return hasFooter() && pos == getItemCount() - 1;
    }

    private boolean isHeaderPosition(int pos) {
        return hasHeader() && pos == 0;
    }

    private boolean hasFooter() {
        return footerView != null;
    }

    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    public void setFooterHeight(int height) {
        if (footerView != null) {
            // Nothing happens if either the measured height or the layout height already matches,
            // which spares a relayout and full refresh; setHeaderHeight follows the same rule.
            if (footerView.getHeight() == height ||
                    footerView.getLayoutParams().height == height) {
            } else {
                footerView.getLayoutParams().height = height;
                footerView.requestLayout();
                notifyDataSetChanged();
            }
        }
    }

    public void removeHeader() {
        if (hasHeader()) {
            headerView = null;
            // The header is cleared before notifying so the recomputed count no longer includes
            // it.
            notifyItemRemoved(0);
        }
    }

    public void setHeaderHeight(int height) {
        if (headerView != null) {
            if (headerView.getHeight() == height ||
                    headerView.getLayoutParams().height == height) {
            } else {
                headerView.getLayoutParams().height = height;
                headerView.requestLayout();
                notifyDataSetChanged();
            }
        }
    }

    public void addFooterView(View footer) {
        if (hasFooter()) {
            throw new IllegalStateException("footerview has already exists");
        } else {
            footerView = footer;
            // The footer is assigned first, so getItemCount() - 1 is already its index; three
            // wrapped items plus a header give a count of 5 and index 4.
            notifyItemInserted(getItemCount() - 1);
        }

    }

    public void addHeaderView(View header) {
        if (hasHeader()) {
            throw new IllegalStateException("headview has already exists");
        } else {
            headerView = header;
            notifyItemInserted(0);
        }
    }


    public View getFooterView() {
        return footerView;
    }

    @Override
    public int getItemCount() {
        // Three wrapped items with both a header and a footer give 5.
        int itemCount = adapter == null ? 0 : adapter.getItemCount();
        if (hasHeader()) {
            itemCount++;
        }
        if (hasFooter()) {
            itemCount++;
        }
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return TYPE_HEADER;
        } else if (isFooterPosition(position)) {
            return TYPE_FOOTER;
        } else {
            // With a header, position 2 maps to wrapped position 1.
            return adapter.getItemViewType(position - (hasHeader() ? 1 : 0));
        }
    }

    public View getHeaderView() {
        return headerView;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        adapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer views arrive complete through ExtraViewHolder, so there is nothing to
        // bind.
        if (isHeaderPosition(position) || isFooterPosition(position)) {
        } else {
            if (adapter != null) {
                int position_new = position;
                if (hasHeader()) {
                    position_new = position - 1;
                }
                adapter.onBindViewHolder(holder, position_new);
            }

        }


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new ExtraViewHolder(headerView);
        } else if (viewType == TYPE_FOOTER) {
            return new ExtraViewHolder(footerView);
        } else {
            if (adapter != null) {
                return adapter.onCreateViewHolder(parent, viewType);
            }
        }
        return null;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        adapter.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder viewHolder) {
        adapter.onViewAttachedToWindow(viewHolder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder viewHolder) {
        adapter.onViewDetachedFromWindow(viewHolder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        adapter.onViewRecycled(viewHolder);
    }

    public boolean hasHeader() {
        return headerView != null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Same position mapping as the two-argument bind, with payloads passed through unchanged.
        if (isHeaderPosition(position) || isFooterPosition(position)) {
        } else {
            if (adapter != null) {
                int position_new = position;
                if (hasHeader()) {
                    position_new = position - 1;
                }
                adapter.onBindViewHolder(holder, position_new, payloads);
            }

        }
    }
}
