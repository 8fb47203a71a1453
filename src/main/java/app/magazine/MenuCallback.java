/*
 * Declares three no-argument callbacks for a menu's start, cancel and completion.
 */
package app.magazine;

public interface MenuCallback {
    public void onStart();
    public void onCancel();
    public void onComplete();
}
