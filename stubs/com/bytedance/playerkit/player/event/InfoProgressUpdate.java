// Stand-in for the Volcengine playerkit (com.bytedance.playerkit), which no public registry serves:
// the event that carries the playback position.
package com.bytedance.playerkit.player.event;

import com.bytedance.playerkit.utils.event.Event;

public class InfoProgressUpdate extends Event {

    public final long currentPosition;
    public final long duration;

    public InfoProgressUpdate(int code, long currentPosition, long duration) {
        super(code);
        this.currentPosition = currentPosition;
        this.duration = duration;
    }
}
