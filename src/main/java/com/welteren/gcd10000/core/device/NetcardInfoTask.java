package com.welteren.gcd10000.core.device;

import com.p2p.protocol.Protocol_APIs;
import com.welteren.gcd10000.core.global.DevicesManage;

/**
 * Reads which network card the device uses.
 */
class NetcardInfoTask implements Runnable {
    final P2PNewDevProtocol owner;
    final P2PNewDevProtocol.DeviceSession snr;
    final String did;

    NetcardInfoTask(P2PNewDevProtocol owner, P2PNewDevProtocol.DeviceSession snr, String did) {
        this.owner = owner;
        this.snr = snr;
        this.did = did;
    }

    @Override
    public void run() {
        int[] netcardType = new int[1];
        int ret = Protocol_APIs.videoNetClientGetNetcardInfo(snr.hUser, netcardType);
        DevicesManage.getInstance().mSettingListenerByProtocol.getNetcardInfo(did, netcardType[0], 0 == ret ? "ok" : "failed");
    }
}
