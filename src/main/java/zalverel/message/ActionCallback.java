/*
 * Receives a message action's outcome, either a failure value or a success value.
 */
package zalverel.message;

public interface ActionCallback<T> {
    void onActionFailed(T t);

    void onActionSuccess(T t);
}
