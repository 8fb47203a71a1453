/*
 * Handles taps on the TTS floating view. Closing clears ttsFloatShown, a cover tap opens the TTS
 * page, and a status tap may show a video unlock prompt. The boolean results go back to the
 * floating view.
 */
package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.adThird.AdStatistics;
import com.torbedor.iReader.read.TtsNew.TTSEntryUtils;
import com.torbedor.iReader.read.TtsNew.floatView.TTSFloatingView;

import video.VideoUnlockManager;

class BookBrowserFragment$MenuBuilder$FloatClickListener implements TTSFloatingView.OnFloatClickListener {
    final BookBrowserFragment$MenuBuilder builder;

    BookBrowserFragment$MenuBuilder$FloatClickListener(BookBrowserFragment$MenuBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onFloatCloseClick() {
        builder.fragment.ttsFloatShown = false;
        // ttsFloatShown is cleared for every book; the click is reported only for listenable
        // books.
        if (!builder.fragment.isListenableBook()) {
            return;
        }
        AdStatistics.onTtsFloatClick();
    }

    @Override
    public boolean onFloatCoverClick() {
        // Returns false without opening the page when the float is not marked shown but TTS is
        // active.
        if (!builder.fragment.ttsFloatShown && builder.fragment.isTtsActive()) {
            return false;
        }
        builder.fragment.openTtsPage();
        return true;
    }

    @Override
    public boolean onFloatStatusClick() {
        // 检查TTS是否准备就绪和视频解锁状态
        if (!TTSEntryUtils.isTTSReady() && !VideoUnlockManager.getInstance().isUnlocked()) {
            // The prompt is shown and true returned only when TTS is not ready and video is not
            // unlocked; if either holds, this step is skipped.
            builder.fragment.showVideoUnlock("VIDEOFREE", "VIDEOUNLOCKTIME", true);
            return true;
        }

        if (!builder.fragment.isListenableBook()) {
            return false;
        }

        // A listenable book gets the click reported, but false is returned just as for a book that
        // cannot be listened to.
        AdStatistics.onTtsFloatClick();
        return false;
    }
}
