/*
 * Contract for objects whose pending work can be stopped through a single cancel call.
 */
package zalverel.http2;

public interface Cancelable {

    void cancel();
}
