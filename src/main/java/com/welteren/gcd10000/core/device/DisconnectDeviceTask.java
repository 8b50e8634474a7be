/*
 * Logs the logout result, but removes the session from owner.devices whatever the return code is.
 */
package com.welteren.gcd10000.core.device;

import com.p2p.protocol.Protocol_APIs;
import com.welteren.gcd10000.core.recording.Logger;

/**
 * Logs out of a LAN device and forgets its session.
 */
class DisconnectDeviceTask implements Runnable {
    final P2PNewDevProtocol owner;
    final P2PNewDevProtocol.DeviceSession snr;
    final String did;

    DisconnectDeviceTask(P2PNewDevProtocol owner, P2PNewDevProtocol.DeviceSession snr, String did) {
        this.owner = owner;
        this.snr = snr;
        this.did = did;
    }

    @Override
    public void run() {
        int ret = Protocol_APIs.videoNetClientUserLogout(snr.hUser);
        Logger.warn("dev_", "logout " + did + " ret:" + ret);
        // The removal is keyed by did, not by snr, so whatever session is mapped to did at this
        // point is removed.
        owner.devices.remove(did);
    }
}
