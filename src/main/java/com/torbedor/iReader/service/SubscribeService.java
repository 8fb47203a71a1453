/*
 * Configures the shared audio-notification base for subscription playback by supplying the detail
 * activity to open, its own notification action strings and service type 1. It only answers the
 * base class's getters and adds no logic of its own.
 */
package com.torbedor.iReader.service;

import com.torbedor.iReader.ui.activity.SubscribeDetailActivity;

public class SubscribeService extends AudioNotificationServiceBase {

    /**
     * Type 1 sets this service apart from VoiceService, whose type is 2.
     */
    public static final int SERVICE_TYPE = 1;

    public static final String updateNotificationAction = "com.torbedor.ireader.subscribe.updatenotification";
    public static final String clearNotificationAction = "com.torbedor.ireader.subscribe.clearnotification";
    public static final String showNotificationAction = "com.torbedor.ireader.subscribe.shownotification";

    @Override
    public Class getActivityClass() {
        return SubscribeDetailActivity.class;
    }

    @Override
    public String getStatusAction() {
        return updateNotificationAction;
    }

    /**
     * Returns null for the foreground action, whereas VoiceService supplies startForegroundAction.
     */
    @Override
    public String getForegroundAction() {
        return null;
    }

    @Override
    public String getStopAction() {
        return clearNotificationAction;
    }

    @Override
    public String getShowAction() {
        return showNotificationAction;
    }

    @Override
    public int getServiceType() {
        return SERVICE_TYPE;
    }

    @Override
    public String getPlayActionName() {
        return "com.torbedor.iReader.subscribe.media.play";
    }

    /**
     * Only play and close action names are supplied; the pause action name is null.
     */
    @Override
    public String getPauseActionName() {
        return null;
    }

    @Override
    public String getCloseActionName() {
        return "com.torbedor.iReader.subscribe.media.exit";
    }
}
