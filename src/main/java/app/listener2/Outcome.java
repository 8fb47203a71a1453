/*
 * Declares a getter and setter pair for a boolean success flag.
 */
package app.listener2;

public interface Outcome {
    boolean isSuccess();
    void setSuccess(boolean success);
}
