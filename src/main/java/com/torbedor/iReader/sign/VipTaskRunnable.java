/*
 * Click handler for the vip task. It defers VipReportRunnable through the view's after-login call
 * and reports the click right away.
 */
package com.torbedor.iReader.sign;

import com.torbedor.iReader.sign.ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean;

public class VipTaskRunnable implements Runnable {

    public final TaskBean task;
    public final ShelfNewUserView view;

    public VipTaskRunnable(ShelfNewUserView view, TaskBean task) {
        this.view = view;
        this.task = task;
    }

    @Override
    public void run() {
        ShelfNewUserView.invokeDoAfterLogin(view, new VipReportRunnable(this));
        view.reportClickEvent(task);

    }
}
