// Stand-in for the Volcengine playerkit (com.bytedance.playerkit), which no public registry serves:
// keeps the listeners that playback events go to.
package com.bytedance.playerkit.utils.event;

import java.util.ArrayList;
import java.util.List;

public class Dispatcher {

    public interface EventListener {
        void onEvent(Event event);
    }

    private final List<EventListener> listeners = new ArrayList<>();

    public void addEventListener(EventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeEventListener(EventListener listener) {
        listeners.remove(listener);
    }
}
