/*
 * Runs after login for GiftTaskRunnable. A gift that can be drawn is claimed through the view's
 * manager; any other gift opens a page URL built on PluginRely.URL_BASE_PHP.
 */
package com.torbedor.iReader.sign;

import com.torbedor.iReader.plugin.PluginRely;

public class CheckDrawRunnable implements Runnable {

    public final GiftTaskRunnable parent;

    public CheckDrawRunnable(GiftTaskRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        if (parent.gift.canDraw) {
            ShelfNewUserView.getManager(parent.view).useGift(parent.actInfo, parent.task, parent.gift);
        } else {
            ShelfNewUserView.invokeOpenUrl(
                    parent.view,
                    PluginRely.URL_BASE_PHP + "/zyam/app/app.php?ca=Perks.Index&Act=welfare"
            );
        }
    }
}
