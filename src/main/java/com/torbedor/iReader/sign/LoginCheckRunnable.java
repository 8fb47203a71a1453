/*
 * Button action for the login task. It records "login" as finished in both branches, opens login
 * only when the user is not logged in, and then reports the click.
 */
package com.torbedor.iReader.sign;

import com.torbedor.iReader.plugin.PluginRely;

public class LoginCheckRunnable implements Runnable {

    public final LoginTaskRunnable parent;

    public LoginCheckRunnable(LoginTaskRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        if (PluginRely.isLoginSuccess()) {
            ShelfNewUserView.getManager(parent.view).addFinishedTask("login");
        } else {
            ShelfNewUserView.getManager(parent.view).addFinishedTask("login");
            ShelfNewUserView.invokeLogin(parent.view);
        }
        parent.view.reportClickEvent(parent.task);
    }
}
