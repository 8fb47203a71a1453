/*
 * Message-list tab with a toolbar and footer. It builds one adapter over the presenter's message
 * items the first time it is asked, and reuses it after that. Its root view is built in code
 * around a themed top bar. Any toolbar menu click opens a confirm dialog, and markAllRead runs
 * only on that dialog's confirm event.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import zalverel.adapter.ModuleAdapter;

public class MessageListFragment extends MessageBaseFragment {

    public ModuleAdapter adapter;

    private void showMarkAllReadDialog() {
        String title = APP.getString(R.string.mark_all_messages_as_read);
        // A count of zero or less shows a toast instead, so the dialog appears only when there are
        // messages to mark.
        if (getMessageCount() <= 0) {
            APP.showToast(R.string.no_unread_messages);
        } else {
            IDefaultFooterListener listener = new IDefaultFooterListener() {
                @Override
                public void onEvent(int type, Object obj) {
                    // EVENT_RIGHT: confirm button of the dialog
                    if (type == AlertDialogController.EVENT_RIGHT) {
                        markAllRead();
                    }
                }
            };
            APP.showDialog(title, listener, null);
        }
    }

    @Override
    public boolean isFooterEnabled() {
        return true;
    }

    @Override
    public int getTabType() {
        // Sibling tabs return other values: MessageSysNoticeFragment returns 0 and
        // MessageRemindFragment returns 1.
        return 2;
    }

    @Override
    public String getGroupKey() {
        return null;
    }

    @Override
    public ModuleAdapter getMessageType() {
        // The adapter is created on the first call and returned on every later call. mPresenter
        // must be set by then, because its msgItems list is handed to the adapter.
        if (adapter == null) {
            adapter = new ModuleAdapter<>(getActivity(), mPresenter, mPresenter.msgItems);
        }
        return adapter;
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(mPresenter.getTitle());
        // When the presenter's group type is "activity", no menu is inflated, so no item can reach
        // the mark-all-read dialog.
        if (mPresenter != null && !"activity".equals(mPresenter.getGroupType())) {
            mToolbar.inflateMenu(R.menu.menu_message);
        }
        mToolbar.onThemeChanged(true);
    }

    public View toolbarView;

    @Override
    public void onThemeChanged(boolean isChange) {
        super.onThemeChanged(isChange);
        // toolbarView is assigned only in createRootView, so a theme change before that method
        // runs would find it null.
        toolbarView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        // Every menu item opens the dialog, whichever one was tapped. The return value still comes
        // from the base handler.
        showMarkAllReadDialog();
        return super.onToolMenuItemClick(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadWhenReady();
    }

    @Override
    public ViewGroup createRootView() {
        RelativeLayout rootView = new RelativeLayout(getContext());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(layoutParams);
        // The top bar layout is attached into rootView, which is why the toolbar can be looked up
        // on the root right away. Its background is set here and again on every theme change.
        LayoutInflater.from(getContext()).inflate(R.layout.common_topbar_layout, rootView, true);
        toolbarView = rootView.findViewById(R.id.toolbar_layout_id);
        toolbarView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        return rootView;
    }
}
