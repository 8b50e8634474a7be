/*
 * Queries the device for one day's recordings of a channel within the time window and turns the
 * returned JSON array into RecordListVO objects. The list and an "ok" or "failed" result for did
 * are always handed to the settings listener.
 */
package com.welteren.gcd10000.core.device;

import com.p2p.protocol.Protocol_APIs;
import com.welteren.core.utils.FieldUtils;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.recording.Logger;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Lists the records of one channel on one day (records of all types).
 */
class RecordDayQueryTask implements Runnable {
    final P2PNewDevProtocol owner;
    final String channel;
    final String dayTime;
    final String startTime;
    final String endTime;
    final P2PNewDevProtocol.DeviceSession snr;
    final String did;

    RecordDayQueryTask(P2PNewDevProtocol owner, String channel, String dayTime, String startTime, String endTime,
                       P2PNewDevProtocol.DeviceSession snr, String did) {
        this.owner = owner;
        this.channel = channel;
        this.dayTime = dayTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.snr = snr;
        this.did = did;
    }

    @Override
    public void run() {
        String[] json = new String[1];
        ArrayList<RecordListVO> records = new ArrayList<>();
        String result = "failed";
        // The device writes the JSON text into json[0]; a non-zero return skips parsing, so the
        // listener receives an empty list.
        int ret = Protocol_APIs.videoNetClientHistoryStreamMultiTypeQuery(snr.hUser, Integer.parseInt(channel), dayTime, startTime, endTime, json);
        if (0 == ret) {
            try {
                JSONArray list = new JSONArray(json[0]);//每条：channel,type,start_time,end_time
                for (int i = 0; i < list.length(); i++) {
                    // Each array entry is serialised back to JSON text and converted by FieldUtils
                    // into a RecordListVO.
                    records.add((RecordListVO) FieldUtils.convertBeanByJson(RecordListVO.class, list.optJSONObject(i).toString()));
                }
                result = "ok";
            } catch (JSONException e) {
                Logger.error("dev_", "录像列表解析失败:" + e);
            }
        }
        DevicesManage.getInstance().mSettingListenerByProtocol.retGetRecordinfoByDay(did, records, result);
    }
}
