/*
 * Receives state change notices through onStateChanged, which carries one of the two state codes
 * defined here, 1 or 2.
 */
package zalverel.push3;

public interface StateListener {

    int STATE_FIRST     = 1;
    int STATE_SECOND    = 2;

    /**
     * 状态切换通知
     */
    void onStateChanged(int state);
}
