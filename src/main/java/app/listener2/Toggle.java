/*
 * Declares a setter and getter pair for a boolean enabled state.
 */
package app.listener2;

public interface Toggle {
    void setEnabled(boolean enabled);
    boolean isEnabled();
}
