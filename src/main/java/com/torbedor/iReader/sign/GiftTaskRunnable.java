/*
 * Click handler for a gift task. It passes a CheckDrawRunnable to the view's after-login call,
 * which leads either to claiming the gift or to opening a page, and it reports the click itself.
 */
package com.torbedor.iReader.sign;

import com.torbedor.iReader.sign.ShelfNewUserModel.ActInfoBean;
import com.torbedor.iReader.sign.ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean;

public class GiftTaskRunnable implements Runnable {

    public final ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean gift;
    public final ShelfNewUserView view;
    public final ActInfoBean actInfo;
    public final TaskBean task;

    public GiftTaskRunnable(
            ShelfNewUserView view,
            ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean gift,
            ActInfoBean actInfo, TaskBean task) {

        this.view = view;
        this.gift = gift;
        this.actInfo = actInfo;
        this.task = task;
    }

    @Override
    public void run() {
        ShelfNewUserView.invokeDoAfterLogin(view, new CheckDrawRunnable(this));
        // The click is reported on every tap, whether or not the deferred action has run yet.
        view.reportClickEvent(task);
    }
}
