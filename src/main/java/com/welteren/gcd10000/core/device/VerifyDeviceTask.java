/*
 * Parses the address and port out of a LAN did and logs in with the given credentials. On success
 * it stores a new DeviceSession under did; in every case it reports the login code and result to
 * the settings listener.
 */
package com.welteren.gcd10000.core.device;

import com.p2p.protocol.Protocol_APIs;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.recording.Logger;

/**
 * Logs in to a LAN device "p6s---ip:port"; on success its session goes into devices.
 */
class VerifyDeviceTask implements Runnable {
    final P2PNewDevProtocol owner;
    final String did;
    final String userName;
    final String password;

    VerifyDeviceTask(P2PNewDevProtocol owner, String did, String userName, String password) {
        this.owner = owner;
        this.did = did;
        this.userName = userName;
        this.password = password;
    }

    @Override
    public void run() {
        try {
            // For "p6s---HOST:PORT", substring(6) skips the six-character prefix and the last
            // colon separates the port; a did with no colon after the prefix throws
            // StringIndexOutOfBoundsException.
            int handleIndex = did.lastIndexOf(":");
            byte[] ip = did.substring(6, handleIndex).getBytes();
            int port = Integer.parseInt(did.substring(handleIndex + 1));
            int[] hUser = new int[1];
            int ret = Protocol_APIs.videoNetClientUserLogin(ip, port, userName, password, hUser);
            Logger.warn("dev_", "login " + did + " ret:" + ret);
            if (0 == ret) {
                P2PNewDevProtocol.DeviceSession snr = owner.new DeviceSession();
                snr.did = did;
                snr.userName = userName;
                snr.password = password;
                snr.ip = ip;
                snr.port = port;
                snr.hUser = hUser[0];
                owner.devices.put(did, snr);
            }
            DevicesManage.getInstance().mSettingListenerByProtocol.retAuth(did, ret, 0 == ret ? "ok" : "failed");
        } finally {
            // Runs on every path, including a parse exception, so did is always taken out of
            // verifying.
            owner.verifying.remove(did);
        }
    }
}
