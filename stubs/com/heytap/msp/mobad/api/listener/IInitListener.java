// Stand-in for the HeyTap (OPPO) mobad SDK (com.heytap.msp.mobad), which no public registry serves.
package com.heytap.msp.mobad.api.listener;

public interface IInitListener {
    void onSuccess();

    void onFailed(String msg);
}
