/*
 * Base callback for fee orders that receives DownloadState results. It has empty hooks for order
 * jumps, login jumps and login completion, jumpOrder returns true for any type, and subclasses
 * must implement processResult.
 */
package audio.fee;

import com.torbedor.iReader.voice.entity.ClubFeeBean;

import zalverel.callback.ActionCallback;

public abstract class  OrderCallback implements ActionCallback<DownloadState> {

    public void onJumpOrder(DownloadTask2 task) {
    }

    public void onJumpLogin(DownloadTask2 task) {
    }

    public void onLoginFinish(DownloadTask2 task) {
    }

    public boolean jumpOrder(String taskType) {
        return true;
    }

    public abstract boolean processResult(ClubFeeBean result);

}
