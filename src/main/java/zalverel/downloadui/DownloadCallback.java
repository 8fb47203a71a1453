package zalverel.downloadui;

import app.batchdownload.DownloadManageLayout;

/**
 * The host of the downloading list (DownloadingAdapter): gives the layout whose list shows the
 * rows, so a single row can be redrawn in place.
 */
public interface DownloadCallback {

    DownloadManageLayout getDownloadView();
}
