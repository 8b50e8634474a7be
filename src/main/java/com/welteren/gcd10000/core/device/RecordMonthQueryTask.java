/*
 * Asks the device which days in a time range hold recordings, and passes the day bitmask, a day
 * count taken from endTime and the result to the settings listener.
 */
package com.welteren.gcd10000.core.device;

import com.p2p.protocol.Protocol_APIs;
import com.welteren.gcd10000.core.global.DevicesManage;

/**
 * Asks which days between the two times have records (bit n set: day n+1).
 */
class RecordMonthQueryTask implements Runnable {
    final P2PNewDevProtocol owner;
    final String startTime;
    final String endTime;
    final P2PNewDevProtocol.DeviceSession snr;
    final String did;

    RecordMonthQueryTask(P2PNewDevProtocol owner, String startTime, String endTime, P2PNewDevProtocol.DeviceSession snr, String did) {
        this.owner = owner;
        this.startTime = startTime;
        this.endTime = endTime;
        this.snr = snr;
        this.did = did;
    }

    @Override
    public void run() {
        int[] days = new int[1];
        int ret = Protocol_APIs.videoNetClientDataExistCheck(snr.hUser, startTime, endTime, days);
        // Characters 6 and 7 of endTime are read as the day count, so an endTime whose seventh and
        // eighth characters are "30" reports 30. The mask in days[0] is passed on even when ret is
        // non-zero.
        DevicesManage.getInstance().mSettingListenerByProtocol.retGetRecordInfoByMonth(did, days[0], Integer.parseInt(endTime.substring(6, 8)), 0 == ret ? "ok" : "failed");
    }
}
