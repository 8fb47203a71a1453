package app.listen;

import com.torbedor.iReader.voice.entity.AlbumAssetBean;

import app.voice.download.DownloadMigrator;

/**
 * Runs on the manager's handler after a successful token request. If the manager is still on the
 * requested chapter, it stores token, type, quality and VIP code as an album asset, updates the
 * manager's token type and current chapter token, then retries playback.
 */
public class TokenSaveTask implements Runnable {
    public final String token;
    public final String tokenType;
    public final TokenRequestCallback callback;

    public TokenSaveTask(TokenRequestCallback callback, String token, String tokenType) {
        this.callback = callback;
        this.token = token;
        this.tokenType = tokenType;
    }

    @Override
    public void run() {
        // The key must equal "<bookId>_<chapterId>_play" for the manager's current ids, e.g.
        // "12_5_play" for book 12 chapter 5; otherwise the token belongs to a chapter no longer
        // playing and is dropped.
        if (!this.callback.key.equals(AudioPlayManager.getBookId(this.callback.playManager) + "_"
                + AudioPlayManager.getChapterId(this.callback.playManager) + "_play")) {
            return;
        }
        AlbumAssetBean asset = new AlbumAssetBean();
        asset.mAlbumId = AudioPlayManager.getBookId(this.callback.playManager);
        asset.mAudioId = AudioPlayManager.getChapterId(this.callback.playManager);
        asset.mToken = this.token;
        asset.mTokenType = tokenType;
        asset.mQuality = this.callback.quality;
        asset.mVipCode = AudioPlayManager.getVipCode(this.callback.playManager);
        DownloadMigrator.getInstance().getFileManager(AudioPlayManager.getPlayerType(this.callback.playManager))
                .saveAlbumAsset(asset);
        AudioPlayManager.setTokenType(this.callback.playManager, tokenType);
        this.callback.playManager.currentChapter.mToken = this.token;
        AudioPlayManager.retryPlayback(this.callback.playManager);
    }
}
