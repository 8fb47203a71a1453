package com.torbedor.iReader.app;

/**
 * Intent actions that the app sends to itself.
 */
public class ACTION {

    /** Fired every five minutes by FiveMinuteAlarm. */
    public static final String ALARM_ACTION_5_MINUTE = "com.torbedor.iReader.ALARM_ACTION_5_MINUTE";
}
