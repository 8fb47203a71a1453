/*
 * System-notice tab, set up the same way as the reminder tab. It differs only in returning tab
 * type 0 and taking its group key from the system-notification string.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.view.ViewGroup;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;

import zalverel.adapter.ModuleAdapter;

public class MessageSysNoticeFragment extends MessageBaseFragment { // 通知tab

    public ModuleAdapter adapter;

    @Override
    public boolean isFooterEnabled() {
        return false;
    }

    @Override
    public int getTabType() {
        return 0;
    }

    @Override
    public ViewGroup createRootView() {
        return null;
    }

    @Override
    public String getGroupKey() {
        return APP.getString(R.string.tab_sys_notifi);
    }

    @Override
    public ModuleAdapter getMessageType() {
        if (adapter == null) {
            // The adapter is created lazily on the first call, and the same instance is returned
            // after that. This needs mPresenter to be non-null.
            adapter = new ModuleAdapter<>(getActivity(), mPresenter, mPresenter.msgItems);
        }
        return adapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate returns, whenever the fragment is created.
        notificationSwitchOn = true;
    }

}
