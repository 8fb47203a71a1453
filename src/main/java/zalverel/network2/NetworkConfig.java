/*
 * BaseNetworkConfig subclass that sets the inherited mType to 0 after the base constructor.
 */
package zalverel.network2;

import android.content.Context;

import zalverel.netconfig.BaseNetworkConfig;

public class NetworkConfig extends BaseNetworkConfig {

    public NetworkConfig(Context context) {
        super(context);
        mType = 0;
    }

}
