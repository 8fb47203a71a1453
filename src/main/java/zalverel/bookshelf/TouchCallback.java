/*
 * Single no-argument callback, OnTouchCallBack, that implementers invoke as a notification.
 */
package zalverel.bookshelf;

public interface TouchCallback {
    void OnTouchCallBack();
}
