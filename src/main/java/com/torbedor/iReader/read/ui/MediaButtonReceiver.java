package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.TtsNew.TTSEntryUtils;

/**
 * Takes the headset and media buttons while the reader reads aloud and passes them to the reader:
 * play and pause, next and previous.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    // Reader messages of the read-aloud controls.
    public static final int MSG_TTS_NEXT = 90043;
    public static final int MSG_TTS_PREV = 90044;
    public static final int MSG_TTS_PAUSE = 90045;
    public static final int MSG_TTS_RESUME = 90046;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null || event.getAction() != KeyEvent.ACTION_UP) {
            return;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                APP.sendEmptyMessage(TTSEntryUtils.isTTSPlaying() ? MSG_TTS_PAUSE : MSG_TTS_RESUME);
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                APP.sendEmptyMessage(MSG_TTS_RESUME);
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                APP.sendEmptyMessage(MSG_TTS_PAUSE);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                APP.sendEmptyMessage(MSG_TTS_NEXT);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                APP.sendEmptyMessage(MSG_TTS_PREV);
                break;
            default:
                break;
        }
    }
}
