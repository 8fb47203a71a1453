package com.torbedor.ui.smartrefresh.listener;

import com.torbedor.ui.smartrefresh.SmartRefreshLayout;

/** Told when the user pulled the content up past its end and let go. */
public interface OnLoadMoreListener {
    void onLoadMore(SmartRefreshLayout refreshLayout);
}
