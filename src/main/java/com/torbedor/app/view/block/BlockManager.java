package com.torbedor.app.view.block;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The blocks of one page (or one page of a pager) and the data they share. Blocks are added with
 * a parent view; the manager creates their views, keeps the data published by key or by type and
 * tells observers, and passes the page's lifecycle (see LifecycleFragment) to the blocks. A
 * manager can have a parent manager (published under "parent_block_manager") for page-wide data.
 */
public class BlockManager {

    public static final String KEY_PARENT = "parent_block_manager";

    private static final Object NULL = new Object();

    private final LayoutInflater mInflater;
    private final List<Block> mBlocks = new ArrayList<>();
    private final Map<String, Object> mData = new ConcurrentHashMap<>();
    private final Map<String, Observable.Subscribers> mSubscribers = new ConcurrentHashMap<>();

    public BlockManager(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /** Adds a top-level block whose view goes into parent (which may be null for a detached view). */
    public View addBlock(Block block, ViewGroup parent) {
        if (block == null) {
            return null;
        }
        if (!mBlocks.contains(block)) {
            mBlocks.add(block);
        }
        return createBlockView(block, parent);
    }

    public void removeBlock(Block block) {
        if (block != null && mBlocks.remove(block)) {
            View view = block.getView();
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            block.onDestroyView();
        }
    }

    public List<Block> getBlocks() {
        return new ArrayList<>(mBlocks);
    }

    View createBlockView(Block block, ViewGroup parent) {
        View view = block.performCreateView(this, mInflater, parent);
        if (view != null && parent != null && view.getParent() == null) {
            if (view.getLayoutParams() != null) {
                parent.addView(view, view.getLayoutParams());
            } else {
                parent.addView(view);
            }
        }
        block.onViewCreated();
        return view;
    }

    /** Sets the manager of the whole page, published under KEY_PARENT. */
    public void setParent(BlockManager parent) {
        putData(KEY_PARENT, parent);
    }

    // ---- data ----

    public void putData(String key, Object value) {
        if (key == null) {
            return;
        }
        mData.put(key, value == null ? NULL : value);
        Observable.Subscribers subscribers = mSubscribers.get(key);
        if (subscribers != null) {
            for (Observable.Subscriber<?> subscriber : subscribers) {
                subscriber.deliver(value);
            }
        }
    }

    public void putData(Object value) {
        if (value != null) {
            putData(value.getClass().getName(), value);
        }
    }

    boolean hasData(String key) {
        return mData.containsKey(key);
    }

    Object getRawData(String key) {
        Object value = mData.get(key);
        return value == NULL ? null : value;
    }

    /** The object published under type (or the first published object that is one). */
    @SuppressWarnings("unchecked")
    public <T> T getData(Class<T> type) {
        if (type == null) {
            return null;
        }
        Object value = getRawData(type.getName());
        if (type.isInstance(value)) {
            return (T) value;
        }
        for (Object candidate : mData.values()) {
            if (type.isInstance(candidate)) {
                return (T) candidate;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(String key, Class<T> type) {
        Object value = getRawData(key);
        Class<?> boxed = boxed(type);
        return boxed != null && boxed.isInstance(value) ? (T) value : null;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(String key, T def) {
        Object value = getRawData(key);
        if (value == null) {
            return def;
        }
        if (def != null && !def.getClass().isInstance(value)) {
            return def;
        }
        return (T) value;
    }

    public <T> Observable<T> getObservable(String key, Class<T> type) {
        return new Observable<>(this, key, type, false);
    }

    public <T> Observable<T> getObservableWithStart(String key, Class<T> type) {
        return new Observable<>(this, key, type, true);
    }

    void addSubscriber(String key, Observable.Subscriber<?> subscriber) {
        Observable.Subscribers list = mSubscribers.get(key);
        if (list == null) {
            synchronized (mSubscribers) {
                list = mSubscribers.get(key);
                if (list == null) {
                    list = new Observable.Subscribers();
                    mSubscribers.put(key, list);
                }
            }
        }
        list.add(subscriber);
    }

    void removeSubscriber(String key, Observable.Subscriber<?> subscriber) {
        Observable.Subscribers list = mSubscribers.get(key);
        if (list != null) {
            list.remove(subscriber);
        }
    }

    static Class<?> boxed(Class<?> type) {
        if (type == null || !type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) return Boolean.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return type;
    }

    // ---- lifecycle ----

    public void onActivityCreated(Bundle savedInstanceState) {
        for (Block block : getBlocks()) block.onActivityCreated(savedInstanceState);
    }

    public void onStart() {
        for (Block block : getBlocks()) block.onStart();
    }

    public void onResume() {
        for (Block block : getBlocks()) block.onResume();
    }

    public void onPause() {
        for (Block block : getBlocks()) block.onPause();
    }

    public void onStop() {
        for (Block block : getBlocks()) block.onStop();
    }

    public void onDestroyView() {
        for (Block block : getBlocks()) block.onDestroyView();
    }

    /** The page is gone: blocks are told, observers dropped. */
    public void onDestroy() {
        for (Block block : getBlocks()) block.onDestroy();
        mSubscribers.clear();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Block block : getBlocks()) block.onActivityResult(requestCode, resultCode, data);
    }
}
