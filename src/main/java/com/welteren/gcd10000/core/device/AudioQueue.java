package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.entity.LocalAudioNode;

import java.util.ArrayDeque;

/**
 * Queue of audio frames read from a local record file, waiting for the local audio player.
 */
public class AudioQueue {
    /**
     * Unbounded, unlike BoundedQueue, so no frame is ever dropped.
     */
    private final ArrayDeque<LocalAudioNode> nodes = new ArrayDeque<>();

    public synchronized void addAudio(LocalAudioNode node) {
        nodes.addLast(node);
    }

    /**
     * Returns null when the queue is empty.
     */
    public synchronized LocalAudioNode poll() {
        return nodes.pollFirst();
    }

    public synchronized boolean isEmpty() {
        return nodes.isEmpty();
    }

    public synchronized void clear() {
        nodes.clear();
    }

    /**
     * Empties the same queue under the same lock as clear().
     */
    public void clearAudio() {
        clear();
    }
}
