/*
 * Declares one method, notifyChanged, with no arguments or result.
 */
package app.listener2;

public interface Notifier {
    void notifyChanged();
}
