/*
 * Callback for an integer event type with a string payload, plus named codes.
 */
package zalverel.sdk;

public interface EventListener {
    int CODE_TWO = 2;
    int CODE_THREE = 3;
    int CODE_FOUR = 4;
    int CODE_FIVE = 5;
    int CODE_SIX = 6;
    int CODE_SEVENTEEN = 17;

    void onEvent(int type,String str);
}
