/*
 * Click handler for showing a gift. It wraps itself in an OpenUrlRunnable and hands that to
 * invokeDoAfterLogin, so opening the URL, the delayed relabel and the click report all go through
 * the login step.
 */
package com.torbedor.iReader.sign;

import com.torbedor.iReader.sign.ShelfNewUserModel.ActInfoBean;
import com.torbedor.iReader.sign.ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean;
import com.torbedor.iReader.sign.ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean;

public class ShowGiftRunnable implements Runnable {
    public final TaskBean task;
    public final GiftBean gift;
    public final ShelfNewUserView view;

    public ShowGiftRunnable(ShelfNewUserView view, TaskBean task, ActInfoBean.DayTaskBean.GiftBean gift) {
        this.view = view;
        this.task = task;
        this.gift = gift;
    }

    @Override
    public void run() {
        ShelfNewUserView.invokeDoAfterLogin(view, new OpenUrlRunnable(this));
    }
}
