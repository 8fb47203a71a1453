/*
 * Abstract hooks that report or handle a throwable seen on a thread.
 */
package sudu.callback;

public abstract class ExceptionCallback {

    public abstract void reportException(Throwable e, Thread thread);

    public abstract int handleException(Throwable e, Thread thread);

}
