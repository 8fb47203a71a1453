// Stand-in for the Volcengine playerkit (com.bytedance.playerkit), which no public registry serves:
// a playback event, known by its code.
package com.bytedance.playerkit.utils.event;

public class Event {

    private final int code;

    public Event(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    public <T extends Event> T cast(Class<T> clazz) {
        return clazz.cast(this);
    }
}
