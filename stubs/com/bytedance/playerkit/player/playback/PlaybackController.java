// Stand-in for the Volcengine playerkit (com.bytedance.playerkit), which no public registry serves:
// binds a player to a VideoView and sends the playback events to its listeners. The stand-in
// makes no player, so no playback event is sent by itself.
package com.bytedance.playerkit.player.playback;

import com.bytedance.playerkit.utils.event.Dispatcher;

public class PlaybackController {

    private final Dispatcher dispatcher = new Dispatcher();

    public void addPlaybackListener(Dispatcher.EventListener listener) {
        dispatcher.addEventListener(listener);
    }

    public void removePlaybackListener(Dispatcher.EventListener listener) {
        dispatcher.removeEventListener(listener);
    }
}
