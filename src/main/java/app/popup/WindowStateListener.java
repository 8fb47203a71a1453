/*
 * Callback pair for a window's show and dismiss events.
 */
package app.popup;

public interface WindowStateListener {
    void onShow();

    void onDismiss();
}
