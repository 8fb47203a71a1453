package app.popup;

/**
 * Told how the show and dismiss animations of a pop-up window go: 1 show starts, 2 show ends,
 * 3 dismiss starts, 4 dismiss ends.
 */
public interface StateListener {

    void onState(int state);
}
