package com.torbedor.iReader.Platform.Collection.behavior;

/**
 * Names and codes the behaviour events carry.
 */
public final class BID {

    /** Topic of the real-time reading time events (EnvConfig points it at the test topic off line). */
    public static String TOPIC_REALTIME = "android.ireader.user.readtime";

    /** Why listening (TTS) stopped; the ordinal is sent as the "set" value. */
    public enum TTSStopBy {
        notRecord, menu, back, timeout, reachEnd, fee, statusbar, audioFoucs
    }

    /** Where a menu was opened from; the ordinal is sent as "pos". */
    public enum MenuPosition {
        bookview_top_menu
    }

    private BID() {
    }
}
