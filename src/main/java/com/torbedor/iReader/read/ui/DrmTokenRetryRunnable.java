package com.torbedor.iReader.read.ui;

/**
 * Posted when the DRM token of a chapter answers 20708 (the chapter must be bought) while the
 * reader listens along: the TWS manager is told so on a later handler turn.
 */
public class DrmTokenRetryRunnable implements Runnable {

    public final DrmTokenCallback owner;

    public DrmTokenRetryRunnable(DrmTokenCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The manager may be gone by the time this runs.
        if (owner.owner.twsManager != null) {
            owner.owner.twsManager.onDrmErrorNeedBuy(owner.chapterId);
        }
    }
}
