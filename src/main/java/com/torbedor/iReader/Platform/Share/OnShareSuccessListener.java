package com.torbedor.iReader.Platform.Share;

/**
 * Told once a share has gone through.
 */
public interface OnShareSuccessListener {
    void onShareSuccess();
}
