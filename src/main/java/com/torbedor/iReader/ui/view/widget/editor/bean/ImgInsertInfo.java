package com.torbedor.iReader.ui.view.widget.editor.bean;

import android.text.TextUtils;

/**
 * A picture inserted into a comment: the local file until uploaded, then the server's URLs.
 */
public class ImgInsertInfo {

    public String mLocalPath;
    public String mCircleId;
    public String showImgurl;
    public String saveImgurl;
    public int width;
    public int height;

    public boolean isUploaded() {
        return !TextUtils.isEmpty(showImgurl) && !TextUtils.isEmpty(saveImgurl);
    }

    /**
     * Whether the picture can go out with the comment: uploaded, with its size known.
     */
    public boolean isValid() {
        return isUploaded() && width > 0 && height > 0;
    }
}
