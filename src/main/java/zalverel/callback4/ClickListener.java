/*
 * Click callback receiving an int state; STATE_ACTIVE is 0, STATE_IDLE 1.
 */
package zalverel.callback4;

public interface ClickListener {
    int STATE_ACTIVE = 0;
    int STATE_IDLE = 1;

    void onClick(int state);
}
