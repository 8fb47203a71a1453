/*
 * Holds one shared Context in a public static field for later lookup.
 */
package app.core;

import android.content.Context;

/**
 * Describe: 存储Context
 */

public class AppContextHolder {
    public static Context context;

    public static Context getContext() {
        return context;
    }
}
