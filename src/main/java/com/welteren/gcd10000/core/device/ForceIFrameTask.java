/*
 * Sends one force-I-frame request for a channel on the session's user handle. The return code is
 * only logged, at warn level, and no listener is told the outcome.
 */
package com.welteren.gcd10000.core.device;

import com.p2p.protocol.Protocol_APIs;
import com.welteren.gcd10000.core.recording.Logger;

/**
 * Asks the device for an I-frame on the channel.
 */
class ForceIFrameTask implements Runnable {
    final P2PNewDevProtocol owner;
    final P2PNewDevProtocol.DeviceSession snr;
    final int channel;

    ForceIFrameTask(P2PNewDevProtocol owner, P2PNewDevProtocol.DeviceSession snr, int channel) {
        this.owner = owner;
        this.snr = snr;
        this.channel = channel;
    }

    @Override
    public void run() {
        int ret = Protocol_APIs.videoNetClientForceIFrame(snr.hUser, channel);
        Logger.warn("dev_", "forceIFrame " + snr.did + " ch:" + channel + " ret:" + ret);
    }
}
