/*
 * Changes a channel's stream type by tearing down the current stream and connecting a new one
 * under the same key. It then reports ok or failed through retSetDeviceQuality.
 */
package com.welteren.gcd10000.core.device;

import com.p2p.protocol.Protocol_APIs;
import com.welteren.gcd10000.core.global.DevicesManage;

/**
 * Switches the picture quality of a live stream by reconnecting it with the new stream type.
 */
class ImageQualityTask implements Runnable {
    final P2PNewDevProtocol owner;
    final P2PNewDevProtocol.DeviceSession snr;
    final String key;
    final int quality;
    final String channel;
    final String did;

    ImageQualityTask(P2PNewDevProtocol owner, P2PNewDevProtocol.DeviceSession snr, String key, int quality, String channel, String did) {
        this.owner = owner;
        this.snr = snr;
        this.key = key;
        this.quality = quality;
        this.channel = channel;
        this.did = did;
    }

    @Override
    public void run() {
        // The old handle leaves both hStreams and streamKeys before it is disconnected. If no
        // stream existed, only the new connection is attempted.
        Integer oldStream = snr.hStreams.remove(key);
        if (oldStream != null) {
            owner.streamKeys.remove(oldStream);
            Protocol_APIs.videoNetClientRealStreamDisconnect(oldStream);
        }
        int[] hStream = new int[1];
        String result = "failed";
        // Success needs both the connect and the media-callback registration to return 0. A
        // non-numeric channel throws NumberFormatException out of run.
        if (0 == Protocol_APIs.videoNetClientRealStreamConnect(snr.hUser, Integer.parseInt(channel), 1, quality, hStream)
                && 0 == Protocol_APIs.videoNetClientStreamMediaCB(hStream[0])) {
            Protocol_APIs.videoNetClientStreamMediaControl(hStream[0], 1);
            snr.hStreams.put(key, hStream[0]);
            owner.streamKeys.put(hStream[0], key);//同一个key，沿用原来的解码线程
            // eMediaType records the new quality for the channel only on success.
            snr.eMediaType.put(channel, quality);
            result = "ok";
        }
        DevicesManage.getInstance().mSettingListenerByProtocol.retSetDeviceQuality(did, channel, result);
    }
}
