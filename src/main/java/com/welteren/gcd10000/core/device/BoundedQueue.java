package com.welteren.gcd10000.core.device;

import java.util.ArrayDeque;

/**
 * Bounded FIFO shared by the frame queues; when full, the oldest element is dropped to make room.
 */
public class BoundedQueue<T> {
    private final ArrayDeque<T> nodes = new ArrayDeque<>();
    private final int capacity;

    public BoundedQueue(int capacity) {
        this.capacity = capacity;
    }

    /**
     * With capacity 1 or less, the queue still keeps the newest element. ArrayDeque rejects null
     * elements with NullPointerException.
     */
    public synchronized void add(T node) {
        if (nodes.size() >= capacity) {
            nodes.pollFirst();//队列已满，丢弃最早的一帧
        }
        nodes.addLast(node);
    }

    /**
     * Returns null when empty, which is why null can never be stored.
     */
    public synchronized T poll() {
        return nodes.pollFirst();
    }

    public synchronized boolean isEmpty() {
        return nodes.isEmpty();
    }

    public synchronized int size() {
        return nodes.size();
    }

    public synchronized void clear() {
        nodes.clear();
    }
}
