/*
 * Exposes an HttpChannel as a Cancelable; cancel forwards to the channel and does nothing when it
 * was built with null.
 */
package zalverel.http2;

import android.support.annotation.Nullable;

import com.torbedor.net.HttpChannel;

public class ChannelCanceler implements Cancelable {

    @Nullable
    public HttpChannel channel;

    public ChannelCanceler(@Nullable HttpChannel channel) {
        this.channel = channel;
    }

    @Override
    public void cancel() {
        if (channel != null) {
            channel.cancel();
        }
    }
}
