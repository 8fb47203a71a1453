// Stand-in for the Volcengine playerkit (com.bytedance.playerkit), which no public registry serves:
// the view a video plays in. No player is made here, so player() is null and startPlayback
// plays nothing.
package com.bytedance.playerkit.player.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bytedance.playerkit.player.Player;

import java.util.ArrayList;
import java.util.List;

public class VideoView extends FrameLayout {

    public interface VideoViewListener {
        void onVideoViewBindController(PlaybackController controller);

        void onVideoViewUnbindController(PlaybackController controller);

        void onVideoViewClick(VideoView videoView);
    }

    private final List<VideoViewListener> listeners = new ArrayList<>();
    private int displayMode;
    private int displayViewType;
    private int playScene;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addVideoViewListener(VideoViewListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void selectDisplayView(int displayViewType) {
        this.displayViewType = displayViewType;
    }

    public void setPlayScene(int playScene) {
        this.playScene = playScene;
    }

    /**
     * The player bound to this view: none here.
     */
    public Player player() {
        return null;
    }

    /**
     * There is no player, so nothing starts.
     */
    public void startPlayback() {
    }
}
