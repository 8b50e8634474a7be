/*
 * Connects the voice stream for the session, registers its callback and starts it, then launches
 * the owner's audio send thread named after did. Any failed step returns before talking is set or
 * a thread is started.
 */
package com.welteren.gcd10000.core.device;

import com.p2p.protocol.Protocol_APIs;
import com.welteren.gcd10000.core.recording.Logger;

/**
 * Opens the talk (voice) stream and starts the thread that sends the microphone audio.
 */
class StartTalkTask implements Runnable {
    final P2PNewDevProtocol owner;
    final P2PNewDevProtocol.DeviceSession snr;
    final String did;

    StartTalkTask(P2PNewDevProtocol owner, P2PNewDevProtocol.DeviceSession snr, String did) {
        this.owner = owner;
        this.snr = snr;
        this.did = did;
    }

    @Override
    public void run() {
        int[] hTalk = new int[1];
        int ret = Protocol_APIs.videoNetClientVoiceStreamConnect(snr.hUser, hTalk);
        if (0 == ret) {
            snr.hTalk = hTalk[0];
            // ret now holds the callback result, so the check below covers both the connect and
            // the registration; a failed registration still leaves the handle in snr.hTalk.
            ret = Protocol_APIs.videoNetClientVoiceStreamCB(hTalk[0]);
        }
        Logger.warn("test_talk", "startTalk " + did + " ret:" + ret);
        if (0 != ret) {
            return;
        }
        Protocol_APIs.videoNetClientStreamMediaControl(snr.hTalk, 1);
        // talking is set before start(), so it is already true when the new thread begins.
        owner.talking = true;
        owner.audioSendThread = owner.new AudioSendThread();
        owner.audioSendThread.setName("ThreadSendAudio_" + did);
        owner.audioSendThread.start();
    }
}
