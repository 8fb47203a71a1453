/*
 * Runs after login for VipTaskRunnable: it records "vip" as a finished task and then opens the
 * task URL.
 */
package com.torbedor.iReader.sign;

public class VipReportRunnable implements Runnable {

    public final VipTaskRunnable parent;

    public VipReportRunnable(VipTaskRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        ShelfNewUserView.getManager(parent.view).addFinishedTask("vip");
        ShelfNewUserView.invokeOpenUrl(parent.view, parent.task.url);
    }
}
