/*
 * Closes one live stream of a LAN device session. It disconnects the native handle, drops the
 * stream from the session's hStreams map by key, and reports ok or failed through the LAN result
 * listener.
 */
package com.welteren.gcd10000.core.device;

import com.p2p.protocol.Protocol_APIs;
import com.welteren.gcd10000.core.global.DevicesManage;

/**
 * Disconnects a live stream of a LAN device.
 */
class CloseStreamTask implements Runnable {
    final P2PNewDevProtocol owner;
    final int hStream;
    final P2PNewDevProtocol.DeviceSession snr;
    final String key;
    final String did;
    final String channel;

    CloseStreamTask(P2PNewDevProtocol owner, int hStream, P2PNewDevProtocol.DeviceSession snr, String key, String did, String channel) {
        this.owner = owner;
        this.hStream = hStream;
        this.snr = snr;
        this.key = key;
        this.did = did;
        this.channel = channel;
    }

    @Override
    public void run() {
        int ret = Protocol_APIs.videoNetClientRealStreamDisconnect(hStream);
        // The entry is removed even when the disconnect fails, so the session stops tracking the
        // stream either way.
        snr.hStreams.remove(key);
        DevicesManage.getInstance().mSettingListenerByProtocol.retCloseStream(did, channel, 0 == ret ? "ok" : "failed");
    }
}
