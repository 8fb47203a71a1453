/*
 * Sets up the progress-bar button for a task that leads to the book store. It enables the button,
 * shows the gift's button text and installs a BookStoreJumpRunnable as the tap action.
 */
package com.torbedor.iReader.sign;

import com.torbedor.iReader.sign.ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean;
import com.torbedor.iReader.sign.ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean;

public class EnableTaskRunnable implements Runnable {

    public final TaskBean task;
    public final GiftBean gift;
    public final ShelfNewUserView view;

    public EnableTaskRunnable(ShelfNewUserView view, GiftBean gift, TaskBean task) {
        this.view = view;
        this.gift = gift;
        this.task = task;
    }

    @Override
    public void run() {
        ShelfNewUserView.getProgressBar(view).setState(NewUserReadTimeProgressBar.ProgressState.ENABLE);
        ShelfNewUserView.getProgressBar(view).setText(gift.buttonText);
        // The enable state and the label are set the same way as in the login and edit-profile
        // setups; only the installed action differs.
        ShelfNewUserView.invokeSetButtonAction(view, new BookStoreJumpRunnable(this));
    }
}
