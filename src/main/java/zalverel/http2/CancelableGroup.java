/*
 * Holds a set of Cancelable tasks so they can be cancelled together. The group can be disposed
 * once; after that it holds nothing and cancels any task it is offered. Each method reads the
 * volatile disposed flag before locking and again inside the lock, so calls on a disposed group
 * never take the lock. The set is created on the first add, is set back to null by clear or
 * dispose, and the detached set is cancelled outside the lock.
 */
package zalverel.http2;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;

public final class CancelableGroup {

    public volatile boolean disposed;
    public HashSet<Cancelable> tasks;

    /**
     * Does nothing when either the group or the task is null.
     */
    public static void addTo(@Nullable CancelableGroup group, @Nullable Cancelable task) {
        if (group != null && task != null) {
            group.add(task);
        }
    }

    public boolean removeAndCancel(@NonNull Cancelable task) {
        if (remove(task)) {
            // Cancels the task only when this group held it. A task that isn't in the set, or any
            // task after dispose, is left alone and false is returned.
            task.cancel();
            return true;
        }
        return false;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public int size() {
        if (disposed) {
            return 0;
        }
        synchronized (this) {
            // The second check catches a dispose that ran between the unlocked read and taking the
            // lock.
            if (disposed) {
                return 0;
            }
            return tasks == null ? 0 : tasks.size();
        }
    }

    public void clear() {
        if (disposed) {
            return;
        }
        HashSet<Cancelable> set;
        synchronized (this) {
            if (disposed) {
                return;
            }
            // The set is detached under the lock and cancelled afterwards, so cancel callbacks
            // don't run while the lock is held. Unlike dispose, clear leaves the group usable.
            set = tasks;
            tasks = null;
        }
        cancelAll(set);
    }

    public boolean add(@NonNull Cancelable task) {
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    HashSet<Cancelable> ts = tasks;
                    if (ts == null) {
                        ts = new HashSet<>();
                        tasks = ts;
                    }
                    ts.add(task);
                    return true;
                }
            }
        }
        // Reached only when the group is disposed: the task is cancelled at once and false is
        // returned.
        task.cancel();
        return false;
    }

    public boolean remove(@NonNull Cancelable task) {
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed) {
                return false;
            }

            HashSet<Cancelable> ts = tasks;
            return ts != null && ts.remove(task);
        }
    }

    public boolean addAll(@NonNull Cancelable... tasksToAdd) {
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    HashSet<Cancelable> ts = tasks;
                    if (ts == null) {
                        // The initial capacity is one more than the number of incoming tasks, so
                        // three tasks give a capacity of four.
                        ts = new HashSet<>(tasksToAdd.length + 1);
                        tasks = ts;
                    }

                    ts.addAll(Arrays.asList(tasksToAdd));
                    return true;
                }
            }
        }
        for (Cancelable task : tasksToAdd) {
            task.cancel();
        }
        return false;
    }

    public void dispose() {
        if (disposed) {
            return;
        }
        HashSet<Cancelable> set;
        synchronized (this) {
            if (disposed) {
                return;
            }

            // Set inside the lock, so any later add or addAll cancels its tasks instead of storing
            // them.
            disposed = true;
            set = tasks;
            tasks = null;
        }

        cancelAll(set);
    }

    public void cancelAll(HashSet<Cancelable> set) {
        if (set == null) {
            return;
        }
        for (Cancelable cb : set) {
            cb.cancel();
        }
    }

}
