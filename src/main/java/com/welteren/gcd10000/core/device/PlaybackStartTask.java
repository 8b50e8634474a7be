/*
 * Replaces any history stream the session holds with a new one: it destroys the old handle,
 * creates a stream over the time range, registers its callback and starts it. The outcome for did
 * then goes to the settings listener.
 */
package com.welteren.gcd10000.core.device;

import com.p2p.protocol.Protocol_APIs;
import com.welteren.gcd10000.core.global.DevicesManage;

/**
 * Opens the history stream between the two times and starts it.
 */
class PlaybackStartTask implements Runnable {
    final P2PNewDevProtocol owner;
    final String startTime;
    final String endTime;
    final P2PNewDevProtocol.DeviceSession snr;
    final int streamType;
    final int speed;
    final String key;
    final String did;

    PlaybackStartTask(P2PNewDevProtocol owner, String startTime, String endTime, P2PNewDevProtocol.DeviceSession snr,
                      int streamType, int speed, String key, String did) {
        this.owner = owner;
        this.startTime = startTime;
        this.endTime = endTime;
        this.snr = snr;
        this.streamType = streamType;
        this.speed = speed;
        this.key = key;
        this.did = did;
    }

    @Override
    public void run() {
        int[] hHistory = new int[1];
        String result = "failed";
        // -1 marks "no history stream"; the key entry is dropped together with the handle, so
        // streamKeys keeps no entry for the destroyed stream.
        if (snr.hHistory != -1) {
            // 会话已开着历史流（如定位后再开始）：先关掉它，新流取代它
            owner.streamKeys.remove(snr.hHistory);
            Protocol_APIs.videoNetClientHistoryStreamDestroy(snr.hHistory);
            snr.hHistory = -1;
        }
        if (0 == Protocol_APIs.videoNetClientHistoryStreamMultiTypeCreate(snr.hUser, startTime, endTime, streamType, speed, hHistory)) {
            // The handle is stored before the callback is registered, so if registration fails the
            // created stream stays in snr.hHistory while the result is still "failed".
            snr.hHistory = hHistory[0];
            if (0 == Protocol_APIs.videoNetClientHistoryStreamCB(hHistory[0])) {
                // Control value 1 starts the stream; the key and isPlayback are recorded only
                // after that.
                Protocol_APIs.videoNetClientStreamMediaControl(hHistory[0], 1);
                owner.streamKeys.put(hHistory[0], key);
                owner.isPlayback = true;
                result = "ok";
            }
        }
        DevicesManage.getInstance().mSettingListenerByProtocol.retPlaybackStart(did, result);
    }
}
