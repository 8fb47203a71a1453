/*
 * Runs after login for ShowGiftRunnable. It opens the task URL, schedules SetButtonTextRunnable to
 * relabel the button and reports the click.
 */
package com.torbedor.iReader.sign;

public class OpenUrlRunnable implements Runnable {
    public final ShowGiftRunnable parent;

    public OpenUrlRunnable(ShowGiftRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        ShelfNewUserView.invokeOpenUrl(parent.view, parent.task.url);
        // View.postDelayed queues the relabel on the UI thread 1000 ms after the URL is opened.
        ShelfNewUserView.getProgressBar(parent.view).postDelayed(
                new SetButtonTextRunnable(this), 1000
        );
        parent.view.reportClickEvent(parent.task);
    }
}
