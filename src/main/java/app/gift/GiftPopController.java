/*
 * Runs the gift dialog as a queued popup on the bookshelf fragment through BasePopupWindow. Data
 * arrives via setGiftData. enqueue admits the popup only when it is not already showing and
 * shouldShow passes. show builds the GiftDialog lazily and registers this controller as its
 * dismiss listener, so closing the dialog dequeues the popup. A gift-button tap either schedules
 * the claim request straight away or sends the user through login first. dismiss drops the dialog,
 * gift and bitmap together.
 */
package app.gift;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;

import zalverel.account.LoginHelper;
import zalverel.cloudnav.OnlineNavigator;
import zalverel.dialog.BasePopupWindow;
import app.util2.StringUtils;

public class GiftPopController extends BasePopupWindow<BookShelfFragment> implements DialogInterface.OnDismissListener {
    public GiftInfo gift;
    public GiftDialog dialog;
    public Bitmap bitmap;
    public boolean awaitingLogin = false;


    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Both a stored user and an active login are required before the claim is sent.
            if (Account.getInstance().hasUser() && Account.getInstance().isLoggedIn()) {
                //已登录，发包
                scheduleGiftRequest();
                return;
            }
            //未登录
            Fragment fragment = getFragment();
            if (fragment == null) {
                return;
            }
            // Set before login starts, so isAwaitingLogin reports that a claim is waiting on the
            // login flow.
            awaitingLogin = true;
            LoginHelper.requireLogin(fragment.getActivity(), new Runnable() {

                @Override
                public void run() {
                    scheduleGiftRequest();
                }
            });
        }
    };

    public GiftPopController(BookShelfFragment fragment) {
        super(fragment);
    }

    public static boolean shouldShow(GiftInfo gift) {
        // A gift without a userId is never shown, and otherwise GiftParser decides using the
        // current user name.
        if (gift == null || TextUtils.isEmpty(gift.userId)) {
            return false;
        }
        String name = Account.getInstance().getUserName();
        return GiftParser.canShowGift(gift, name);
    }

    private void scheduleGiftRequest() {
        // When url is empty nothing is scheduled and the popup stays queued.
        if (gift != null && !StringUtils.isNullString(gift.url)) {
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // gift is checked again because dismiss may clear it during the 500 ms delay.
                    if (gift == null) {
                        return;
                    }
                    OnlineNavigator.openUrl(URL.appendURLParam(gift.buildGiftUrl()));
                    BEvent.event("get_gift");
                    GiftPopController.this.dequeue();
                }
            }, 500);
        }
    }

    public boolean isAwaitingLogin() {
        return awaitingLogin;
    }


    @Override
    public void enqueue() {
        // An already showing dialog is not queued a second time.
        if (isShowing())
            return;
        if (gift != null && shouldShow(gift)) {
            super.enqueue();
        }
    }

    public boolean hasGiftUrl() {
        return gift != null && !TextUtils.isEmpty(gift.url);
    }

    public void registerCallback(GiftReadyListener callback) {
        GiftLoader.requestUserGift(callback);
    }

    @Override
    public void dismiss() {
        // The dialog is only dismissed when it is visible, but all references are always dropped,
        // so the next show builds a fresh dialog from the current data.
        if (isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        gift = null;
        bitmap = null;
    }

    public String getGiftUrl() {
        // gift must be set, for example checked with hasGiftUrl, before calling this.
        return gift.buildGiftUrl();
    }

    public void setGiftData(GiftInfo gift, Bitmap bitmap) {
        this.bitmap = bitmap;
        this.gift = gift;
    }

    @Override
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void dequeue() {
        super.dequeue();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.dequeue();
    }

    @Override
    public boolean canShow() {
        if (gift == null) {
            return false;
        }

        if (dialog != null && dialog.isShowing()) {
            return false;
        }

        return true;
    }

    @Override
    public void show() {
        Fragment fragment = getFragment();
        if (fragment == null) {
            return;
        }
        // An existing dialog is reused, so data set with setGiftData reaches the screen only after
        // dismiss has cleared it.
        if (dialog == null) {
            dialog = new GiftDialog(fragment.getActivity(), gift, bitmap, clickListener);
            dialog.setOnDismissListener(this);
        }

        if (dialog != null) {
            dialog.show();
        }

    }

    @Override
    public int getPriority() {
        return 1;
    }
}
