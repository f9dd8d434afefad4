/* Stand-in for the platform's ConcurrentArrayStack: a bounded, thread-safe store that is drained whole (written from its callers). */
package com.evvirex.system.common.utils;

import java.util.ArrayList;
import java.util.List;

public class ConcurrentArrayStack<T> {

    private final int capacity;
    private List<T> objects;

    public ConcurrentArrayStack(int capacity) {
        this.capacity = capacity;
        this.objects = new ArrayList<T>(capacity);
    }

    /**
     * Returns false, keeping the object out, when the stack is full.
     */
    public synchronized boolean offer(T object) {
        if (objects.size() >= capacity) {
            return false;
        }
        return objects.add(object);
    }

    /**
     * Takes every object out, oldest first, and leaves the stack empty.
     */
    public synchronized List<T> getArrayObjects() {
        List<T> drained = objects;
        objects = new ArrayList<T>(capacity);
        return drained;
    }
}
