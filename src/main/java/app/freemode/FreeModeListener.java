package app.freemode;

/**
 * Told when the reading mode changes: the free (ad-supported) mode or the lite mode was opened, or
 * the mode changed otherwise.
 */
public interface FreeModeListener {

    void onFreeModeOpened();

    void onLiteModeOpened();

    void onFreeModeChanged();
}
