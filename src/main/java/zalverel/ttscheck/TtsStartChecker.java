package zalverel.ttscheck;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.core;

import zalverel.tts.TtsPlaybackController;

/**
 * Whether reading aloud can start: a TTS controller, an open book and a position to start from.
 */
public class TtsStartChecker {

    private static final TtsStartChecker INSTANCE = new TtsStartChecker();

    public static TtsStartChecker getInstance() {
        return INSTANCE;
    }

    public boolean canStart(TtsPlaybackController tts, core layoutCore, String readPosition) {
        return tts != null && layoutCore != null && layoutCore.isBookOpened() && !TextUtils.isEmpty(readPosition);
    }
}
