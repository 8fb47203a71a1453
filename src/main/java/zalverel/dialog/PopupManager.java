/*
 * Single shared queue that decides which popup appears and when. Popups enter pendingPopups
 * through addPopup, which shows one at once only if no popup is current and the checks in
 * canShowPopup pass. Otherwise a later showNext or resume call picks the entry with the lowest
 * priority value. currentPopup holds the popup on screen and is cleared by dismissPopup, so at
 * most one is tracked at a time. The suspended flag only feeds isBusy and does not block showing
 * here.
 */
package zalverel.dialog;

import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import zalverel.popup.Popup;
import zalverel.timetip.TimeTipDialog;

import java.util.ArrayList;
import java.util.List;

public class PopupManager {
    public static PopupManager instance = new PopupManager();
    public Popup currentPopup;
    /**
     * Holds popups that are waiting or currently shown. addPopup keeps entries unique, and a shown
     * popup stays listed until it is dismissed or dropped.
     */
    public List<Popup> pendingPopups = new ArrayList<>();
    public boolean suspended = false;

    public static PopupManager getInstance() {
        return instance;
    }

    // A popup may only appear on the main tab when no other dialog or guide is showing.
    private boolean canShowPopup(Popup popup) {
        // A null fragment means the weak reference was cleared, so the popup is removed from the
        // queue for good.
        BaseFragment baseFragment = popup.getFragment();
        if (baseFragment == null) {
            if (this.pendingPopups.contains(popup)) {
                this.pendingPopups.remove(popup);
            }
            return false;
        } else if (GlobalFieldRely.isShowingGlobalDialog || TimeTipDialog.isShowing) {
            return false;
        } else {
            if (!MainTabConfig.isShelfTab()) {
                return false;
            }
            if (!(baseFragment.getCoverFragmentManager().getTopFragment() instanceof MainTabFragment) || GuideUI.mShowCount != 0) {
                return false;
            }
            return popup.canShow();
        }
    }

    // Lower priority value wins.
    private Popup findTopPriority() {
        Popup best = null;
        for (Popup candidate : this.pendingPopups) {
            if (best == null) {
                best = candidate;
            } else if (candidate.getPriority() < best.getPriority()) {
                best = candidate;
            }
        }
        return best;
    }

    public void showNext() {
        if (this.pendingPopups.size() != 0) {
            Popup popup = findTopPriority();
            // When the chosen popup can't be shown now it is removed, so later calls never retry
            // it. Lower-ranked popups are not tried in this call.
            if (popup == null || !canShowPopup(popup)) {
                if (popup != null) {
                    this.pendingPopups.remove(popup);
                    return;
                }
                return;
            }
            popup.show();
            this.currentPopup = popup;
        }
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public void showPopup(Popup popup) {
        if (popup == null) {
            this.currentPopup = null;
            return;
        }
        popup.show();
        this.currentPopup = popup;
    }

    public void dismissPopup(Popup popup) {
        if (popup != null) {
            if (this.pendingPopups.contains(popup)) {
                this.pendingPopups.remove(popup);
            }
            popup.dismiss();
            // Clears the current slot only if this popup was current.
            if (this.currentPopup == popup) {
                this.currentPopup = null;
            }
        }
    }

    public void addPopup(Popup popup) {
        if (popup != null) {
            if (!this.pendingPopups.contains(popup)) {
                this.pendingPopups.add(popup);
            }
            // Example: with popup A current, adding B only queues it. B waits until currentPopup
            // is cleared and showNext or resume runs.
            if (this.currentPopup == null && canShowPopup(popup)) {
                showPopup(popup);
            }
        }
    }

    public void resume() {
        Popup popup = this.currentPopup;
        if (popup == null) {
            showNext();
        } else if (!popup.isShowing()) {
            showPopup(this.currentPopup);
        }
    }

    public boolean hasPending() {
        return this.pendingPopups.size() != 0;
    }

    public boolean isBusy() {
        return this.currentPopup != null || this.suspended;
    }
}
