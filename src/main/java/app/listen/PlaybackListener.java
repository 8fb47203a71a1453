/*
 * Contract for a player's prepare, completion, error, position, state and buffering events.
 */
package app.listen;

public interface PlaybackListener {
    void onPrepared(int duration);

    void onCompletion();

    void onError(Exception exception);

    void onPositionChanged(int currentPosition, int bufferedPosition, int duration);

    void onStateChanged(int state);

    void onBufferingChanged(int percent);
}
