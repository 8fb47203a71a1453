package app.evrovia;

/**
 * Circular array deque. The length is always a power of two, so indexes wrap with & (length - 1).
 * Nulls are rejected because a null slot marks emptiness.
 */
public class ElementDeque<E> {


    public transient E[] elements;
    /**
     * The index of the element at the head of the deque (which is the
     * element that would be removed by pollFirst()); or an
     * arbitrary number equal to tail if the deque is empty.
     */
    public transient int head;
    /**
     * The index at which the next element would be added to the tail
     * of the deque (via addLast(E) or add(E)).
     */
    public transient int tail;
    /**
     * The minimum capacity that we'll use for a newly created deque.
     * Must be a power of 2.
     */
    public static final int MIN_CAPACITY = 8;


    @SuppressWarnings("unchecked")
    private void allocateElements(int numElements) {
        int initialCapacity = MIN_CAPACITY;

        // Rounds up to the next power of two strictly above numElements: 8 gives 16 and 10 gives
        // 16. Inputs below 8 get 8.
        if (numElements >= initialCapacity) {
            initialCapacity = numElements;
            initialCapacity |= (initialCapacity >>> 1);
            initialCapacity |= (initialCapacity >>> 2);
            initialCapacity |= (initialCapacity >>> 4);
            initialCapacity |= (initialCapacity >>> 8);
            initialCapacity |= (initialCapacity >>> 16);
            initialCapacity++;
            // For inputs of 2^30 or more the increment overflows to negative, so it is shifted
            // back to 2^30.
            if (initialCapacity < 0) {
                initialCapacity >>>= 1;
            }
        }
        elements = (E[]) new Object[initialCapacity];
    }


    @SuppressWarnings("unchecked")
    private void doubleCapacity() {
        int p = head;
        int n = elements.length;
        int r = n - p; // number of elements to the right of p
        int newCapacity = n << 1;
        // Doubling past 2^30 overflows to negative.
        if (newCapacity < 0) {
            throw new IllegalStateException("Sorry, deque too big");
        }
        Object[] a = new Object[newCapacity];
        System.arraycopy(elements, p, a, 0, r);
        System.arraycopy(elements, 0, a, r, p);
        elements = (E[]) a;
        head = 0;
        tail = n;
    }


    public ElementDeque() {
        // The default length of 16 keeps the power-of-two rule.
        elements = (E[]) new Object[16];
    }
    public E pollFirst() {
        int h = head;
        // Returns null on an empty deque, because the head slot is null.
        E result = elements[h];
        // Element is null if deque empty
        if (result == null)
            return null;
        // Keeps free slots null so the emptiness test holds and the reference is released.
        elements[h] = null;     // Must null out slot
        head = (h + 1) & (elements.length - 1);
        return result;
    }

    public E removeFirst() {
        return pollFirst();
    }


    public E pollLast() {
        // Wraps backwards, so a tail of 0 with length 16 gives 15.
        int t = (tail - 1) & (elements.length - 1);
        E result = elements[t];
        if (result == null)
            return null;
        elements[t] = null;
        tail = t;
        return result;
    }
    public boolean offerFirst(E e) {
        addFirst(e);
        return true;
    }

    public void addFirst(E e) {
        if (e == null) {
            throw new NullPointerException("e == null");
        }
        // Wraps backwards, so a head of 0 becomes length - 1.
        elements[head = (head - 1) & (elements.length - 1)] = e;
        if (head == tail) {
            doubleCapacity();
        }
    }

    public boolean offerLast(E e) {
        addLast(e);
        return true;
    }

    public int size() {
        // Masking handles wrap: head 14, tail 2, length 16 gives (2 - 14) & 15 = 4.
        return (tail - head) & (elements.length - 1);
    }

    public void addLast(E e) {
        if (e == null) {
            throw new NullPointerException("e == null");
        }
        elements[tail] = e;
        // Equal indexes right after an add mean the array is full, so it grows at once.
        if ((tail = (tail + 1) & (elements.length - 1)) == head) {
            doubleCapacity();
        }
    }

    public boolean add(E e) {
        return offerLast(e);
    }

    public ElementDeque(int numElements) {
        allocateElements(numElements);
    }
}
