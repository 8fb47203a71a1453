package com.torbedor.iReader.Platform.Share;

import com.torbedor.iReader.app.APP;

import zalverel.share.ShareHandler;

/**
 * The usual handling of a share's outcome: success goes to the success listener, if any; status 8
 * (platform authorized, edit step asked for) sends the pending share on; any other status shows
 * its message.
 */
public class ShareStatus implements IShareStatus {
    public OnShareSuccessListener mSuccessListener;
    /** a WeChat timeline share uses the summary as its title, the only text the timeline shows */
    public boolean mIsWxFriendSpecial;

    public ShareStatus() {
    }

    public ShareStatus(OnShareSuccessListener listener) {
        mSuccessListener = listener;
    }

    public void setIsWxFriendSpecial(boolean isWxFriendSpecial) {
        mIsWxFriendSpecial = isWxFriendSpecial;
    }

    public boolean isWxFriendSpecial() {
        return mIsWxFriendSpecial;
    }

    @Override
    public void onShareStatus(MessageReq req, int status, String desc) {
        handleShareStatus(req, status, desc);
    }

    public void handleShareStatus(MessageReq req, int status, String desc) {
        switch (status) {
            case 0:
                if (mSuccessListener != null) {
                    mSuccessListener.onShareSuccess();
                }
                break;
            case 5:
                APP.showToast("文件超过10M，无法分享");
                break;
            case 8:
                // There is no separate edit page: the share goes on as it is.
                ShareHandler handler = Share.getInstance().getmBase();
                if (handler != null) {
                    handler.send();
                }
                break;
            default:
                APP.showToast(desc);
                break;
        }
    }
}
