/*
 * Reminder tab: it has no footer and no custom root view. Its group key comes from the reminder
 * string, and it builds one adapter over the presenter's message items when first asked.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.view.ViewGroup;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;

import zalverel.adapter.ModuleAdapter;

public class MessageRemindFragment extends MessageBaseFragment { // 提醒tab

    public ModuleAdapter adapter;

    @Override
    public boolean isFooterEnabled() {
        return false;
    }

    @Override
    public int getTabType() {
        return 1;
    }

    @Override
    public ViewGroup createRootView() {
        return null;
    }

    @Override
    public String getGroupKey() {
        return APP.getString(R.string.tab_reminder);
    }

    @Override
    public ModuleAdapter getMessageType() {
        if (adapter == null) {
            // The adapter is built once and reused. mPresenter must already exist when this is
            // first called.
            adapter = new ModuleAdapter<>(getActivity(), mPresenter, mPresenter.msgItems);
        }
        return adapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Switched on after the base onCreate has run, for every instance of this tab.
        notificationSwitchOn = true;
    }
}
