/*
 * Contract for delivering a result either as a Bundle of data or as a boolean status.
 */
package zalverel.callback;

import android.os.Bundle;

/**
 * 回调接口，用于返回结果
 */
public interface ResultCallback {

    void onData(Bundle data);

    void onStatus(boolean status);
}
