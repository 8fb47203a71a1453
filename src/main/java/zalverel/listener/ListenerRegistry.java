package zalverel.listener;

import java.util.ArrayList;

/**
 * Listeners that live as long as the bookshelf screen: registered while it runs, all dropped by
 * unregister when it is destroyed, so none keeps it alive.
 */
public class ListenerRegistry {

    public static ListenerRegistry instance;

    public final ArrayList<Object> listeners = new ArrayList<>();

    public static synchronized ListenerRegistry getInstance() {
        if (instance == null) {
            instance = new ListenerRegistry();
        }
        return instance;
    }

    public synchronized void register(Object listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Drops every registered listener.
     */
    public synchronized void unregister() {
        listeners.clear();
    }
}
