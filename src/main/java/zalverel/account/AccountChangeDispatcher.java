/*
 * Keeps one shared list of account-change callbacks, held by weak references, and delivers before-
 * and after-change notices to them by posting a task on the handler that APP.getCurrHandler()
 * returns. Adding, removing, clearing and each delivery loop all synchronize on the same private
 * lock, so a delivery never overlaps a change to the list. Weak references let a registered
 * callback be garbage-collected without being removed. Cleared entries are skipped when notifying
 * and purged by removeListener. Both notify methods return at once when the list is empty, and the
 * after-change one sets the switch-user flag before posting.
 */
package zalverel.account;

import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountChangeDispatcher {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static AccountChangeDispatcher instance=new AccountChangeDispatcher();
    private Object lock=new Object();
    private CopyOnWriteArrayList<WeakReference<IAccountChangeCallback>> listeners=new CopyOnWriteArrayList<>();

    public static AccountChangeDispatcher getInstance(){
        return instance;
    }

    /**
     * Matches by identity (==), not equals. It is only called from addListener while that method
     * holds the lock, so the check and the add that follows happen together.
     */
    private boolean containsListener(IAccountChangeCallback cb){
        for (WeakReference<IAccountChangeCallback> wr : listeners){
            if (wr!=null&&wr.get()==cb){
                return true;
            }
        }
        return false;
    }

    public void addListener(IAccountChangeCallback cb){
        if (cb==null){
            return;
        }
        synchronized (lock){
            if (!containsListener(cb)){
                listeners.add(new WeakReference<IAccountChangeCallback>(cb));
            }
        }
    }

    public void removeListener(IAccountChangeCallback cb){
        if (cb==null){
            return;
        }
        synchronized (lock){
            // Walks from the end so that removing index i does not shift the entries still to be
            // visited.
            for (int i=listeners.size()-1;i>=0;--i){
                WeakReference<IAccountChangeCallback> wr=listeners.get(i);
                // Besides the given callback, this also drops any entry whose referent has been
                // collected, so each removal tidies the list.
                if (wr==null||wr.get()==null||wr.get()==cb){
                    listeners.remove(i);
                }
            }
        }
    }

    public void notifyBeforeAccountChange(final String oldName,final String newName){
        if (listeners.size()==0){
            return;
        }
        // Callbacks run later on the handler's thread, not on the caller's. The boolean that
        // onBeforeAccountChange returns is ignored here.
        APP.getCurrHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock){
                    for (WeakReference<IAccountChangeCallback> wr : listeners){
                        if (wr!=null&&wr.get()!=null){
                            wr.get().onBeforeAccountChange(oldName,newName);
                        }
                    }
                }
            }
        });
    }

    public void notifyAfterAccountChange(final String oldName,final String newName){
        if (listeners.size()==0){
            return;
        }
        // Set on the calling thread, and only when at least one listener is registered; with an
        // empty list the method returns before reaching this line.
        APP.setSwitchUser(true);
        APP.getCurrHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock){
                    for (WeakReference<IAccountChangeCallback> wr : listeners){
                        if (wr!=null&&wr.get()!=null){
                            wr.get().onAfterAccountChange(oldName,newName);
                        }
                    }
                }
            }
        });
    }

    public void clearListeners(){
        synchronized (lock){
            if (listeners!=null){
                listeners.clear();
            }
        }
    }

}
