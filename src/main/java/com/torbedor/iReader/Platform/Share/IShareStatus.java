package com.torbedor.iReader.Platform.Share;

/**
 * Receives the outcome of a share request. status 0 is success, 2 a failure, 5 a file too large to
 * send, 6 a platform that can't take the share (not installed, too old, no network) and 8 an
 * authorized platform waiting for the share to go on; desc is the message to show, or "".
 */
public interface IShareStatus {
    void onShareStatus(MessageReq req, int status, String desc);
}
