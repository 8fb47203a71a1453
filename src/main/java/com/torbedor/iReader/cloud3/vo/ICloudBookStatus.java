package com.torbedor.iReader.cloud3.vo;

import android.view.View;

/**
 * Told when the action button of a cloud list row (add to shelf, download, read) is tapped; the
 * view is the row's button.
 */
public interface ICloudBookStatus {

    void onEventChangeStatus(View view);
}
