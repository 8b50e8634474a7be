/*
 * Asks the device to move the session's open history stream to a new time, then reports "ok" or
 * "failed" for the given did to the protocol settings listener.
 */
package com.welteren.gcd10000.core.device;

import com.p2p.protocol.Protocol_APIs;
import com.welteren.gcd10000.core.global.DevicesManage;

/**
 * Moves the history stream to the given time; the decoder then drops the frames queued before.
 */
class PlaybackSeekTask implements Runnable {
    final P2PNewDevProtocol owner;
    final String time;
    final P2PNewDevProtocol.DeviceSession snr;
    final String did;

    PlaybackSeekTask(P2PNewDevProtocol owner, String time, P2PNewDevProtocol.DeviceSession snr, String did) {
        this.owner = owner;
        this.time = time;
        this.snr = snr;
        this.did = did;
    }

    @Override
    public void run() {
        int ret = Protocol_APIs.videoNetClientHistoryStreamPosition(snr.hHistory, time);
        // needClear is raised only when the device accepted the position, so a failed seek leaves
        // the frames already queued in place.
        if (0 == ret) {
            owner.needClear = true;
        }
        DevicesManage.getInstance().mSettingListenerByProtocol.retPlaybackSeek(did, 0 == ret ? "ok" : "failed");
    }
}
