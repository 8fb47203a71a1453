/*
 * Process-wide cache of NotificationItem queues keyed by an integer type, plus a pending count
 * that callers set and read. getInstance lazily creates one shared instance under a class lock.
 * The map itself is static and each constructor call replaces it, so building a second instance
 * directly wipes the shared queues. The adding, removing, polling and replacing methods are
 * synchronized on the instance, while the query methods, removeNotifications and clear are not.
 * refreshNotifications does not touch the cache and only asks PushManager to bind its alias.
 */
package app.notify;

import android.content.Context;

import com.torbedor.iReader.service.NotificationItem;

import zalverel.push.PushManager;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 *
 * 单例形态，项目级资源缓存通知中心<br>
 *
 */
public class NotificationCache {

    public static NotificationCache instance;

    /**
     * Static and shared by every instance, yet reassigned in the constructor; until the first
     * instance exists it is null, which the null guards below handle.
     */
    public static LinkedHashMap<Integer, LinkedList<NotificationItem>> notifications;

    /**
     * Holds whatever setPendingCount last stored; nothing in this class changes it otherwise.
     */
    public int pendingCount;

    public NotificationCache() {
        pendingCount = 0;
        notifications = new LinkedHashMap<Integer, LinkedList<NotificationItem>>();
    }

    /**
     * 取得对象实例
     */
    public static NotificationCache getInstance() {
        // Locking on the class object keeps two first-time callers from each creating their own
        // instance and replacing the shared map twice.
        synchronized (NotificationCache.class) {
            if (null != instance) {
                return instance;
            } else {
                instance = new NotificationCache();
                return instance;
            }
        }
    }


    public boolean hasNotifications(int type) {
        LinkedList<NotificationItem> list = notifications.get(type);
        return null == list || 0 == list.size() ? false : true;
    }

    public void clear() {
        notifications.clear();
    }

    public boolean removeNotifications(int type, Collection<NotificationItem> arr) {

        // Returns false both before any instance has created the map and when no type has a queue.
        if (null == notifications || 0 == notifications.size()) {
            return false;
        }
        LinkedList<NotificationItem> linkedList = notifications.get(type);
        // removeAll is true only if at least one item was actually removed, matched through
        // NotificationItem equality.
        return null != linkedList && linkedList.removeAll(arr);
    }

    public LinkedHashMap<Integer, LinkedList<NotificationItem>> getNotifications() {
        return notifications;
    }

    public LinkedList<NotificationItem> getNotificationList(int type) {
        if (null == notifications) {
            return null;
        }
        return notifications.get(type);
    }

    /**
     * 有有效的上下文时通知推送管理器
     */
    public void refreshNotifications(Context context) {

        // A null context skips the alias binding; the context is not used for anything else.
        if (null == context) {
            return;
        }
        PushManager.getInstance().bindAliasIfNeeded();
    }

    /**
     * 添加通知
     */
    public synchronized void addNotification(int type, NotificationItem ni) {
        if (null == ni) {
            return;
        }
        LinkedList<NotificationItem> linkedList;
        // Items go on the tail so pollNotification hands them out oldest first.
        if (notifications.containsKey(type)) {
            linkedList = notifications.get(type);
            linkedList.addLast(ni);
        } else {
            linkedList = new LinkedList<NotificationItem>();
            linkedList.addLast(ni);
            notifications.put(type, linkedList);
        }
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public boolean hasAnyNotification() {
        if (null == notifications || 0 == notifications.size()) {
            return false;
        }

        for (Map.Entry<Integer, LinkedList<NotificationItem>> entry : notifications.entrySet()) {
            LinkedList<NotificationItem> linkedList = entry.getValue();
            if (null != linkedList && 0 < linkedList.size()) {
                return true;
            }
        }

        return false;
    }

    public synchronized void removeNotification(int type, NotificationItem ni) {
        LinkedList<NotificationItem> linkedList = notifications.get(type);
        if (null == linkedList) {
            return;
        }
        // remove drops only the first equal occurrence, so a duplicated item stays queued once
        // more.
        if (linkedList.contains(ni)) {
            linkedList.remove(ni);
        }
    }

    public synchronized void setNotificationList(int type, LinkedList<NotificationItem> linkedList) {
        // The caller's list is stored as is, so its later changes show up here; a null list makes
        // the type look empty.
        notifications.put(type, linkedList);
    }

    public synchronized void removeNotificationList(int type) {
        notifications.remove(type);
    }

    public synchronized NotificationItem pollNotification(int type) {
        LinkedList<NotificationItem> linkedList = notifications.get(type);
        if (null == linkedList || 0 == linkedList.size()) {
            return null;
        }
        // poll takes the head; the emptied list stays in the map under its type.
        return linkedList.poll();
    }

    public synchronized void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }
}
