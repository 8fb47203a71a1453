// Stand-in for the Volcengine playerkit (com.bytedance.playerkit), which no public registry serves:
// the player the callers drive and ask for its state.
package com.bytedance.playerkit.player;

public interface Player {

    boolean isInPlaybackState();

    boolean isPaused();

    boolean isCompleted();

    void start();

    void pause();

    void seekTo(long position);

    void setSpeed(float speed);

    long getCurrentPosition();

    long getDuration();

    int getBufferedPercentage();
}
