/*
 * Receives chapter-order, purchase and login callbacks from ChapterOrderListener and forwards each
 * one to a TWSManager method. The manager is held through a weak reference. Before forwarding,
 * each handler checks whether the global TTS entry flag is set. Some handlers also accept the
 * event when the manager is active or its dialog flag is set. Each call re-reads the reference, so
 * an event that arrives after the manager is gone is dropped silently.
 */
package app.tws.callback;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.voice.entity.ChapterBean;
import audio.fee.DownloadTask2;
import app.listen.ChapterOrderListener;
import com.torbedor.iReader.read.TtsNew.TTSEntryUtils;

import java.lang.ref.WeakReference;

/**
 * 章节订购回调适配器：通过弱引用把回调转发给 TWSManager
 */
public class TtsManagerAdapter extends ChapterOrderListener {

    /**
     * The field is weak so this listener does not keep the manager alive. It is public and not
     * final, so it may be null or cleared, which is why every handler checks it first.
     */
    public WeakReference<TWSManager> managerRef;

    public TtsManagerAdapter(TWSManager manager) {
        this.managerRef = new WeakReference<>(manager);
    }

    /**
     * This is true only when the manager is still reachable and reports TTS as active. It serves
     * as the fallback gate when the global TTS flag is off.
     */
    private boolean isManagerReady() {
        return managerRef != null && managerRef.get() != null && managerRef.get().isTtsActive();
    }

    @Override
    public void onChapterFree(ChapterBean chapter) {
        // The event is dropped only when both gates fail: the global TTS flag is off and the
        // manager is not ready.
        if (!TTSEntryUtils.isInTTS() && !isManagerReady())
            return;
        if (managerRef != null && managerRef.get() != null) {
            managerRef.get().playFreeChapter();
        }
    }

    @Override
    public void onPayRequired(DownloadTask2 order, ChapterBean chapter) {
        // The dialog flag is read once and used twice: here as the fallback gate, and below as the
        // second argument, so the manager learns whether its dialog was showing.
        boolean isActive = managerRef != null && managerRef.get() != null && managerRef.get().isDialogShowingFlag();
        if (!TTSEntryUtils.isInTTS() && !isActive)
            return;
        // A null order is dropped even if the gate passed, so the chapter is never forwarded
        // without an order.
        if (order == null)
            return;
        if (managerRef != null && managerRef.get() != null) {
            managerRef.get().onBookChapterChanged(chapter, isActive);
        }
    }

    @Override
    public void onChapterPaid(ChapterBean chapter) {
        if (!TTSEntryUtils.isInTTS())
            return;
        if (managerRef != null && managerRef.get() != null) {
            managerRef.get().onSeekResult(chapter);
        }
    }

    @Override
    public void onChapterLocked(ChapterBean chapter) {
        if (!TTSEntryUtils.isInTTS())
            return;
        if (managerRef != null && managerRef.get() != null) {
            managerRef.get().onAudioPlayPre(chapter);
        }
    }

    @Override
    public void onLoginRequired(DownloadTask2 order, ChapterBean chapter) {
        // This uses the same gate and the same forwarding as the pay-required case, so both paths
        // reach onBookChapterChanged in the same way.
        boolean isActive = managerRef != null && managerRef.get() != null && managerRef.get().isDialogShowingFlag();
        if (!TTSEntryUtils.isInTTS() && !isActive)
            return;
        if (order == null)
            return;
        if (managerRef != null && managerRef.get() != null) {
            managerRef.get().onBookChapterChanged(chapter, isActive);
        }
    }

    @Override
    public void onOrderRequired(DownloadTask2 order, ChapterBean chapter) {
        // Only the order reaches the manager here; the chapter argument is ignored.
        if (!TTSEntryUtils.isInTTS() && !isManagerReady())
            return;
        if (order == null)
            return;
        if (managerRef != null && managerRef.get() != null) {
            managerRef.get().onPlayOrderResult(order);
        }
    }

    @Override
    public void onChapterReady(ChapterBean c) {
        if (!TTSEntryUtils.isInTTS() && !isManagerReady())
            return;
        if (managerRef != null && managerRef.get() != null) {
            managerRef.get().exitWithDefaultMessage();
        }
    }

    @Override
    public void onChapterPreview(ChapterBean chapter) {
        if (!TTSEntryUtils.isInTTS())
            return;
        if (managerRef != null && managerRef.get() != null) {
            managerRef.get().onChapterSelected(chapter);
        }
    }

    @Override
    public void onPlayStop() {
        if (!TTSEntryUtils.isInTTS())
            return;
        if (managerRef != null && managerRef.get() != null) {
            managerRef.get().clearListeners();
        }
    }

    /**
     * The manager hides progress first. Pausing depends on autoState. For example, onCancel(price,
     * 0) hides progress and then calls PluginRely.pauseBookClub, while onCancel(price, 1) only
     * hides progress. The price is not used. If the manager is gone, neither step runs.
     */
    public void onCancel(int price, int autoState) {
        if (!TTSEntryUtils.isInTTS() && !isManagerReady())
            return;
        if (managerRef != null && managerRef.get() != null) {
            managerRef.get().hideProgress();
            if (autoState == 0) {
                PluginRely.pauseBookClub();
            }
        }
    }

    @Override
    public void onSuccess(int price, int autoState) {
        if (!TTSEntryUtils.isInTTS() && !isManagerReady())
            return;
        if (managerRef != null && managerRef.get() != null) {
            // The price and autoState are passed to resumeAt unchanged.
            managerRef.get().resumeAt(price, autoState);
        }
    }

    @Override
    public void onFail(int price, int autoState) {
        if (!TTSEntryUtils.isInTTS() && !isManagerReady())
            return;
        if (managerRef != null && managerRef.get() != null) {
            managerRef.get().onAudioBuyFailed(price, autoState);
        }
    }

    @Override
    public void onProgressUpdate(int index, int status) {
        if (!TTSEntryUtils.isInTTS() && !isManagerReady())
            return;
        if (managerRef != null && managerRef.get() != null) {
            // The index and status are passed to the manager's purchase-needed handler unchanged.
            managerRef.get().onAudioDrmNeedBuy(index, status);
        }
    }

    @Override
    public void onRetry() {
        if (!TTSEntryUtils.isInTTS())
            return;
        if (managerRef != null && managerRef.get() != null) {
            managerRef.get().retryPlay();
        }
    }

    @Override
    public void onLoginCancel() {
        if (!TTSEntryUtils.isInTTS())
            return;
        if (managerRef != null && managerRef.get() != null) {
            managerRef.get().resetPlaybackHooks();
        }
    }

    @Override
    public boolean checkPlayable(int positionA, int positionB, int bookId) {
        return managerRef != null && managerRef.get() != null
                && managerRef.get().onDrmBuyResult(positionA, positionB, bookId);
    }

    @Override
    public void onDismiss(){
        if (!TTSEntryUtils.isInTTS())
            return;
        if (managerRef != null && managerRef.get() != null) {
            managerRef.get().onActivityExitRequest();
        }
    }

    @Override
    public void onStatusChanged(int status) {
        // The status is forwarded only while the global TTS flag is set. There is no fallback gate
        // on manager readiness here.
        if (!TTSEntryUtils.isInTTS())
            return;
        if (managerRef != null && managerRef.get() != null) {
            managerRef.get().setPlayStatus(status);
        }
    }
}
