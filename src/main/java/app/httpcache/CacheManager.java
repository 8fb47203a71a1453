/*
 * Coalesces cache requests by URL. The first request for a URL is numbered, given a callback and
 * placed on the priority queue handed to the PageDiskDispatcher started in the constructor. Later
 * requests for that URL only join its pending list. When the queued request reports back, the
 * callback removes the URL's list under the map lock and notifies every listener in it, so a later
 * submission starts a new request.
 */
package app.httpcache;

import com.torbedor.net.httpCache.HttpCacheResponseType;
import com.torbedor.net.httpCache.UIHttpCacheEventListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class CacheManager {
    public static CacheManager instance;
    /**
     * Each list's first element is the request that went onto the queue, and every stored list
     * holds at least one request.
     */
    public final Map<String, LinkedList<CacheRequest>> pending;
    public final PriorityBlockingQueue<CacheRequest> queue;
    /**
     * The first value handed out is 1; among equal priorities, lower numbers are taken first.
     */
    public final AtomicInteger sequence;

    public CacheManager() {
        super();
        this.pending = new HashMap<>();
        this.queue = new PriorityBlockingQueue<>();
        this.sequence = new AtomicInteger();
        new PageDiskDispatcher(queue).start();
    }

    private CacheCallback createCallback() {
        return new CacheCallback() {
            @Override
            public void onResult(CacheRequest task, HttpCacheResponseType responseType, Object result, UIHttpCacheEventListener.From from) {
                Map map = CacheManager.this.pending;
                synchronized(map) {
                    // Removing inside the lock means a request enqueued afterwards finds no entry
                    // and is queued afresh rather than joining an answered list.
                    LinkedList list = (LinkedList)CacheManager.this.pending.remove(task.url);
                    if(list != null) {
                        // Every request submitted for the URL hears the result.
                        for(Object entry : list) {
                            CacheRequest averageCacheRequest = (CacheRequest)entry;
                            UIHttpCacheEventListener listener = averageCacheRequest.getListener();
                            if(listener != null) {
                                listener.onUIHttpEvent(averageCacheRequest.filePath,
                                        averageCacheRequest.url, responseType, result, from);
                            }

                            // The request stops holding the listener once it has been told.
                            averageCacheRequest.setListener(null);
                        }
                        list.clear();
                    }
                }
            }
        };
    }

    private void enqueue(CacheRequest averageCacheRequest) {
        averageCacheRequest.setCallback(this.createCallback());
        averageCacheRequest.setSequence(this.nextSequence());

        synchronized(pending) {
            if(pending.containsKey(averageCacheRequest.url)) {
                LinkedList<CacheRequest> list = this.pending.get(averageCacheRequest.url);
                // Covers a key present with a null value; the list is put back so the map holds
                // it.
                if(list == null) {
                    list = new LinkedList<>();
                }

                list.add(averageCacheRequest);
                pending.put(averageCacheRequest.url, list);
            }
            else {
                LinkedList<CacheRequest> list = new LinkedList<>();
                list.add(averageCacheRequest);
                pending.put(averageCacheRequest.url, list);
                // Only this branch queues, so duplicate URLs never start a second fetch.
                queue.add(averageCacheRequest);
            }
        }
    }

    public final void cancel(String url) {
        Map map = pending;
        synchronized(map) {
            LinkedList<CacheRequest> pendingList = this.pending.remove(url);
            if(pendingList != null) {
                // Only the queued request is cancelled; the others are dropped without their
                // listeners being called.
                CacheRequest cacheRequest = pendingList.getFirst();
                pendingList.clear();
                cacheRequest.cancel();
            }
        }
    }

    public static CacheManager getInstance() {
        if(instance == null) {
            Class lock = CacheManager.class;
            synchronized(lock) {
                // Rechecked under the class lock so two racing first callers do not both construct
                // a manager.
                if(instance != null) {
                    return instance;
                }

                instance = new CacheManager();
            }
        }

        return instance;
    }

    private int nextSequence() {
        return this.sequence.incrementAndGet();
    }

    public final void request(String url, String dir, HttpCacheResponseType responseType, UIHttpCacheEventListener callback) {
        this.submit(url, dir, true, true, responseType, callback);
    }

    public final void submit(String url, String dir, boolean saveEnabled, boolean readEnabled, HttpCacheResponseType responseType, UIHttpCacheEventListener callback) {
        CacheRequest cacheRequest = new CacheRequest(url, dir, saveEnabled, readEnabled, responseType);
        cacheRequest.setListener(callback);
        this.enqueue(cacheRequest);
    }


}
