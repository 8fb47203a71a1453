/*
 * Receives an integer event code together with an untyped parameter.
 */
package zalverel.http2;

public interface EventSink {
    void onEvent(int event, Object param);
}
