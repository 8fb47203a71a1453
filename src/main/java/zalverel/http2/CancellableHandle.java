/*
 * Cancels the attached ChannelCanceler when one is set; cancel() never changes the public canceled
 * flag.
 */
package zalverel.http2;

import android.support.annotation.Nullable;

public class CancellableHandle implements Cancelable {

    @Nullable
    public ChannelCanceler call;

    public boolean canceled = false;

    @Override
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }

}
