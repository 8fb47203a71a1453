/*
 * Declares a single query reporting whether the implementor is checked.
 */
package app.listener2;

public interface Checkable {
    boolean isChecked();
}
