package com.torbedor.iReader.plugin.modules.driftbottle;

/**
 * State of the drift bottle in the reader.
 */
public class Utils {

    /**
     * Set when the end of a chapter shows something else; the next check for the drift bottle
     * is skipped and the flag cleared.
     */
    public static volatile boolean restrainDriftBottle = false;
}
