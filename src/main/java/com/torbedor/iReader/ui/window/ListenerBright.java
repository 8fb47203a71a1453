package com.torbedor.iReader.ui.window;

/**
 * Events of the brightness panel. Brightness values are in slider steps, 0 to 100.
 */
public interface ListenerBright {

    void onChangeBright(float brightness);

    void onSwitchSys(boolean isSys);

    void onSwitchNight(boolean isNight);

    /**
     * While the slider moves, before onChangeBright on release.
     */
    default void onSeekBright(float brightness) {
    }

    default void onSwitchProtectEyes(boolean isProtect) {
    }
}
