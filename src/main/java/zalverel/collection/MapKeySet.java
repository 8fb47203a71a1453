/*
 * Presents the keys of a MapStorage as a Set view. Membership, iteration, size, clearing and
 * removals go straight to the backing storage, and adding keys is always refused with
 * UnsupportedOperationException.
 */
package zalverel.collection;

import zalverel.tag.Icon;
import zalverel.base.AbstractCollectionBase;
import zalverel.array.Preconditions;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class MapKeySet<E> extends AbstractCollectionBase<E> implements Set<E>, Icon {
    public MapKeySet(@NotNull MapStorage<E, ?> backing) {
        super();

        Preconditions.checkNotNull(backing, "backing");
        this.backing = backing;
    }

    @Override
    public boolean add(E element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(@NotNull Collection<? extends E> elements) {
        Preconditions.checkNotNull(elements, "elements");
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        this.backing.clear();
    }

    @Override
    public boolean contains(Object element) {
        return this.backing.containsKey(element);
    }

    @Override
    public boolean isEmpty() {
        return this.backing.isEmpty();
    }

    @NotNull
    @Override
    public Iterator<E> iterator() {
        return this.backing.keysIterator();
    }

    @Override
    public boolean remove(Object element) {
        // The cast is unchecked and erased at runtime, so any object reaches removeKey. A negative
        // result is read as "not present", and zero or more as "removed".
        return this.backing.removeKey((E) element) >= 0;
    }

    @Override
    public boolean removeAll(@NotNull Collection<? extends Object> elements) {
        Preconditions.checkNotNull(elements, "elements");
        // The storage's mutability check comes before the inherited bulk removal walks the
        // elements.
        this.backing.checkIsMutable();
        return super.removeAll(elements);
    }

    @Override
    public boolean retainAll(@NotNull Collection<? extends Object> elements) {
        Preconditions.checkNotNull(elements, "elements");
        this.backing.checkIsMutable();
        return super.retainAll(elements);
    }

    @Override
    public int getSize() {
        return this.backing.size();
    }

    /**
     * The shared storage. Its value type is left open because this view only deals with keys.
     */
    public final MapStorage<E, ?> backing;
}
