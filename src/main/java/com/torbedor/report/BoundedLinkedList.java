package com.torbedor.report;

import java.util.Collection;
import java.util.LinkedList;

/**
 * List that keeps at most maxSize elements: adding to a full list drops the oldest (first) one,
 * so reading a log through it keeps its last lines.
 */
public class BoundedLinkedList<E> extends LinkedList<E> {

    private final int maxSize;

    public BoundedLinkedList(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(E object) {
        if (size() == maxSize) {
            removeFirst();
        }
        return super.add(object);
    }

    @Override
    public void add(int location, E object) {
        super.add(location, object);
        if (size() > maxSize) {
            removeFirst();
        }
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        for (E e : collection) {
            add(e);
        }
        return !collection.isEmpty();
    }

    @Override
    public void addFirst(E object) {
        // a full list has no room at the front
        if (size() < maxSize) {
            super.addFirst(object);
        }
    }

    @Override
    public void addLast(E object) {
        add(object);
    }
}
