package com.torbedor.ui.smartrefresh.listener;

import com.torbedor.ui.smartrefresh.SmartRefreshLayout;

/** Told when the user pulled the content down far enough and let go. */
public interface OnRefreshListener {
    void onRefresh(SmartRefreshLayout refreshLayout);
}
