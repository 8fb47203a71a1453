package com.torbedor.iReader.Plug;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;

/**
 * What the program offers to a plugin: its context, event reports and the scan page.
 */
public interface IPlatform {

    /**
     * The context the plugin's classes and resources come from, or null when it is not installed.
     */
    Context getAPPContext();

    void event(String eventId, HashMap<String, String> data);

    void startCaptureActivity(Activity activity);
}
