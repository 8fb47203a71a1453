/*
 * Resets playback for whichever book and chapter the manager holds when the task runs, not when it
 * was posted; posted after a failed token request when no fee is required.
 */
package app.listen;

public class TokenFailReloadTask implements Runnable {
    public final TokenRequestCallback callback;

    public TokenFailReloadTask(TokenRequestCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        AudioPlayManager.resetPlaybackStatic(this.callback.playManager,
                AudioPlayManager.getBookId(this.callback.playManager),
                AudioPlayManager.getChapterId(this.callback.playManager));
    }
}
