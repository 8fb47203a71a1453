/*
 * Empty marker interface shared by the listener types passed to asynchronous sends.
 */
package zalverel.network;

public interface Callback2 {
}
