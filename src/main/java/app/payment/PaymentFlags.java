/*
 * Holds one process-wide boolean flag in a static field that any code can change.
 */
package app.payment;

public class PaymentFlags {
    public static boolean enabled;
}
