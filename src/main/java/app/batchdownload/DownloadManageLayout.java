/*
 * Builds the views for one download-list screen filtered by a status label: a vertical
 * RecyclerView, a manage bar for the top, a delete bar pinned to the bottom, and an empty view.
 * The constructor stores the filter and context, then setupRecyclerView creates the list and calls
 * initViews, which reads both of them. The delete and empty views start hidden. The flags ready,
 * manageAllowed and editable and the counter count are only stored and returned here, and other
 * code reads and sets them through the accessors.
 */
package app.batchdownload;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.batch.ui.view.DeleteView;
import com.torbedor.iReader.batch.ui.view.EmptyView;
import com.torbedor.iReader.batch.ui.view.ManageView;
import com.torbedor.iReader.tools.LOG;

public class DownloadManageLayout {
    /**
     * Log tag for the manage bar's action callbacks.
     */
    public static final String TAG = "zrUg4PMfKK";
    /**
     * initViews compares statusFilter only with DOWNLOADED_LABEL, so this label, like any other
     * string, turns the manage type off.
     */
    public static final String DOWNLOADING_LABEL = "下载中";
    public static final String DOWNLOADED_LABEL = "已下载";
    public RecyclerView recyclerView;
    public EmptyView emptyView;
    /**
     * Never derived from the adapter here; it changes only through setCount.
     */
    public int count = 0;
    public Context context;
    public ManageView manageView;
    public DeleteView deleteView;
    public RecyclerView.Adapter adapter;
    /**
     * Read once, in initViews during construction; a later setStatusFilter does not call
     * setIsManageType again.
     */
    public String statusFilter;
    public boolean ready = false;
    public boolean manageAllowed = false;
    public boolean editable = false;

    /**
     * Both fields must be assigned before setupRecyclerView, because initViews reads context for
     * resources and statusFilter for the manage type.
     */
    public DownloadManageLayout(Context context, String statusFilter, RecyclerView.Adapter adapter) {
        this.statusFilter = statusFilter;
        this.context = context;
        this.setupRecyclerView(adapter);
    }

    private void initViews() {
        this.manageView = new ManageView(this.context);
        // The height comes from download_manage_view_height, which setupRecyclerView also uses as
        // the list's top margin, so the list begins just below this bar.
        this.manageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , this.context.getResources().getDimensionPixelSize(R.dimen.download_manage_view_height)));
        // A null or empty filter leaves ManageView's own default. Otherwise the manage type is
        // true only for an exact match, so "已下载" gives true and "下载中" gives false.
        if (!TextUtils.isEmpty(this.statusFilter)) {
            this.manageView.setIsManageType(this.statusFilter.equals(DOWNLOADED_LABEL));
        }

        // Each callback only writes a debug log line; none of them changes the list, the delete
        // view or the flags.
        this.manageView.setActionListener(new ManageView.ActionListener() {
            @Override
            public void onStartAllClicked() {
                LOG.D(DownloadManageLayout.TAG, "onStartAllClicked");
            }

            @Override
            public void onClearAllClicked() {
                LOG.D(DownloadManageLayout.TAG, "onClearAllClicked");
            }

            @Override
            public void onCancelClicked() {
                LOG.D(DownloadManageLayout.TAG, "onCancelClicked");
            }

            @Override
            public void onManageClicked() {
                LOG.D(DownloadManageLayout.TAG, "onManageClicked");
            }

            @Override
            public void onPauseAllClicked() {
                LOG.D(DownloadManageLayout.TAG, "onPauseAllClicked");
            }

            @Override
            public void onSelectAllClicked(boolean selectAll) {
                LOG.D(DownloadManageLayout.TAG, "onSelectAllClicked " + selectAll);
            }
        });
        this.deleteView = new DeleteView(this.context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                this.context.getResources().getDimensionPixelSize(R.dimen.download_delete_view_height));
        // The gravity takes effect when the parent is a FrameLayout, where it pins the delete bar
        // to the bottom edge.
        params.gravity = Gravity.BOTTOM;
        this.deleteView.setLayoutParams(params);
        // The delete and empty views start GONE, and code that holds them must make them visible.
        this.deleteView.setVisibility(View.GONE);
        this.emptyView = new EmptyView(this.context);
        this.emptyView.setVisibility(View.GONE);

    }

    private void setupRecyclerView(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        this.recyclerView = new RecyclerView(this.context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The top margin equals the manage bar's height, so when both views are in the same
        // FrameLayout the first row is not covered.
        params.topMargin = this.context.getResources().getDimensionPixelSize(R.dimen.download_manage_view_height);
        this.recyclerView.setLayoutParams(params);
        this.recyclerView.setAdapter(adapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        this.recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        // A null item animator turns off the default add, remove and change animations for this
        // list.
        this.recyclerView.setItemAnimator(null);
        // Runs after the list is built, and only once, because only the constructor calls
        // setupRecyclerView.
        this.initViews();
    }


    public void setStatusFilter(String statusFilter) {
        this.statusFilter = statusFilter;
    }

    public boolean isReady() {
        return this.ready;
    }

    public int getCount() {
        return this.count;
    }

    public void setEditable(boolean val) {
        this.editable = val;
    }

    public String getStatusFilter() {
        return this.statusFilter;
    }

    public ManageView getManageView() {
        return this.manageView;
    }

    public boolean isManageAllowed() {
        return this.manageAllowed;
    }

    public RecyclerView getRecyclerView() {
        return this.recyclerView;
    }

    public boolean isEditable() {
        return this.editable;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public RecyclerView.Adapter getAdapter() {
        return this.adapter;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        this.recyclerView.setAdapter(adapter);
    }

    public DeleteView getDeleteView() {
        return this.deleteView;
    }

    public void setManageAllowed(boolean val) {
        this.manageAllowed = val;
    }

    public void setReady(boolean val) {
        this.ready = val;
    }

    public EmptyView getEmptyView() {
        return this.emptyView;
    }
}
