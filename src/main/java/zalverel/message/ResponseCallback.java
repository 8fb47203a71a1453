/*
 * Delivers an asynchronous result on completion, or the exception that stopped it.
 */
package zalverel.message;

public interface ResponseCallback<T> {
    void onComplete(T result);

    void onError(Exception exception);
}
