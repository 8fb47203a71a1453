/*
 * Button action for the edit-profile task. A logged-in user gets the task recorded as finished and
 * its URL opened, while anyone else is sent to login; the click is reported in both cases.
 */
package com.torbedor.iReader.sign;

import com.torbedor.iReader.plugin.PluginRely;

public class EditInfoCheckRunnable implements Runnable {

    public final EditInfoTaskRunnable parent;

    public EditInfoCheckRunnable(EditInfoTaskRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        if (PluginRely.isLoginSuccess()) {
            ShelfNewUserView.getManager(parent.view).addFinishedTask("editUserInfo");
            ShelfNewUserView.invokeOpenUrl(parent.view, parent.task.url);
        } else {
            ShelfNewUserView.invokeLogin(parent.view);
        }
        parent.view.reportClickEvent(parent.task);
    }
}
