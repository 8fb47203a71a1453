// Stand-in for the AppLog device-id part of the APM Insight SDK (com.apm.applog), which no public
// registry serves, under the name the callers import. No AppLog instance runs here, so no device
// id is available.
package com.apm.applog;

public class TttT22t {

    /**
     * The AppLog instance for the app id: null, as none is started here.
     */
    public static TttT22t TttTt22(String appId) {
        return null;
    }

    /**
     * The device id of this instance: none.
     */
    public String TttTT2t() {
        return null;
    }
}
