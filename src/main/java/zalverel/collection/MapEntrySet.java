/*
 * Exposes the entries of a MapStorage as a Set view. Lookups, iteration, size, clearing and
 * removals are forwarded to the backing storage, so changes made through this view show up in the
 * storage and changes to the storage show up here. Adding entries is always refused with
 * UnsupportedOperationException.
 */
package zalverel.collection;

import zalverel.tag.Icon;
import zalverel.base.AbstractCollectionBase;
import zalverel.array.TypeUtils;
import zalverel.array.Preconditions;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class MapEntrySet<K, V> extends AbstractCollectionBase<Map.Entry<K, V>>
		implements Set<Map.Entry<K, V>>, Icon {
	@NotNull
	public final MapStorage<K, V> getBacking() {
		return backing;
	}

	public MapEntrySet(@NotNull MapStorage<K, V> backing) {
		super();
		Preconditions.checkNotNull(backing, "backing");
		this.backing = backing;
	}

	@Override
	public final boolean contains(Object element) {
		boolean result;
		// An argument that TypeUtils does not accept as a map entry yields false without reaching
		// the storage, so the raw cast below never fails.
		if (TypeUtils.isMapEntry(element)) {
			result = this.containsEntry((Map.Entry) element);
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public boolean containsAll(@NotNull Collection<? extends Object> collection) {
		Preconditions.checkNotNull(collection, "elements");
		return this.getBacking().containsAllEntries(collection);
	}

	public boolean containsEntry(@NotNull Map.Entry<K, V> element) {
		Preconditions.checkNotNull(element, "element");
		return this.getBacking().containsEntry(element);
	}

	@Override
	public boolean isEmpty() {
		return this.getBacking().isEmpty();
	}

	@Override
	@NotNull
	public Iterator<Map.Entry<K, V>> iterator() {
		return this.getBacking().entriesIterator();
	}

	@Override
	public int getSize() {
		return this.getBacking().size();
	}

	@Override
	public boolean add(@NotNull Map.Entry<K, V> entryKKVV) {
		// The null check runs before the throw, so a null argument is reported by the precondition
		// rather than as an unsupported operation.
		Preconditions.checkNotNull(entryKKVV, "element");
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(@NotNull Collection<? extends Map.Entry<K, V>> elements) {
		Preconditions.checkNotNull(elements, "elements");
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		this.getBacking().clear();
	}

	@Override
	public final boolean remove(Object element) {
		boolean result;
		if (TypeUtils.isMapEntry(element)) {
			result = this.removeEntry((Map.Entry) element);
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public boolean removeAll(@NotNull Collection<? extends Object> elements) {
		Preconditions.checkNotNull(elements, "elements");
		// The storage's mutability check runs before the inherited bulk removal visits any
		// element.
		this.getBacking().checkIsMutable();
		return super.removeAll(elements);
	}

	public boolean removeEntry(@NotNull Map.Entry<K, V> element) {
		Preconditions.checkNotNull(element, "element");
		return this.getBacking().removeEntry(element);
	}

	@Override
	public boolean retainAll(@NotNull Collection<? extends Object> elements) {
		Preconditions.checkNotNull(elements, "elements");
		this.getBacking().checkIsMutable();
		return super.retainAll(elements);
	}

	/**
	 * The storage every operation forwards to; it is set once in the constructor and never
	 * reassigned.
	 */
	@NotNull
	public final MapStorage<K, V> backing;
}
