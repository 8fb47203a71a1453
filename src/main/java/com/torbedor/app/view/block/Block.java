package com.torbedor.app.view.block;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A piece of a page (a video view, a seek bar, a button column ...) with its own view. Blocks of
 * one page share a BlockManager: they publish data by key or by type (putData) and read or
 * observe what the others published (getData, getObservable), instead of knowing each other.
 * The manager creates the view (onCreateView, then onViewCreated) and passes the page's
 * lifecycle on.
 */
public abstract class Block {

    private BlockManager mBlockManager;
    private View mView;

    /** The block's view; parent is the view group it will be added to. */
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup parent);

    /** The view exists and the block is attached to its manager. */
    public void onViewCreated() {
    }

    // ---- what the manager calls ----

    final View performCreateView(BlockManager manager, LayoutInflater inflater, ViewGroup parent) {
        mBlockManager = manager;
        mView = onCreateView(inflater, parent);
        return mView;
    }

    public BlockManager getMBlockManager() {
        return mBlockManager;
    }

    public View getView() {
        return mView;
    }

    // ---- lifecycle of the page ----

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // ---- shared data ----

    /** Publishes value under key; observers of key are told. */
    public void putData(String key, Object value) {
        if (mBlockManager != null) {
            mBlockManager.putData(key, value);
        }
    }

    /** Publishes an object under its type (getData(SomeType.class) finds it). */
    public void putData(Object value) {
        if (mBlockManager != null) {
            mBlockManager.putData(value);
        }
    }

    public <T> T getData(Class<T> type) {
        return mBlockManager != null ? mBlockManager.getData(type) : null;
    }

    public <T> T getData(String key, Class<T> type) {
        return mBlockManager != null ? mBlockManager.getData(key, type) : null;
    }

    /** The value under key, or def when there is none (or it is of another type). */
    public <T> T getData(String key, T def) {
        return mBlockManager != null ? mBlockManager.getData(key, def) : def;
    }

    /** The values published under key from now on. */
    public <T> Observable<T> getObservable(String key, Class<T> type) {
        return requireManager().getObservable(key, type);
    }

    /** The current value under key (if any), then the later ones. */
    public <T> Observable<T> getObservableWithStart(String key, Class<T> type) {
        return requireManager().getObservableWithStart(key, type);
    }

    private BlockManager requireManager() {
        if (mBlockManager == null) {
            throw new IllegalStateException(getClass().getSimpleName() + " is not attached to a BlockManager");
        }
        return mBlockManager;
    }
}
