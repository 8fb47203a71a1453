// Stand-in for the iQiyi ad SDK (com.mcto.sspsdk), which no public registry serves.
// It initialises and its client has no ads to give.
package com.mcto.sspsdk;

import android.content.Context;

public class QySdk {

    private static QyClient client;

    public static void init(Context context, QySdkConfig config) {
        client = new QyClient() {
        };
    }

    /**
     * Null until init has run.
     */
    public static QyClient getAdClient() {
        return client;
    }
}
