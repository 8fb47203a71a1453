package com.torbedor.app.view.block;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The values published under one key of a BlockManager. Subscribers are told of every later
 * value on the main thread (at once when published there); an Observable from
 * getObservableWithStart also tells the current value right when subscribing.
 */
public class Observable<T> {

    /** Receives the values. */
    public interface Consumer<T> {
        void accept(T value);
    }

    /** Ends a subscription. */
    public interface Disposable {
        void dispose();
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    final String key;
    final Class<T> type;
    private final BlockManager manager;
    private final boolean withStart;

    Observable(BlockManager manager, String key, Class<T> type, boolean withStart) {
        this.manager = manager;
        this.key = key;
        this.type = type;
        this.withStart = withStart;
    }

    public Disposable subscribe(Consumer<T> consumer) {
        final Subscriber<T> subscriber = new Subscriber<>(this, consumer);
        manager.addSubscriber(key, subscriber);
        if (withStart && manager.hasData(key)) {
            subscriber.deliver(manager.getRawData(key));
        }
        return subscriber;
    }

    static final class Subscriber<T> implements Disposable {
        private final Observable<T> observable;
        private final Consumer<T> consumer;
        private volatile boolean disposed;

        Subscriber(Observable<T> observable, Consumer<T> consumer) {
            this.observable = observable;
            this.consumer = consumer;
        }

        @SuppressWarnings("unchecked")
        void deliver(final Object value) {
            if (disposed || !accepts(value)) {
                return;
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                consumer.accept((T) value);
            } else {
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed) {
                            consumer.accept((T) value);
                        }
                    }
                });
            }
        }

        private boolean accepts(Object value) {
            if (value == null) {
                return true;
            }
            Class<?> type = BlockManager.boxed(observable.type);
            return type == null || type.isInstance(value);
        }

        @Override
        public void dispose() {
            disposed = true;
            observable.manager.removeSubscriber(observable.key, this);
        }
    }

    static final class Subscribers extends CopyOnWriteArrayList<Subscriber<?>> {
    }
}
