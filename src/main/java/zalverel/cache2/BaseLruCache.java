package zalverel.cache2;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BaseLruCache<T, Y> {
	/**
	 * Access order (true) keeps the least recently used entry first, which is where trimToSize
	 * evicts from. 100 is only the initial capacity.
	 */
	public final LinkedHashMap<T, Y> map = new LinkedHashMap<T, Y>(100, 0.75f,
			true);
	/**
	 * Running sum of sizeOf over all entries. sizeOf must return the same value for an item while
	 * it is cached, or this sum drifts.
	 */
	public int size = 0;
	public final int initialSize;
	public int maxSize;

	/**
	 * @param size
	 *            The maximum size of the cache, the units must match the units
	 *            used in {@link #getSize()}.
	 */
	public BaseLruCache(int size) {
		this.initialSize = size;
		this.maxSize = size;
	}

	/**
	 * Returns the size of the given item. In practice this will be the size in
	 * bytes of an image or the size in pixels of an image.
	 */
	public abstract int sizeOf(Y item);

	/**
	 * Returns the approximate size of the cache in the units used by
	 * {@link #sizeOf(Object)}.
	 */
	public synchronized int getSize() {
		return size;
	}

	/**
	 * Returns the maximum size of the cache in the units used by
	 * {@link #sizeOf(Object)}.
	 */
	public synchronized int getMaxSize() {
		return maxSize;
	}

	/**
	 * Sets a size multiplier that will be applied to the size provided in the
	 * constructor to put the new size of the cache. If the new size is less
	 * than the current size, entries will be evicted until the current size is
	 * less than or equal to the new size.
	 *
	 * @param multiplier
	 *            The multiplier to apply.
	 */
	public synchronized void setSizeMultiplier(float multiplier) {
		if (multiplier < 0) {
			throw new IllegalArgumentException("Multiplier 必须大于或等于0");
		}
		// For example, initialSize 1000 with multiplier 0.5 gives maxSize 500, and entries are
		// evicted until size <= 500.
		maxSize = Math.round(initialSize * multiplier);
		trimToMaxSize();
	}

	/**
	 * Returns true if the item exists in the cache.
	 */
	public synchronized boolean contains(T key) {
		return map.containsKey(key);
	}

	/**
	 * Returns the item at the given key, or null if there is no such item.
	 */
	public synchronized Y get(T key) {
		return map.get(key);
	}

	/*
	 * 缓存中遍历,然后顺序回收资源，也就是lru，缺点是从表头遍历,会耗费一些cpu，也可从表尾部循环遍历，这样平衡一些cpu负载
	 */
	public synchronized void trimToSize(int newSize) {
		while (size > newSize) {
			// Stops on an empty map so a drifted size cannot loop forever.
			if (!map.entrySet().iterator().hasNext()) {
				// Map is empty but we're still over the max size.
				return;
			}
			Map.Entry<T, Y> last = map.entrySet().iterator().next();
			Y toRemove = last.getValue();
			size -= sizeOf(toRemove);
			T key = last.getKey();
			map.remove(key);
			// Called after removal while still holding the lock.
			entryRemoved(key, toRemove);
		}
	}

	private void trimToMaxSize() {
		trimToSize(maxSize);
	}

	/**
	 * 清除缓存.
	 */
	public void clearMemory() {
		trimToSize(0);
	}

	/**
	 * Adds the item to the cache, returning the existing value if one exists or
	 * null.
	 */
	public synchronized Y put(T key, Y value) {
		// Rejected items still go to entryRemoved. Any existing value under the same key stays
		// cached.
		if (sizeOf(value) >= this.maxSize) {
			// Items at least as large as the max size are not cached.
			entryRemoved(key, value);
			return null;
		}

		Y result = map.put(key, value);
		if (value != null) {
			size += sizeOf(value);
		}
		// A replaced value has its size subtracted, but entryRemoved is not called for it.
		if (result != null) {
			// TODO: this appears to force size computations at least once per
			// object per put. if object size is variable (for example a byte
			// array or bitmap that is reused), that's a lot of redundant work.
			size -= sizeOf(result);
		}
		trimToMaxSize();
		return result;
	}

	/**
	 * Removes the item at the given key.
	 * 
	 * @return The removed item or null.
	 */
	public synchronized Y remove(T key) {
		// entryRemoved is not called here, so an explicit removal leaves no weak reference in
		// LruBitmapCache.
		Y value = map.remove(key);
		if (value != null) {
			size -= sizeOf(value);
		}
		return value;
	}

	/**
	 * A callback called whenever an item is evicted from the cache. Subclasses
	 * can override.
	 */
	public void entryRemoved(T key, Y oldValue) {
		// Default implementation does nothing.
	}

}
