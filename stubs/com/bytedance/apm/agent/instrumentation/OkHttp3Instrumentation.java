// Stand-in for the APM network instrumentation (com.bytedance.apm), which no public registry serves:
// it builds the client as it is, without monitoring.
package com.bytedance.apm.agent.instrumentation;

import okhttp3.OkHttpClient;

public class OkHttp3Instrumentation {

    public static OkHttpClient build(OkHttpClient.Builder builder) {
        return builder.build();
    }
}
