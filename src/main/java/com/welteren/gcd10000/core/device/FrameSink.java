package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.entity.VideoNode;

import java.util.ArrayDeque;

/**
 * Bounded queue of received frames waiting for a P2PNewDev dispatch task; when full, the oldest
 * frame is dropped.
 */
public class FrameSink {
    private final ArrayDeque<VideoNode> nodes = new ArrayDeque<>();
    private final int capacity;

    public FrameSink(int capacity) {
        this.capacity = capacity;
    }

    public synchronized void add(VideoNode node) {
        if (nodes.size() >= capacity) {
            nodes.pollFirst();//队列已满，丢弃最早的一帧
        }
        nodes.addLast(node);
    }

    public synchronized VideoNode poll() {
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

    public synchronized void removeAll() {
        nodes.clear();
    }
}
