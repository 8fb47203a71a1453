package com.torbedor.iReader.read.util;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

/**
 * Logs what the reader's menu shows and what the user does with it, as behaviour events.
 */
public class ReadStatsLogger {

    public static void logExposure(String position, String bookId, String block) {
        ArrayMap<String, String> map = new ArrayMap<String, String>();
        map.put("pos", position);
        map.put("bid", bookId);
        map.put("block", block);
        BEvent.event("reading_show", map);
    }

    public static void logListen(String bookId, String type, String trackInfo) {
        ArrayMap<String, String> map = new ArrayMap<String, String>();
        map.put("bid", bookId);
        map.put("type", type);
        map.put("track", trackInfo);
        BEvent.event("reading_listen", map);
    }

    public static void logAction(String bookId, String action) {
        ArrayMap<String, String> map = new ArrayMap<String, String>();
        map.put("bid", bookId);
        map.put("act", action);
        BEvent.event("reading_action", map);
    }
}
