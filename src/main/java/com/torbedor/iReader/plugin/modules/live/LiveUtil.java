package com.torbedor.iReader.plugin.modules.live;

import android.net.Uri;

/**
 * Links into the live plugin.
 */
public class LiveUtil {

    /**
     * Whether url opens a page of the live rooms (path /live/...).
     */
    public static boolean isGotoLivePage(String url) {
        if (url == null || url.length() == 0) {
            return false;
        }
        String path = Uri.parse(url).getPath();
        return path != null && path.startsWith("/live/");
    }
}
