package com.torbedor.iReader.voice.media;

import android.content.Context;
import android.media.AudioManager;

import com.torbedor.iReader.app.APP;

/**
 * Asks for the audio focus for the player: the player pauses while another app takes it for a
 * while and plays on when it comes back; it stops when the focus is taken for good.
 */
public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {

    private final IFocusPlayer mPlayer;
    private boolean mPausedByLoss;

    public AudioFocusManager(IFocusPlayer player) {
        mPlayer = player;
    }

    public boolean requestFocus() {
        AudioManager manager = (AudioManager) APP.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        return manager != null && manager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mPlayer.isPlaying()) {
                    mPausedByLoss = true;
                    mPlayer.pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mPausedByLoss) {
                    mPausedByLoss = false;
                    mPlayer.start();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                mPausedByLoss = false;
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
                break;
            default:
                break;
        }
    }
}
