// Stand-in for the Baidu mobads SDK (com.baidu.mobads), which no public registry serves:
// it initialises and has no ads to give.
package com.baidu.mobads.sdk.api;

import android.content.Context;

public class BDAdConfig {

    private static boolean initialized;

    public final String appsid;

    BDAdConfig(String appsid) {
        this.appsid = appsid;
    }

    public void init() {
        initialized = true;
    }

    public static class Builder {
        private String appsid;

        public Builder setAppsid(String appsid) {
            this.appsid = appsid;
            return this;
        }

        public BDAdConfig build(Context context) {
            return new BDAdConfig(appsid);
        }
    }
}
