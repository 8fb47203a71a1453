/*
 * Holds one lazily created MediaPlayer in a process-wide singleton; getPlayer creates it on
 * demand, and release stops and frees it, clearing the field so the next getPlayer builds a new
 * one.
 */
package app.core;

import android.media.MediaPlayer;

public class SoundPlayer {
    public static SoundPlayer sInstance;

    public MediaPlayer player;

    public final static SoundPlayer getInstance() {
        if (sInstance == null) {
            // The second null check inside the lock keeps two racing callers from each creating an
            // instance.
            synchronized (SoundPlayer.class) {
                if (sInstance == null) {
                    sInstance = new SoundPlayer();
                }
            }
        }
        return sInstance;
    }

    public boolean isPlaying() {
        // False when no player exists, without creating one.
        return player != null && player.isPlaying();
    }

    public MediaPlayer getPlayer() {
        if (player == null) {
            // system MediaPlayer
            player = new MediaPlayer();
        }
        return player;
    }

    public void release() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                // not prepared or started yet; release below still frees it
            }
            player.release();
            player = null;
        }
    }

}
