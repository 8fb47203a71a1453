// Stand-in for the Volcengine playerkit (com.bytedance.playerkit), which no public registry serves:
// the event that carries how much is buffered, in percent.
package com.bytedance.playerkit.player.event;

import com.bytedance.playerkit.utils.event.Event;

public class InfoBufferingUpdate extends Event {

    public final int percent;

    public InfoBufferingUpdate(int code, int percent) {
        super(code);
        this.percent = percent;
    }
}
