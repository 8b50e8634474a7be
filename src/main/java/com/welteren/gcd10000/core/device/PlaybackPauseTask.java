/*
 * Sends one media-control call on the session's history stream and logs the device's return code.
 */
package com.welteren.gcd10000.core.device;

import com.p2p.protocol.Protocol_APIs;
import com.welteren.gcd10000.core.recording.Logger;

/**
 * Pauses ("true") or resumes (anything else) the history stream.
 */
class PlaybackPauseTask implements Runnable {
    final P2PNewDevProtocol owner;
    final String pause;
    final P2PNewDevProtocol.DeviceSession snr;

    PlaybackPauseTask(P2PNewDevProtocol owner, String pause, P2PNewDevProtocol.DeviceSession snr) {
        this.owner = owner;
        this.pause = pause;
        this.snr = snr;
    }

    @Override
    public void run() {
        // Only the exact lowercase "true" pauses with control 0; "TRUE", null or any other text
        // sends 1, the same value PlaybackStartTask uses to start a stream.
        int ret = Protocol_APIs.videoNetClientStreamMediaControl(snr.hHistory, "true".equals(pause) ? 0 : 1);
        Logger.warn("dev_", "playbackPause " + snr.did + " " + pause + " ret:" + ret);
    }
}
