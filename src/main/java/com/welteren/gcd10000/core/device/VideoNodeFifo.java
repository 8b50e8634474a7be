/*
 * Bounded, synchronized FIFO of EasyCam frames between a producer callback and a consumer, used
 * for either audio or video. push drops the oldest frames once size exceeds capacity; for video it
 * trims up to the next key frame and then discards non-key frames until a key frame arrives. Once
 * a playback queue holds over 200 nodes, it asks the SDK to suspend recording on the handle and
 * sets a P2PNewDev flag. pop hands back the oldest node, or null when empty.
 */
package com.welteren.gcd10000.core.device;

import android.util.Log;

import com.welteren.gcd10000.core.entity.VideoNodeByEasyCam;
import com.welteren.gcd10000.core.recording.Logger;
import com.linkwil.easycamsdk.EasyCamApi;

import java.util.ArrayList;
import java.util.List;

public class VideoNodeFifo {//FIFO类

    public static final int DEFAULT_CAPACITY = 60;
    public static final int MAX_CAPACITY = 240;
    public static final int PLAYBACK_LIMIT_MAX = 200;
    public static final int PLAYBACK_RESUME_SIZE = 100;
    private List<VideoNodeByEasyCam> nodes;
    private List<VideoNodeByEasyCam> deletedNodes; // 删除的节点
    /**
     * A node is added before the limit is checked again, so the list can reach capacity + 1 nodes
     * before trimming starts.
     */
    private int capacity = 60;
    /**
     * Passed to SetRecordSuspended when playback data piles up.
     */
    private int handle;
    private boolean isAudio = false; // 是否为音频队列
    /**
     * Set only for video queues; while true, the normal path keeps nothing but key frames.
     */
    private boolean skipUntilKeyFrame = false; // 队列溢出后跳过非关键帧，直到下一个关键帧

    public VideoNodeFifo(int _handle, int _capacity) {//初始化队列
        nodes = new ArrayList<>();
        deletedNodes = new ArrayList<>();
        capacity = _capacity;
        handle = _handle;
    }

    public VideoNodeFifo(int _handle, int _capacity, boolean isAudio) {//初始化队列
        nodes = new ArrayList<>();
        deletedNodes = new ArrayList<>();
        capacity = _capacity;
        handle = _handle;
        this.isAudio = isAudio;
    }

    public int size() {//获取当前队列中的节点数
        return nodes.size();
    }

    public synchronized boolean isEmpty() {//判断队列是否为空
        return nodes.isEmpty();
    }

    public synchronized void push(VideoNodeByEasyCam node) {//将video回调中的数据封装成一个节点放入队列中
        Logger.debug("core_", "FIFOVideoByEasyCam is Audio:" + isAudio + " node size:" + nodes.size());
        // A suspend fires only while both P2PNewDev flags are false; the audio queue then sets
        // isLanOnly and the video queue sets isLowPower, so whichever queue passes 200 first
        // suspends once for both.
        if (nodes.size() > PLAYBACK_LIMIT_MAX&&node.isPlayback&&!P2PNewDev.getInstance().isLanOnly&&!P2PNewDev.getInstance().isLowPower) {
            Logger.error("core_", "SetRecordSuspended+handle:" + handle + " true" + " PLAYBACK_LIMIT_MAX:" + PLAYBACK_LIMIT_MAX+" isAudio:"+isAudio);
            EasyCamApi.getInstance().SetRecordSuspended(handle, true);
            if (isAudio) {
                P2PNewDev.getInstance().isLanOnly = true;
            } else {
                P2PNewDev.getInstance().isLowPower = true;
            }
        }
        // Example with capacity 60 and 61 nodes: node 0 is removed; if the next four are not type
        // 1 and the fifth is, those four go as well, leaving 56 before the new node is appended.
        if (nodes.size() > capacity) { //如果目前队列中的节点数超过了容量值，则先吐出,直到吐出下一组关键帧为止
            Log.e("test_node", "buffer is over " + nodes.size());
            if (!isAudio) {
                skipUntilKeyFrame = true;
            }
            nodes.remove(0);//移除队首节点
            // Frame type 1 marks a key frame; the scan runs for audio queues too and stops at the
            // first type-1 node.
            for (VideoNodeByEasyCam vnodeByEasyCam : nodes) {
                if (vnodeByEasyCam.m_header.frametype == 1) { //遇到关键帧停止
                    break;
                }
                deletedNodes.add(vnodeByEasyCam);//添加至删除列表
            }
            Log.e("test_node", "buffer is over  deleteNodes:" + deletedNodes.size());
            nodes.removeAll(deletedNodes); //将队列中缓存的非关键帧数据删除
            deletedNodes.clear();
            // Both branches append the new node; a key frame here also ends skipping, and even a
            // non-key frame is queued on this path.
            if (!isAudio && node.m_header.frametype == 1) { //判断是否是关键帧数据
                skipUntilKeyFrame = false;
                nodes.add(node);
            } else {
                nodes.add(node); //不是关键帧数据，依然缓存, 音频
            }
        } else {//正常添加数据
            // After an overflow, video frames other than type 1 are discarded unqueued until a key
            // frame arrives, so the consumer resumes at a decodable point.
            if (skipUntilKeyFrame) {
                if (node.m_header.frametype == 1) {
                    skipUntilKeyFrame = false;
                    nodes.add(node);
                }
            } else {
                nodes.add(node);
            }

        }
    }

    public synchronized VideoNodeByEasyCam pop() {//吐出一组数据
        // Returning null lets the consumer poll without calling isEmpty first.
        if (nodes.isEmpty()) {
            return null;
        }
        VideoNodeByEasyCam node = nodes.get(0);
        nodes.remove(node);
        return node;
    }

    public synchronized void clear() { //清除队列
        if (!nodes.isEmpty()) {
            nodes.clear();
        }
    }

    public int getCapacity() {
        return capacity;
    }

    /**
     * No trimming happens here; a smaller capacity takes effect over later pushes, each of which
     * removes one node plus a run of non-key frames.
     */
    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }
}
