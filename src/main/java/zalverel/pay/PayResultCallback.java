/*
 * Single-method listener that receives only a success flag for a payment outcome, with no status
 * detail.
 */
package zalverel.pay;

public interface PayResultCallback {
    void onResult(boolean success);
}
