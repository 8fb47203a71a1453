/*
 * Keeps a registry of receivers, each paired with the IntentFilter it was registered with, and
 * delivers intents to them directly on the caller's thread instead of through the system.
 * Receivers are held by weak reference, so one that is no longer referenced elsewhere stops
 * getting intents, and unregistering sweeps such cleared entries out. Every operation locks the
 * map itself, so registration, removal and dispatch do not interleave. The ordered send ranks
 * matching receivers by their filter priority and lets any one of them stop the chain.
 */
package com.torbedor.iReader.idea;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ActionObservable {

    /* ActionReceiver 与其 IntentFilter 的映射 */
    public final ConcurrentHashMap<WeakReference<ActionReceiver>, IntentFilter> mObservers = new ConcurrentHashMap<WeakReference<ActionReceiver>, IntentFilter>();

    /**
     * Keys are new WeakReference objects, which compare by identity, so a receiver cannot be found
     * with containsKey; instead this walks every key and compares ref.get() with ==.
     */
    private boolean containsReceiver(ActionReceiver observer) {
        for (WeakReference<ActionReceiver> ref : mObservers.keySet()) {
            if (ref != null && ref.get() == observer) {
                return true;
            }
        }
        return false;
    }

    /* 注册 一个 broadcast action */
    public void registerBroadcastReceiver(ActionReceiver observer, IntentFilter filter) {
        if (observer == null || filter == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (mObservers) {
            // A receiver may be registered only once; to change its filter, unregister it and
            // register it again.
            if (containsReceiver(observer)) {
                throw new IllegalStateException("Observer " + observer + " is already registered.");
            }
            WeakReference<ActionReceiver> reference = new WeakReference<ActionReceiver>(observer);
            mObservers.put(reference, filter);
        }
    }

    /* 反注册所有的 broadcast action */
    public void unregisterAll() {
        synchronized (mObservers) {
            mObservers.clear();
        }
    }

    /* 取消注册 针对指定 broadcast action 次数可能多次 */
    public void unregisterBroadcastReceiver(ActionReceiver observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (mObservers) {
            Iterator<WeakReference<ActionReceiver>> it = mObservers.keySet().iterator();
            while (it.hasNext()) {
                WeakReference<ActionReceiver> weakObserver = it.next();
                // Besides the given receiver, this also removes entries whose receiver has been
                // garbage collected, so a call for any one receiver also tidies the map.
                if (weakObserver == null || weakObserver.get() == null || weakObserver.get() == observer) {
                    it.remove();
                }
            }
        }
    }

    /* 发送 */
    public void sendBroadcast(Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException(" intent 不能为null");
        }
        // The lock is held while receivers run. Because the lock is reentrant and the map's
        // iterator does not throw on concurrent change, a receiver may register or unregister on
        // the same thread, while other threads calling in wait until dispatch ends.
        synchronized (mObservers) {
            IntentFilter filter;
            String action = intent.getAction();
            for (WeakReference<ActionReceiver> ref : mObservers.keySet()) {
                if (ref != null && ref.get() != null) {
                    filter = mObservers.get(ref);
                    if (filter != null) {
                        if (filter.hasAction(action)) {
                            // The Context argument is always null here, so onReceive
                            // implementations must not rely on it.
                            ref.get().onReceive(null, intent);
                        }
                    }
                }
            }
        }
    }

    /* 发送有序广播 */
    public boolean sendOrderedBroadcast(Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException(" intent 不能为null");
        }
        synchronized (mObservers) {
            boolean broadcastAbort = false;
            IntentFilter filter;
            String action = intent.getAction();
            Iterator<WeakReference<ActionReceiver>> iterator = mObservers.keySet().iterator();
            List<ActionReceiver> list = new ArrayList<>();
            WeakReference<ActionReceiver> ref;
            while (iterator.hasNext()) {
                ref = iterator.next();
                if (ref != null && ref.get() != null) {
                    filter = mObservers.get(ref);
                    if (filter != null && filter.hasAction(action)) {
                        // Copies the filter's priority into the receiver so compareTo can rank it;
                        // the value stays on the receiver after the send.
                        ActionReceiver.setPriority(ref.get(), filter.getPriority());
                        list.add(ref.get());
                    }
                }
            }
            // 按优先级从高到低排序，同优先级的接收者都保留
            Collections.sort(list);
            // Example: filters with priorities 10, 0 and 10 give the order 10, 10, 0. The sort is
            // stable, so the two 10s keep the map's iteration order, which is not fixed.
            Iterator<ActionReceiver> itera = list.iterator();
            while (itera.hasNext()) {
                ActionReceiver observer = itera.next();
                // Reset before each call so an abort flag left over from an earlier send does not
                // end this one.
                observer.abortBroadcast = false;
                observer.onReceive(null, intent);
                // Delivery stops at the first receiver that aborts, and lower-ranked receivers
                // never see the intent.
                if (observer.getAbortBroadcastImp()) {
                    broadcastAbort = true;
                    break;
                }
            }
            return broadcastAbort;
        }
    }

    /**
     * Base for receivers on this bus. compareTo returns -1 when this receiver's priority is
     * higher, so sorting puts the highest priority first.
     */
    public static abstract class ActionReceiver extends BroadcastReceiver implements Comparable<ActionReceiver> {

        public int     priority = 0;
        public boolean abortBroadcast;

        /**
         * Call from onReceive during sendOrderedBroadcast to stop delivery to later receivers;
         * sendBroadcast never reads this flag.
         */
        public void abortBroadcastImp() {
            abortBroadcast = true;
        }

        public boolean getAbortBroadcastImp() {
            return abortBroadcast;
        }

        public static int setPriority(ActionReceiver receiver, int priority) {
            receiver.priority = priority;
            return priority;
        }

        @Override
        public int compareTo(ActionReceiver another) {
            if (this.priority > another.priority) {
                return -1;
            } else if (this.priority == another.priority) {
                return 0;
            } else {
                return 1;
            }
        }
    }

}
