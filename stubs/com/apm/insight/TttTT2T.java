// Stand-in for the APM Insight crash SDK (com.apm.insight), which no public registry serves, under
// the name the callers import. The stand-in is never started, so it holds no context.
package com.apm.insight;

import android.content.Context;

public class TttTT2T {

    /**
     * The context the SDK was started with: null, as it never starts here.
     */
    public static Context TttTtt2() {
        return null;
    }
}
