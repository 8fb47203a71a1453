package zalverel.popup;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * A popup shown over the shelf tab. PopupManager queues popups and shows one at a time, the lowest
 * priority value first.
 */
public interface Popup {

    int getPriority();

    /** Whether the popup has what it needs to show now. */
    boolean canShow();

    void show();

    void dismiss();

    boolean isShowing();

    /** Puts the popup in PopupManager's queue. */
    void enqueue();

    /** Takes the popup out of the queue and dismisses it. */
    void dequeue();

    /** The fragment the popup belongs to, or null once it is gone. */
    BaseFragment getFragment();
}
