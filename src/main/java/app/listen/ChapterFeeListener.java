/*
 * Handles the fee, login and order outcomes for one chapter the play manager asked to load, with
 * chapter, manager, fee type and start percent fixed at construction. Most callbacks first check
 * that the event's book and chapter match this chapter. They then either write the returned token,
 * URL and preview data onto the chapter or reset playback through AudioPlayManager's static
 * helpers. On success it replays a URL, plays a local file after saving its token, or streams; a
 * preview result instead starts the preview at a scaled position. Only fee type 7 enables the pay
 * toast, guide and preview branches.
 */
package app.listen;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.ClubFeeBean;

import app.voice.download.DownloadMigrator;
import audio.fee.DownloadState;
import audio.fee.DownloadTask2;
import audio.fee.OrderCallback;
import app.util2.StringUtils;

public class ChapterFeeListener extends OrderCallback {
    public final ChapterBean chapter;
    public final AudioPlayManager playManager;
    public final int feeType;
    /**
     * Position handed to every playUrl and playStream call on success; the preview start uses the
     * chapter's own percent instead.
     */
    public final float startPercent;

    public ChapterFeeListener(AudioPlayManager manager, ChapterBean chapter, int feeType, float startPercent) {
        this.playManager = manager;
        this.chapter = chapter;
        this.feeType = feeType;
        this.startPercent = startPercent;
    }

    @Override
    public void onJumpLogin(DownloadTask2 task) {
        // Only fee type 7 reacts: the chapter is dispatched, and while the task is unfinished the
        // user sees the pay toast and, if the chapter asks for it, guide 4.
        if (this.feeType == 7) {
            AudioPlayManager.dispatchChapter(this.playManager, task, this.chapter);
            if (!task.isFinished) {
                PluginRely.showToast(R.string.str_voice_need_pay);
                if (chapter.needPlayFeeGuide) {
                    AudioPlayManager.getInstance().playGuide(4, true);
                }
            }
        }
    }

    @Override
    public void onJumpOrder(DownloadTask2 task) {
        // The base handling runs before the playing status is notified; the rest mirrors
        // onJumpLogin but notifies instead of dispatching.
        super.onJumpOrder(task);
        if (this.feeType == 7) {
            AudioPlayManager.notifyChapterPlayingStatic(this.playManager, task, this.chapter);
            if (!task.isFinished) {
                PluginRely.showToast(R.string.str_voice_need_pay);
                if (chapter.needPlayFeeGuide) {
                    AudioPlayManager.getInstance().playGuide(4, true);
                }
            }
        }
    }

    @Override
    public void onLoginFinish(DownloadTask2 task) {
        super.onLoginFinish(task);
        AudioPlayManager.handleLoginFinish(this.playManager, task, this.chapter);
    }

