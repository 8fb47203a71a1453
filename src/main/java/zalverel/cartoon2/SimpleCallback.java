/*
 * One-method callback that signals an operation has completed, without a result.
 */
package zalverel.cartoon2;

public interface SimpleCallback {
    public void onComplete();
}
