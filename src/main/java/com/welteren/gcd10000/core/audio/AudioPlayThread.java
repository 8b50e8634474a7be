/*
 * Drains the audio frame FIFO for one channel. It passes each frame to the frame callback
 * registered on P2PNewDev and plays the bytes through a 16 kHz mono 16-bit AudioTrack. The track
 * is built on the first playable frame and released when running becomes false.
 */
package com.welteren.gcd10000.core.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.welteren.gcd10000.core.device.P2PNewDev;
import com.welteren.gcd10000.core.device.VideoNodeFifo;
import com.welteren.gcd10000.core.entity.VideoNodeByEasyCam;
import com.welteren.gcd10000.core.recording.Logger;
import com.linkwil.easycamsdk.EasyCamApi;

public class AudioPlayThread implements Runnable {
    private static final String TAG = "b";
    public VideoNodeFifo frameBuffer;
    private AudioTrack audioTrack;
    public boolean running = true;
    /**
     * Until this is set, popped nodes are dropped without being dispatched or played.
     */
    public boolean audioEnabled = false;
    private int channelId = 0;

    public AudioPlayThread(int channelId) {
        this.channelId = channelId;
        frameBuffer = new VideoNodeFifo(channelId, 60, true);
    }

    @Override
    public void run() {
        frameBuffer.clear();
        boolean isNewData = true;
        // Polling backs off. After 101 empty checks at 10 ms each (about one second), it checks
        // once a second, and the count resets as soon as data arrives.
        int sleepCount = 0;
        while (running) {
            if (frameBuffer.isEmpty()) {
                if (sleepCount > 100) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    sleepCount++;
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                continue;
            }
            sleepCount = 0;
            // While the user has paused playback, frames stay queued and the loop retries at once.
            if (P2PNewDev.getInstance().m_isPlaybackPauseByUser) {
                continue;
            }
            VideoNodeByEasyCam node = frameBuffer.pop();

            // resume the suspended stream once the buffer has room again
            if(P2PNewDev.getInstance().isLanOnly && (frameBuffer.size() < 100)){
                Logger.error("core_", "SetRecordSuspended+handle:" + this.channelId + " " + false + " "  + "Audio");
                P2PNewDev.getInstance().isLanOnly = false;
                // Clearing isLanOnly first means the resume call is sent once per suspension, not
                // on every frame.
                EasyCamApi.getInstance().SetRecordSuspended(this.channelId,false);
            }

            // The node has already been popped, so frames that arrive while audio is disabled are
            // lost, not kept.
            if (node == null ||
                    !audioEnabled) {
                continue;
            }

            // isNewData is never set back to true, so one track, with twice the minimum buffer,
            // serves the whole run.
            if (isNewData) {
                int buffsize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, buffsize * 2, AudioTrack.MODE_STREAM);
                audioTrack.play();
                isNewData = false;
            }

            dispatchFrame(node, false);
            // In stream mode, write blocks until the data is queued, which paces this loop to the
            // playback rate.
            audioTrack.write(node.pAVData, 0, node.nAVDataSize);
        }

        if (null != frameBuffer) {
            frameBuffer.clear();
        }
        releaseAudioTrack();
        Logger.error(TAG, "---EasyCamAudioPlayThread is exit.");
    }

    /**
     * Nulling the field makes a second call do nothing.
     */
    private void releaseAudioTrack() {
        if (null != audioTrack) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * Forwards every field of the node to the callback registered on P2PNewDev, and does nothing
     * when no callback is set.
     */
    public final void dispatchFrame(VideoNodeByEasyCam _node, boolean isRealTime) {
        if (P2PNewDev.getInstance().getFrameCallback() != null) {
            P2PNewDev.getInstance().getFrameCallback().callback(_node.handle, _node.pAVData, _node.nAVDataSize, _node.m_header.codec_id, _node.timestamp,
                    _node.seq, _node.width, _node.height, _node.wifiQuality,
                    _node.ivpType, _node.ivpRectNum, _node.ivpRects, _node.uid, _node.pbSessionNo, isRealTime);
        }
    }
}
