/*
 * Presenter for the book library fragment that keeps the fragment's channel list in step with the
 * shared ChannelManager singleton. It listens for free-mode broadcasts through
 * LocalBroadcastManager and for account changes through the Account callback. Both listeners are
 * registered in onCreate and removed in onDestroy. A free-mode broadcast resets and refetches the
 * channels at once. An account change refetches but only sets reloadPending, so the new data
 * reaches the view on the next onResume. onResume also starts a free-mode reload when FreeControl
 * still asks for one and no fetch is running.
 */
package app.maintab.recommend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.ui.fragment.BookLibraryFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import java.util.ArrayList;

public class BookLibraryPresenter extends FragmentPresenter<BookLibraryFragment>
                                  implements IAccountChangeCallback {

    public BroadcastReceiver freeModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int intentchangereason;
            // A missing reason extra reads as 0, so a broadcast without it also triggers a reload;
            // only reasons 0 and 2 do.
            if (intent.getAction().equals("com.torbedor.iReader.free.FreeModeBroadCast")
                && ((intentchangereason = intent.getIntExtra("intentChangeReason", 0)) == 2 || intentchangereason == 0)) {
                reloadChannels();
            }
        }
    };

    /**
     * Set when reloadChannels starts and cleared by either fetch callback; onResume checks it so a
     * second reload is not started while one is in flight.
     */
    public boolean isFetchingChannels = false;
    /**
     * False until the view has been given channel data once; onResume uses it to push the first
     * list.
     */
    public boolean dataLoaded = false;
    public LocalBroadcastManager localBroadcastManager;
    /**
     * Set after an account change has refetched data; cleared by onResume once the view is
     * updated, or by clearReloadPending.
     */
    public boolean reloadPending = false;

    /**
     * Resets the channel data and fetches it again for the current free mode.
     */
    private void reloadChannels() {
        isFetchingChannels = true;
        ChannelManager.getInstance().resetData();
        // The key map is rebuilt for the current free mode before fetching, so the fetched data
        // matches that mode.
        ChannelManager.getInstance().resetKeyMap(FreeControl.getInstance().isCurrentFreeMode());
        // The first callback pushes the "channel_my" list and preference index to the view and
        // clears mIsFreeModeNeedChange. The second only clears isFetchingChannels, which leaves
        // mIsFreeModeNeedChange as it was, so a later onResume can start the reload again.
        ChannelManager.getInstance().fetchChannelData(null,
                new Runnable() {
                    @Override
                    public void run() {
                        getView().updateChannels(
                            (ArrayList) ChannelManager.getInstance().getFinalData().get("channel_my"),
                            ChannelManager.getInstance().getPreferenceIndex(), true);
                        FreeControl.getInstance().mIsFreeModeNeedChange = false;
                        isFetchingChannels = false;
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        isFetchingChannels = false;
                    }
                });
    }

    public BookLibraryPresenter(BookLibraryFragment view) {
        super(view);
    }

    private void unregisterFreeModeReceiver() {
        if (this.localBroadcastManager != null) {
            this.localBroadcastManager.unregisterReceiver(this.freeModeReceiver);
        }
    }

    public void markDataLoaded() {
        dataLoaded = true;
    }

    private void registerFreeModeReceiver() {
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("com.torbedor.iReader.free.FreeModeBroadCast");
        localBroadcastManager = LocalBroadcastManager.getInstance(APP.getAppContext());
        localBroadcastManager.registerReceiver(freeModeReceiver, intentfilter);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean flag = true;
        // Returns true for the two codes handled here; any other code is passed to the superclass.
        switch (msg.what) {
        default:
            flag = false;
            break;

        case 910030:
            if (isViewAttached()) {
                getView().onTabReselected();
            }
            break;

        case 910041:
            if (isViewAttached()) {
                getView().updateChannels(
                        (ArrayList) ChannelManager.getInstance().getFinalData().get("channel_my"),
                        ChannelManager.getInstance().getPreferenceIndex(), true);
            }
            break;
        }
        return flag ? flag : super.handleMessage(msg);
    }

    @Override
    public boolean onBeforeAccountChange(String s, String s1) {
        return false;
    }

    @Override
    public boolean onAfterAccountChange(String s, String s1) {
        // Only a non-empty first argument triggers the refetch. The fetch here has no callback, so
        // the view learns of the new data through reloadPending in onResume.
        if (!TextUtils.isEmpty(s)) {
            ChannelManager.getInstance().resetData();
            ChannelManager.getInstance().fetchChannelData(null);
            reloadPending = true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Account.getInstance().registerCallback(this);
        registerFreeModeReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterFreeModeReceiver();
        Account.getInstance().unregisterCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the cached channels on the first resume or after an account change, then clears
        // both conditions so later resumes skip this.
        if (reloadPending || !dataLoaded) {
            getView().updateChannels(
                    (ArrayList) ChannelManager.getInstance().getFinalData().get("channel_my"),
                    ChannelManager.getInstance().getPreferenceIndex(), true);
            reloadPending = false;
            dataLoaded = true;
        }
        // A free-mode change that onReceive did not finish is retried here unless a fetch is
        // already running.
        if (FreeControl.getInstance().mIsFreeModeNeedChange) {
            if (!isFetchingChannels) {
                reloadChannels();
            }
        }
    }

    public boolean getDataLoaded() {
        return dataLoaded;
    }

    public void clearReloadPending() {
        reloadPending = false;
    }
}
