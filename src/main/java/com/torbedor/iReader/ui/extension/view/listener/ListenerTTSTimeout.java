package com.torbedor.iReader.ui.extension.view.listener;

/**
 * Choices of the read-aloud timer panel.
 */
public interface ListenerTTSTimeout {

    /**
     * @param minutes the chosen time, 0 for no timer
     */
    void onChangeTTSTimeout(int minutes);

    /**
     * The panel's back button.
     */
    void back();
}
