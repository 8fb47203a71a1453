/*
 * Receives timer callbacks and forwards them to a book reader fragment that it holds only weakly,
 * so the handler does not keep the fragment alive. onReady either stops text-to-speech or hands
 * the event to the fragment's twsManager, depending on SleepTimerHelper's state. onTick passes
 * each tick value to the reading window, but only while that window is showing.
 */
package app.tts;

import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowReadTTS;

import java.lang.ref.WeakReference;

import app.tws.callback.TtsTimeListener;

public class TtsTimeoutHandler implements TtsTimeListener {

    /**
     * Every callback checks this reference and returns without action once the fragment has been
     * collected.
     */
    public WeakReference<BookBrowserFragment> fragment;

    public TtsTimeoutHandler(BookBrowserFragment fragment) {
        this.fragment = new WeakReference<>(fragment);
    }

    @Override
    public void onReady() {
        if (fragment == null || fragment.get() == null) {
            return;
        }

        // The idle case is checked first. If neither state holds, or the matching member is null,
        // the event is dropped.
        if (SleepTimerHelper.isIdle() && fragment.get().ttsController != null) {
            fragment.get().ttsController.stopTtsWithReason(BID.TTSStopBy.timeout, true);
        } else if (SleepTimerHelper.isRunning() && fragment.get().twsManager != null) {
            fragment.get().twsManager.onTimeout();
        }
    }

    @Override
    public void onTick(long l) {
        if (fragment == null || fragment.get() == null) {
            return;
        }

        // A strong local keeps the fragment from being collected partway through the window
        // lookup.
        BookBrowserFragment f = fragment.get();
        // 900000004 is the id of the TTS window
        if (f.mControl != null && f.mControl.isShowing(900000004)) {
            AbsWindow window = f.mControl.getWindow(900000004);
            // A window under that id that is not a WindowReadTTS is ignored.
            if (window != null && window instanceof WindowReadTTS) {
                ((WindowReadTTS) window).setTimeout(l, false);
            }
        }
    }
}
