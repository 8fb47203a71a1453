/*
 * Like HttpEventCallback, but it gets only the event number and its payload.
 */
package zalverel.http2;

public interface HttpEventListener
{
    void onHttpEvent(int what, Object event);
}
