/*
 * Sets up the progress-bar button for the login task. It enables the button, shows the gift's
 * button text and installs a LoginCheckRunnable that reads this instance's view and task when
 * tapped.
 */
package com.torbedor.iReader.sign;

import com.torbedor.iReader.sign.ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean;
import com.torbedor.iReader.sign.ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean;

public class LoginTaskRunnable implements Runnable {

    public final GiftBean gift;
    public final TaskBean task;
    public final ShelfNewUserView view;

    public LoginTaskRunnable(ShelfNewUserView view, GiftBean gift, TaskBean task) {
        this.view = view;
        this.gift = gift;
        this.task = task;
    }

    @Override
    public void run() {
        ShelfNewUserView.getProgressBar(view).setState(NewUserReadTimeProgressBar.ProgressState.ENABLE);
        ShelfNewUserView.getProgressBar(view).setText(gift.buttonText);
        ShelfNewUserView.invokeSetButtonAction(view, new LoginCheckRunnable(this));
    }
}
