/*
 * Changes the gift's button text to a fixed label and shows that label on the progress bar.
 */
package com.torbedor.iReader.sign;

public class SetButtonTextRunnable implements Runnable {

    public final OpenUrlRunnable parent;

    public SetButtonTextRunnable(OpenUrlRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        // Storing the label in the gift as well means that anything reading gift.buttonText later
        // gets the new label.
        parent.parent.gift.buttonText = "查看礼包";
        ShelfNewUserView.getProgressBar(parent.parent.view).setText("查看礼包");
    }
}
