package com.torbedor.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Records clicks and shown screens for the auto-tracked kinds the configuration turns on
 * ($AppClick with the element and its screen, $AppViewScreen with the fragment).
 */
public class SensorsDataAutoTrackHelper {

    public static void trackViewOnClick(View view) {
        if (view == null || !SensorsDataAPI.sharedInstance().isAutoTracked(SAConfigOptions.APP_CLICK)) {
            return;
        }
        try {
            JSONObject properties = new JSONObject();
            properties.put("$element_type", view.getClass().getSimpleName());
            if (view.getId() != View.NO_ID) {
                try {
                    properties.put("$element_id", view.getResources().getResourceEntryName(view.getId()));
                } catch (Resources.NotFoundException ignore) {
                }
            }
            if (view instanceof TextView) {
                properties.put("$element_content", String.valueOf(((TextView) view).getText()));
            }
            Activity activity = activityOf(view.getContext());
            if (activity != null) {
                properties.put("$screen_name", activity.getClass().getName());
            }
            SensorsDataAPI.sharedInstance().track("$AppClick", properties);
        } catch (Exception ignore) {
        }
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private static void trackScreen(Object fragment) {
        if (fragment == null || !SensorsDataAPI.sharedInstance().isAutoTracked(SAConfigOptions.APP_VIEW_SCREEN)) {
            return;
        }
        try {
            JSONObject properties = new JSONObject();
            properties.put("$screen_name", fragment.getClass().getName());
            SensorsDataAPI.sharedInstance().track("$AppViewScreen", properties);
        } catch (Exception ignore) {
        }
    }

    public static void trackFragmentResume(Object fragment) {
        trackScreen(fragment);
    }

    public static void trackOnHiddenChanged(Object fragment, boolean hidden) {
        if (!hidden) {
            trackScreen(fragment);
        }
    }

    public static void trackFragmentSetUserVisibleHint(Object fragment, boolean isVisibleToUser) {
        if (isVisibleToUser) {
            trackScreen(fragment);
        }
    }

    /**
     * The fragment's view is made; screens are counted when it is shown.
     */
    public static void onFragmentViewCreated(Object fragment, View view, Bundle savedInstanceState) {
    }
}
