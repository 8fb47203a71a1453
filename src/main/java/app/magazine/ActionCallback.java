/*
 * Declares a single no-argument callback, onAction, that returns nothing.
 */
package app.magazine;

public interface ActionCallback {
    public void onAction();
}
