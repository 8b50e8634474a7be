/*
 * Queries device information through the native client, parses the returned JSON into a
 * DeviceInfoVO by field name, stores it on the session and forwards it to the LAN result listener.
 */
package com.welteren.gcd10000.core.device;

import com.p2p.protocol.Protocol_APIs;
import com.welteren.core.utils.FieldUtils;
import com.welteren.gcd10000.core.entity.DeviceInfoVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.recording.Logger;

/**
 * Reads the device information once and keeps it in the session.
 */
class DeviceInfoTask implements Runnable {
    final P2PNewDevProtocol owner;
    final P2PNewDevProtocol.DeviceSession snr;

    DeviceInfoTask(P2PNewDevProtocol owner, P2PNewDevProtocol.DeviceSession snr) {
        this.owner = owner;
        this.snr = snr;
    }

    @Override
    public void run() {
        String[] info = new String[1];
        int ret = Protocol_APIs.videoNetClientGetDeviceInfo(snr.hUser, info);
        // A nonzero code or missing text is only logged; no reply is sent, so listeners hear
        // nothing on this path.
        if (0 != ret || info[0] == null) {
            Logger.error("dev_", "getDeviceInfo 失败 " + snr.did + " ret:" + ret);
            return;
        }
        snr.deviceInfoVO = (DeviceInfoVO) FieldUtils.convertBeanByJson(DeviceInfoVO.class, info[0]);
        DevicesManage.getInstance().mSettingListenerByProtocol.retDeviceInfo(snr.did, snr.deviceInfoVO);
    }
}
