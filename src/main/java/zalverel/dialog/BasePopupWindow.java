/*
 * Abstract Popup base that ties a popup to a fragment through a weak reference and hands queueing
 * to the shared PopupManager. enqueue adds this popup to the manager's pending list, and dequeue
 * removes and dismisses it. Subclasses supply the priority, show and dismiss, and the canShow
 * check.
 */
package zalverel.dialog;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import zalverel.popup.Popup;

import java.lang.ref.WeakReference;

public abstract class BasePopupWindow<T extends BaseFragment> implements Popup {
    /**
     * Weak, so a queued popup does not keep its fragment alive. Once the fragment is cleared,
     * getFragment returns null and the manager drops the popup.
     */
    public WeakReference<BaseFragment> fragmentRef;

    @Override // zalverel.popup.Popup
    public abstract int getPriority();

    @Override // zalverel.popup.Popup
    public abstract boolean canShow();

    @Override // zalverel.popup.Popup
    public abstract void dismiss();

    @Override // zalverel.popup.Popup
    public abstract boolean isShowing();

    @Override // zalverel.popup.Popup
    public abstract void show();

    public BasePopupWindow(T fragment) {
        this.fragmentRef = new WeakReference<>(fragment);
    }

    @Override // zalverel.popup.Popup
    public void enqueue() {
        PopupManager.getInstance().addPopup(this);
    }

    @Override // zalverel.popup.Popup
    public T getFragment() {
        WeakReference<BaseFragment> weakReference = this.fragmentRef;
        if (weakReference == null) {
            return null;
        }
        return (T) weakReference.get();
    }

    @Override // zalverel.popup.Popup
    public void dequeue() {
        PopupManager.getInstance().dismissPopup(this);
    }
}
