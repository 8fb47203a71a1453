/*
 * Lets a subclass implement only call(); any execute arguments are ignored.
 */
package app.evrovia;

public abstract class CallableTask<T> extends BaseAsyncTask<Object, Object, T> {

    @Override
    public T doWork(Object... params) throws Exception {
        return call();
    }

    public abstract T call() throws Exception;
}
