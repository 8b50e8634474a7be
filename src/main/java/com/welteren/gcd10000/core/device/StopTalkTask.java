package com.welteren.gcd10000.core.device;

import com.p2p.protocol.Protocol_APIs;
import com.welteren.gcd10000.core.recording.Logger;

/**
 * Stops and closes the talk stream (talking was already cleared, so the send thread ends).
 */
class StopTalkTask implements Runnable {
    final P2PNewDevProtocol owner;
    final P2PNewDevProtocol.DeviceSession snr;

    StopTalkTask(P2PNewDevProtocol owner, P2PNewDevProtocol.DeviceSession snr) {
        this.owner = owner;
        this.snr = snr;
    }

    @Override
    public void run() {
        // Code 0 stops the media before the stream is disconnected.
        Protocol_APIs.videoNetClientStreamMediaControl(snr.hTalk, 0);
        int ret = Protocol_APIs.videoNetClientVoiceStreamDisconnect(snr.hTalk);
        Logger.warn("test_talk", "stopTalk " + snr.did + " ret:" + ret);
        // -1 marks "no talk stream", the same sentinel used for hHistory. It is set even if the
        // disconnect failed.
        snr.hTalk = -1;
    }
}
