/*
 * Channel plugin with id 3 and key "yunba" whose name is read from the YUNBA_APPKEY manifest
 * meta-data; it reports itself disabled, and its init, event, start and release hooks all do
 * nothing.
 */
package zalverel.push;

import android.content.Context;

public class ShelfGroup extends ChannelPlugin {

    @Override
    public int getChannelId() {
        return 3;
    }

    @Override
    public String getChannelKey() {
        return "yunba";
    }

    @Override
    public String getChannelName() {
        return AppUtil.getMetaData("YUNBA_APPKEY");
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void initChannel(Context context) {

    }

    @Override
    public void handleEvent(Context context, String intent) {

    }

    @Override
    public void onStart(Context context) {
    }

    @Override
    public void onRelease(Context context) {

    }

}
