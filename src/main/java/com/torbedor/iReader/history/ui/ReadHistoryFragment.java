/*
 * Shows the reading history in a RecyclerView and offers an edit mode for deleting selected
 * entries. Once the view exists, it binds its child views, wires the adapter to the click and
 * selection listeners and to the BookShelfHelper presenter, and then calls loadData on the
 * presenter. showHistory hands a list to the adapter and switches between the list and the empty
 * view. The toolbar clear item enters edit mode, while cancel, back and delete leave it.
 * selectedCount is updated by the adapter's select listener and drives the delete and select-all
 * labels.
 */
package com.torbedor.iReader.history.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.history.bean.ReadHistoryInfo;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import zalverel.history2.ReadHistoryAdapter;
import zalverel.readhistory.ReadHistoryDao;
import app.localstore.BookShelfPopHelper;
import zalverel.presenter.BookShelfHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReadHistoryFragment extends BaseFragment<BookShelfHelper> implements View
        .OnClickListener {
    public RecyclerView recyclerView;
    public ReadHistoryAdapter readHistoryAdapter;
    public View clearMenuView;
    public View editLayout, editBottomView;
    public View cancelView, bottomShadowView;
    public TextView deleteView;
    public TextView selectAllView;

    /**
     * onBackPress reads this flag to decide whether back only leaves edit mode.
     */
    public boolean editMode = false;// 编辑模式

    /**
     * While this is false, item taps are ignored.
     */
    public boolean clickEnabled = true;

    /**
     * This mirrors the adapter's selection count through selectCountListener. It is reset to 0 on
     * entering edit mode.
     */
    public int selectedCount;

    public ReadHistoryFragment() {
        // The presenter is set in the constructor, so mPresenter exists before any view callback
        // uses it.
        setPresenter(new BookShelfHelper(this));
    }

    public ReadHistoryAdapter.ItemClickListener itemClickListener = new ReadHistoryAdapter
            .ItemClickListener() {
        @Override
        public void onItemClick(View view) {
            if (!clickEnabled) {
                return;
            }
            // The adapter's item view carries its ReadHistoryInfo as the view tag.
            ReadHistoryInfo info = (ReadHistoryInfo) view.getTag();
            mPresenter.onHistoryClick(info);
        }
    };

    public ReadHistoryAdapter.SelectListener selectCountListener = new
            ReadHistoryAdapter.SelectListener() {
        @Override
        public void onSelectedCountChanged(int selectedCount) {
            ReadHistoryFragment.this.selectedCount = selectedCount;
            updateBottomButtons();
        }

        @Override
        public void onSelectAllChanged(boolean selectAll) {
        }
    };

    private void updateEmptyState(List<ReadHistoryInfo> list) {
        // A null list is treated the same as an empty one, and both show the empty view.
        boolean isEmpty = (list == null || list.size() == 0);
        showEmptyView(isEmpty);
    }

    private void initRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setItemAnimator(null);
        readHistoryAdapter = new ReadHistoryAdapter(getActivity());
        readHistoryAdapter.setSelectListener(selectCountListener);
        readHistoryAdapter.setItemClickListener(itemClickListener);
        readHistoryAdapter.setBookShelfHelper(mPresenter);
        recyclerView.setAdapter(readHistoryAdapter);
        // The "read_history" flag is stored as true every time the list is set up.
        BookShelfPopHelper.getInstance().putBoolean("read_history", true);
    }

    private void setEditMode(boolean edit) {
        // A call inside the quick-click window is dropped entirely, so editMode and the adapter
        // stay unchanged. onBackPress still returns true in that case.
        if(Util.inQuickClick()) return;
        this.editMode = edit;
        readHistoryAdapter.setEditMode(edit);
        if (edit) {
            int top = 0;
            // In immersive mode, the edit bar is pushed down by the status bar height so it sits
            // below the status bar.
            if (getIsImmersive()) {
                top = Util.getStatusBarHeight();
            }
            editLayout.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
            editBottomView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
            RelativeLayout.LayoutParams rP = (RelativeLayout.LayoutParams) editLayout
                    .getLayoutParams();
            rP.topMargin = top;
            editLayout.setLayoutParams(rP);
            editLayout.setVisibility(View.VISIBLE);
            editBottomView.setVisibility(View.VISIBLE);
            bottomShadowView.setVisibility(View.VISIBLE);
            // Edit mode always starts with nothing counted as selected.
            selectedCount = 0;
            updateBottomButtons();
        } else {
            editLayout.setVisibility(View.GONE);
            editBottomView.setVisibility(View.GONE);
            bottomShadowView.setVisibility(View.GONE);
            // Leaving edit mode clears every selection in the adapter.
            readHistoryAdapter.selectAll(false);
        }
    }

    private void initViews() {
        clearMenuView = mToolbar.findViewById(R.id.menu_read_history_clear_id);
        recyclerView = (RecyclerView) findViewById(R.id.list);
        editLayout = findViewById(R.id.rl_edit);
        cancelView = findViewById(R.id.tv_cancel);
        deleteView = (TextView) findViewById(R.id.tv_delete);
        selectAllView = (TextView) findViewById(R.id.tv_select_all);
        editBottomView = findViewById(R.id.ll_edit_bottom);
        bottomShadowView = findViewById(R.id.view_bottom_shadow);

        editLayout.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        selectAllView.setOnClickListener(this);

        // This must run after the list view has been found, because initRecyclerView configures
        // recyclerView.
        initRecyclerView();

    }

    /**
     * 刷新底部按钮状态;
     */
    private void updateBottomButtons() {
        // With 3 selected, the label reads 删除（3）, fully opaque and enabled. With 0 selected, it is
        // disabled at 0.75 alpha.
        if (selectedCount > 0) {
            deleteView.setText("删除" + "（" + selectedCount + "）");
            deleteView.setAlpha(1);
            deleteView.setEnabled(true);
        } else {
            deleteView.setText("删除");
            deleteView.setAlpha(0.75f);
            deleteView.setEnabled(false);
        }

        // When every item is selected, the button offers 取消全选. This includes an empty list, where
        // 0 equals 0.
        if (selectedCount == readHistoryAdapter.getItemCount()) {
            selectAllView.setText("取消全选");
        } else {
            selectAllView.setText("全选");
        }
    }

    private void showEmptyView(boolean empty) {
        if (empty) {
            recyclerView.setVisibility(View.GONE);
            findViewById(R.id.llNotResult).setVisibility(View.VISIBLE);
            // The initial no-history message is shown and the search-result message is hidden.
            findViewById(R.id.llNotResult_init).setVisibility(View.VISIBLE);
            findViewById(R.id.llNotResult_search).setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.llNotResult).setVisibility(View.GONE);
        }
    }

    public void notifyAdapter() {
        if (readHistoryAdapter != null) {
            readHistoryAdapter.notifyDataSetChanged();
        }
    }

    // 显示阅读历史
    public void showHistory(final ArrayList<ReadHistoryInfo> historyList) {
        // The list is handed to the adapter, and the empty check is then run on the same list.
        readHistoryAdapter.setData(historyList);
        updateEmptyState(historyList);
    }

    @Override
    public void assembleToolbar() {
        mToolbar.inflateMenu(R.menu.menu_read_history);
        mToolbar.setTitle(R.string.read_history);
    }

    @Override
    public boolean onBackPress() {
        // In edit mode, back only exits edit mode and consumes the press.
        if (editMode) {
            setEditMode(false);
            return true;
        } else {
            return super.onBackPress();
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_read_history, null);
    }

    @Override
    public void onThemeChanged(boolean isNight) {
        super.onThemeChanged(isNight);
    }

    @Override
    public void onClick(View v) {
        if (cancelView == v) {
            setEditMode(false);
        } else if (deleteView == v) {
            try {
                // The whole list goes to the DAO. The loop below then drops the entries whose
                // mSelect is true from the adapter's list.
                ReadHistoryDao.getInstance().deleteSelected(readHistoryAdapter.getHistoryList());
                // Removal goes through the iterator, which allows deleting entries while walking
                // the list.
                Iterator<ReadHistoryInfo> it = readHistoryAdapter.getHistoryList().iterator();
                while (it.hasNext()) {
                    ReadHistoryInfo info = it.next();
                    if (info.mSelect) {
                        it.remove();
                    }
                }
                updateEmptyState(readHistoryAdapter.getHistoryList());
                notifyAdapter();
            } catch (Throwable e) {
                LOG.e(e);
            }
            setEditMode(false);
        } else if (selectAllView == v) {
            // This toggles the selection: with 5 items and 2 selected, everything gets selected,
            // and with all 5 selected, everything is cleared.
            boolean selectAll = (selectedCount != readHistoryAdapter.getItemCount());
            readHistoryAdapter.selectAll(selectAll);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        view.setBackgroundDrawable(ThemeUtil.getContentBackground());
        // Loading runs after initViews because showHistory uses readHistoryAdapter, which
        // initViews creates.
        mPresenter.loadData();
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_read_history_clear_id) {
            // The clear menu item opens edit mode instead of clearing right away.
            setEditMode(true);
            return true;
        }
        return super.onToolMenuItemClick(menuItem);
    }
}
