/*
 * BaseNetwork subclass that passes type 0 to the base and only adds a name constant.
 */
package zalverel.network2;

import android.content.Context;

import zalverel.network.BaseNetwork;

public class HttpNetwork extends BaseNetwork {

    public static final String NETWORK_NAME = "anet.HttpNetwork";

    public HttpNetwork(Context context) {
        super(context, 0);
    }
}
