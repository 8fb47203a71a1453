// Stand-in for the iQiyi ad SDK (com.mcto.sspsdk), which no public registry serves.
// By default the SDK gets no oaid and may not read the app list.
package com.mcto.sspsdk;

public abstract class QyCustomMade {

    public String getOaid() {
        return null;
    }

    public boolean alist() {
        return false;
    }
}
