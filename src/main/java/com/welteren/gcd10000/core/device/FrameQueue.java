package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.entity.VideoNodeByLocalPlayBack;

import java.util.ArrayDeque;

/**
 * Bounded queue of frames read from a local record file, waiting to be decoded; when full, the
 * oldest frame is dropped.
 */
public class FrameQueue {
    private final ArrayDeque<VideoNodeByLocalPlayBack> nodes = new ArrayDeque<>();
    private final int capacity;

    public FrameQueue(int capacity) {
        this.capacity = capacity;
    }

    public synchronized void add(VideoNodeByLocalPlayBack node) {
        if (nodes.size() >= capacity) {
            nodes.pollFirst();//队列已满，丢弃最早的一帧
        }
        nodes.addLast(node);
    }

    public synchronized VideoNodeByLocalPlayBack poll() {
        return nodes.pollFirst();
    }

    public VideoNodeByLocalPlayBack take() {
        return poll();
    }

    public synchronized boolean isEmpty() {
        return nodes.isEmpty();
    }

    public synchronized int size() {
        return nodes.size();
    }

    public int count() {
        return size();
    }

    public synchronized void clear() {
        nodes.clear();
    }
}
