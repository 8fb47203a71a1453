package zalverel.listener;

/**
 * Told how an animation of the drag view goes: state 1 when it starts, 2 when it ends, with the
 * animation's id and the shelf position it concerns.
 */
public interface ShelfStateListener {

    void onState(int state, int id, int position);
}
