package zalverel.popup;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * A pop-up that waits in the PopupManager's queue: the one with the highest priority that can show
 * is shown, one at a time, over the fragment it belongs to.
 */
public interface Popup {

    int getPriority();

    boolean canShow();

    void show();

    void dismiss();

    boolean isShowing();

    /** Puts the pop-up in the queue. */
    void enqueue();

    /** Takes it out of the queue and dismisses it. */
    void dequeue();

    /** The fragment it shows over, null once that is gone. */
    BaseFragment getFragment();
}
