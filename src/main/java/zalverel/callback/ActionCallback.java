package zalverel.callback;

/**
 * Told how an action (an order, a download, a fetch) ended: success, failure or cancelled by the
 * user, with its result.
 */
public interface ActionCallback<T> {

    void onActionSuccess(T result);

    void onActionFailed(T result);

    void onActionCancel(T result);
}
