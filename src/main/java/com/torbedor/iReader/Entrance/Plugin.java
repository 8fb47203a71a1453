package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.UI.ActivityAllFont;
import com.torbedor.iReader.fileDownload.UI.ActivityDownload;
import com.torbedor.iReader.fileDownload.UI.ActivityPluginBase;
import com.torbedor.iReader.fileDownload.UI.ActivityPluginMain;
import com.torbedor.iReader.fileDownload.UI.ActivitySkin;

/**
 * Entrance to the download pages: plugins, apk downloads, fonts and skins. The paths given are
 * the downloads the page is opened for (it starts them when asked); requestCode, when not
 * negative, asks the caller's activity for a result.
 */
public class Plugin {

    public static final String PLUGIN_PDF = "pluginwebdiff_pdf";
    public static final String PLUGIN_OFFICE = "plugin_office";
    public static final String PLUGIN_DICT = "plugin_dict2";

    private static void start(Activity activity, Class<?> page, String[] paths, int requestCode) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, page);
        if (paths != null) {
            intent.putExtra(ActivityPluginBase.EXTRA_PLUGIN_PATHS, paths);
        }
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    public static void startPlugin(Activity activity, String[] paths) {
        start(activity, ActivityPluginMain.class, paths, -1);
    }

    public static void startDownload(Activity activity, String[] paths) {
        start(activity, ActivityDownload.class, paths, -1);
    }

    public static void startFont(Activity activity, String[] paths, int requestCode) {
        start(activity, ActivityAllFont.class, paths, requestCode);
    }

    public static void startSkin(Activity activity, String[] paths, int requestCode) {
        start(activity, ActivitySkin.class, paths, requestCode);
    }

    public static void startPluginPDF(Activity activity) {
        startPlugin(activity, new String[]{FileDownloadConfig.getDownloadFullPath(PLUGIN_PDF)});
    }

    public static void startPluginOffice(Activity activity) {
        startPlugin(activity, new String[]{FileDownloadConfig.getDownloadFullPath(PLUGIN_OFFICE)});
    }

    public static void startPluginDICT(Activity activity) {
        startPlugin(activity, new String[]{FileDownloadConfig.getDownloadFullPath(PLUGIN_DICT)});
    }
}
