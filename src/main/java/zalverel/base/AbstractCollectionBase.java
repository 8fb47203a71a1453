package zalverel.base;

import java.util.AbstractCollection;

/**
 * Base of the mutable collection views: subclasses give the element count through getSize(),
 * which size() returns.
 */
public abstract class AbstractCollectionBase<E> extends AbstractCollection<E> {

    public abstract int getSize();

    @Override
    public final int size() {
        return getSize();
    }
}
