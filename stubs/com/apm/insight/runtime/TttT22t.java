// Stand-in for the APM Insight crash SDK (com.apm.insight), which no public registry serves, under
// the name the callers import. The stand-in is never started and collects nothing.
package com.apm.insight.runtime;

public class TttT22t {

    /**
     * Whether the crash SDK has started: never, here.
     */
    public static boolean TttTtT2() {
        return false;
    }
}