    @Override
    public boolean processResult(ClubFeeBean item) {
        // A result for a book or chapter the manager is no longer on returns true at once, without
        // changing the chapter.
        if (AudioPlayManager.getBookId(this.playManager) == this.chapter.mBookId
                && AudioPlayManager.getChapterId(this.playManager) == this.chapter.mChapterId) {
            int lastState = item.mStatus;
            // Status 3 is the one status not recorded as played, and it is also the only status
            // that can lead to the preview or free-chapter handling below.
            if (lastState != 3) {
                AudioPlayManager.recordPlayedChapter(this.playManager, this.chapter.mBookId, this.chapter.mChapterId,
                        lastState);
            }
            if (this.feeType == 7 && item.mStatus == 3) {
                this.chapter.isPreview = "Y".equals(item.isPreview);
                if (this.chapter.isPreview && !StringUtils.isNullString(item.preAudioUrl)) {
                    this.chapter.preAudioUrl = item.preAudioUrl;
                    this.chapter.preAudioDuration = item.preAudioDuration;
                    this.chapter.mDuration = item.audioDuration;
                    // Maps the position within the full audio onto the preview: chapter percent
                    // 0.1 of a 600-second track with a 120-second preview gives 0.1 * 600 / 120 =
                    // 0.5.
                    float percent = this.chapter.percent * this.chapter.mDuration / this.chapter.preAudioDuration;
                    // 试听部分已播完
                    if (percent >= 0.99999f) {
                        try {
                            this.playManager.playGuide(1, true);
                            if (this.chapter != null) {
                                AudioPlayManager.resetPlaybackStatic(this.playManager, this.chapter.mBookId,
                                        this.chapter.mChapterId);
                            }
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                        return false;
                    }
                    this.playManager.player.playPreview(this.chapter.preAudioUrl, percent);
                    return true;
                } else if (this.chapter.playFree) {
                    AudioPlayManager.getHandler(this.playManager).post(new ChapterReloadTask(this));
                    return true;
                }
            }
            // Same chapter but none of the branches above applied, so the result is false.
            return false;
        }
        return true;
    }

    @Override
    public void onActionCancel(DownloadState state) {
        if (this.chapter.mBookId == state.bookId && this.chapter.mChapterId == state.getFirstChapterId()) {
            // The reset is skipped while the player reports state 3.
            if (this.playManager.player.getState() != 3) {
                AudioPlayManager.resetPlaybackStatic(this.playManager, state.bookId, state.getFirstChapterId());
            }
        }
    }

    @Override
    public void onActionFailed(DownloadState state) {
        // Failures for any other chapter are ignored; a matching one is reported as a play error
        // carrying the state's error.
        if (state.bookId != this.chapter.mBookId || state.getFirstChapterId() != this.chapter.mChapterId) {
            return;
        }
        AudioPlayManager.reportPlayError(this.playManager, this.chapter.mBookId, this.chapter.mChapterId, state
                .error);
    }

    @Override
    public void onActionSuccess(DownloadState state) {
        // Token type and VIP code are taken from any non-null state, even one for another chapter,
        // before the chapter match is checked.
        if (state != null) {
            AudioPlayManager.setTokenType(this.playManager, state.mediaType);
            AudioPlayManager.setVipCode(this.playManager, state.type);
        }
        if (state != null && this.chapter.mBookId == state.bookId
                && this.chapter.mChapterId == state.getFirstChapterId()) {
            this.chapter.mToken = state.token;
            this.chapter.mMediaUrl = state.mediaUrl;
            this.chapter.isBuy = true;
            // The state's redirectChapterId is stored as the chapter's quality and pushed to the
            // manager.
            this.chapter.mQuality = state.redirectChapterId;
            AudioPlayManager.setQuality(this.playManager, this.chapter.mQuality);
            // If the user stopped playback meanwhile, the chapter keeps its new token and URL, but
            // playback is reset and no listener is notified.
            if (AudioPlayManager.isUserStopped(this.playManager)) {
                AudioPlayManager.resetPlaybackStatic(this.playManager, state.bookId, state.getFirstChapterId());
                return;
            }
            this.playManager.notifyFeeTaskLoaded(this.chapter);
            // With play type 1 and status 3, the URL is replayed only when the player is in state
            // 3; otherwise the player stops.
            if ((this.playManager.player.getPlayType() == 1) && (state.status == 3)) {
                if (this.playManager.player.getState() == 3) {
                    this.playManager.player.playUrl(this.chapter.mMediaUrl, this.chapter.mToken,
                            this.startPercent);
                } else {
                    this.playManager.player.stop();
                }
            } else if (FILE.isExist(this.chapter.mFilePath)) {
                // 本地已有文件，先保存token再播放
                AlbumAssetBean album = new AlbumAssetBean();
                album.mAlbumId = AudioPlayManager.getBookId(this.playManager);
                album.mAudioId = AudioPlayManager.getChapterId(this.playManager);
                album.mToken = this.chapter.mToken;
                album.mTokenType = AudioPlayManager.getTokenType(this.playManager);
                DownloadMigrator.getInstance().getFileManager(AudioPlayManager.getPlayerType(this.playManager))
                        .saveAlbumAsset(album);
                this.playManager.player.playUrl(this.chapter.mFilePath, this.chapter.mToken,
                        this.startPercent);
            } else {
                // Without a local file the media URL is streamed, and the state's cache flag is
                // applied after the stream call.
                this.playManager.player.playStream(this.chapter.mMediaUrl,
                        this.chapter.mToken, this.startPercent, 0, false);
                this.playManager.player.setCacheAsset(state.isCacheAsset);
            }
        }
    }

}
