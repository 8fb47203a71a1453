package com.torbedor.iReader.ui.window;

/**
 * Events of the auto scroll panel.
 */
public interface ListenerAutoScroll {

    void changeScrollStatus(boolean isStart);

    /**
     * @param changeType how the speed was changed (slider or buttons)
     */
    void changeSpeed(int value, int changeType);
}
