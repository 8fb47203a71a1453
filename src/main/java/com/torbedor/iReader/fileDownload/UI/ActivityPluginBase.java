package com.torbedor.iReader.fileDownload.UI;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.ListView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

/**
 * Base of the download pages (plugins, fonts, skins, apks). It takes the paths the page was
 * opened for, builds a plain list page unless the page builds its own, and passes each download
 * change (message 99999 with the FileDownloadInfor) to the refresh hooks the pages override. A
 * long press asks what to do with a download and calls the matching hook.
 */
public abstract class ActivityPluginBase extends ActivityBase {

    /**
     * Extra of the opening intent: the download paths (String[]) the page is opened for.
     */
    public static final String EXTRA_PLUGIN_PATHS = "pluginPaths";
    /**
     * Posted by the download manager on every download change, obj the FileDownloadInfor.
     */
    public static final int MSG_DOWNLOAD_CHANGED = 99999;
    /**
     * The confirm button of the app's dialogs.
     */
    private static final int DIALOG_CONFIRM = 11;

    public ListView listView;
    public String[] pluginPaths;
    /** The display's density (1.0 at 160 dpi), for sizing the downloaded item icons. */
    public float density = 1f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        density = getResources().getDisplayMetrics().density;
        Intent intent = getIntent();
        if (intent != null) {
            pluginPaths = intent.getStringArrayExtra(EXTRA_PLUGIN_PATHS);
        }
        initViews();
    }

    /**
     * A page with one list; pages with their own layout override this.
     */
    public void initViews() {
        if (listView == null) {
            listView = new ListView(this);
            setContentView(listView);
        }
    }

    public void setToolbarTitle(String title) {
        if (mToolbar != null) {
            mToolbar.setTitle(title);
        } else {
            setTitle(title);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_DOWNLOAD_CHANGED && msg.obj instanceof FileDownloadInfor) {
            FileDownloadInfor infor = (FileDownloadInfor) msg.obj;
            refreshItemView(infor);
            refreshDownloadItem(infor);
            refreshItem(infor);
            onInfoChanged(infor);
            return true;
        }
        return super.handleMessage(msg);
    }

    /**
     * Plugin rows follow the download.
     */
    public void refreshItemView(FileDownloadInfor infor) {
    }

    /**
     * Font rows follow the download.
     */
    public void refreshDownloadItem(FileDownloadInfor infor) {
    }

    /**
     * Apk rows follow the download.
     */
    public void refreshItem(FileDownloadInfor infor) {
    }

    /**
     * Skin pages follow the download.
     */
    public void onInfoChanged(FileDownloadInfor infor) {
    }

    public void onPluginUnload(FileDownloadInfor infor) {
    }

    public void onDownloadUndo(FileDownloadInfor infor) {
    }

    public void cancelDownload(FileDownloadInfor infor) {
    }

    public void deleteDownload(FileDownloadInfor infor) {
    }

    /**
     * Long press on a plugin: a finished one can be uninstalled, another one's download stopped.
     */
    public void onItemLongPress(final FileDownloadInfor infor) {
        if (infor == null) {
            return;
        }
        final boolean finished = infor.mDownload_INFO.downloadStatus == 4;
        String msg = finished ? "卸载" + infor.mShowName + "？" : "取消下载" + infor.mShowName + "？";
        APP.showDialog("", msg, new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object data) {
                if (which != DIALOG_CONFIRM) {
                    return;
                }
                if (finished) {
                    onPluginUnload(infor);
                } else {
                    onDownloadUndo(infor);
                }
            }
        }, null);
    }

    /**
     * Long press on an apk: a finished one can be deleted, another one's download cancelled.
     */
    public void onItemLongClick(final FileDownloadInfor infor) {
        if (infor == null) {
            return;
        }
        final boolean finished = infor.mDownload_INFO.downloadStatus == 4;
        String msg = finished ? "删除" + infor.mShowName + "？" : "取消下载" + infor.mShowName + "？";
        APP.showDialog("", msg, new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object data) {
                if (which != DIALOG_CONFIRM) {
                    return;
                }
                if (finished) {
                    deleteDownload(infor);
                } else {
                    cancelDownload(infor);
                }
            }
        }, null);
    }
}
