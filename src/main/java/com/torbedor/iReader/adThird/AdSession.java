package com.torbedor.iReader.adThird;

import java.util.UUID;

/**
 * The id of this run of the app, sent with logs and reports so the events of one session can be
 * grouped.
 */
public class AdSession {

    private static final String SESSION_ID = UUID.randomUUID().toString().replace("-", "");

    public static String getSessionId() {
        return SESSION_ID;
    }
}
