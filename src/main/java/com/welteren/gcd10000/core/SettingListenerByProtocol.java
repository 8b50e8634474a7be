/*
 * Adapts LAN device results to the JSON-based setting listener used for P2P devices: each method
 * builds a small JSON object with obj or json and passes it, with serial number 0, to
 * DevicesManage.mSettingListener. Two methods do extra work. The month query expands its bitmask
 * into a string of digits, and the day query prefers a waiting per-device listener from
 * DevicesManage over the serial number.
 */
package com.welteren.gcd10000.core;

import com.welteren.gcd10000.core.P2PInterface.ISettingListenerByProtocol;
import com.welteren.gcd10000.core.entity.DeviceInfoVO;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.core.global.DevicesManage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 局域网设备（P2PNewDevProtocol）的回调：把每个结果写成 P2P 设备应答的 JSON，
 * 交给 DevicesManage.mSettingListener，于是发出与 P2P 设备相同的广播。
 */
public class SettingListenerByProtocol implements ISettingListenerByProtocol {

    /** 局域网命令没有序号，广播的 serialNo 为 0 */
    private static final short NO_SEQ = 0;

    /**
     * Takes keys and values in alternation, and every even slot must hold a String. An odd count
     * throws ArrayIndexOutOfBoundsException, and a JSONException from put, such as one for a
     * non-finite double, is rethrown unchecked so callers need no try block.
     */
    private static JSONObject obj(Object... kv) {
        JSONObject obj = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                obj.put((String) kv[i], kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return obj;
    }

    private static String json(Object... kv) {
        return obj(kv).toString();
    }

    @Override
    public void retAuth(String did, int ret, String result) {
        DevicesManage.mSettingListener.retAuth(did, json("auth", result), NO_SEQ);
    }

    @Override
    public void retDeviceInfo(String did, DeviceInfoVO info) {
        // Requires a non-null info; each field is written under a key equal to its field name.
        DevicesManage.mSettingListener.retDeviceInfo(did, json("model", info.model, "verdor", info.verdor, "serial_no", info.serial_no,
                "channel", info.channel, "version", info.version, "limit", info.limit, "dev_type", info.dev_type), NO_SEQ);
    }

    @Override
    public void retDeviceCap(String did, String result) {
        DevicesManage.mSettingListener.retDeviceCap(did, json("result", result), NO_SEQ);
    }

    @Override
    public void retOpenStream(String did, String channel, String result) {
        DevicesManage.mSettingListener.retOpenStream(did, json("channel", channel, "result", result), NO_SEQ);
    }

    @Override
    public void retCloseStream(String did, String channel, String result) {
        DevicesManage.mSettingListener.retCloseStream(did, json("channel", channel, "result", result), NO_SEQ);
    }

    @Override
    public void retAudioStart(String did, String channel, String result) {
        DevicesManage.mSettingListener.retAudioStart(did, json("channel", channel, "result", result), NO_SEQ);
    }

    @Override
    public void retAudioStop(String did, String channel, String result) {
        DevicesManage.mSettingListener.retAudioStop(did, json("channel", channel, "result", result), NO_SEQ);
    }

    @Override
    public void retSetDeviceQuality(String did, String channel, String result) {
        DevicesManage.mSettingListener.retSetDeviceQuality(did, json("channel", channel, "result", result), NO_SEQ);
    }

    @Override
    public void retGetDeviceQuality(String did, String channel, int quality) {
        DevicesManage.mSettingListener.retGetDeviceQuality(did,
                json("result", "ok", "channel", channel, "video", obj("quality", String.valueOf(quality))), NO_SEQ);
    }

    @Override
    public void retPlaybackStart(String did, String result) {
        DevicesManage.mSettingListener.retPlaybackStart(did, json("result", result), NO_SEQ);
    }

    @Override
    public void retPlaybackSeek(String did, String result) {
        DevicesManage.mSettingListener.retPlaybackSeek(did, json("result", result), NO_SEQ);
    }

    @Override
    public void retPlaybackClose(String did, String result) {
        DevicesManage.mSettingListener.retPlaybackClose(did, json("result", result), NO_SEQ);
    }

    @Override
    public void retGetRecordInfoByMonth(String did, int days, int monthDays, String result) {
        StringBuilder perDay = new StringBuilder();
        // Writes one digit per day, lowest bit first. Because >> binds tighter than &, each digit
        // is (days >> d) & 1, so days = 5 (binary 101) with monthDays = 4 gives "1010".
        for (int d = 0; d < monthDays; d++) {
            perDay.append(days >> d & 1);
        }
        DevicesManage.mSettingListener.retGetRecordInfoByMonth(did, json("result", result, "query_result", perDay.toString()), NO_SEQ);
    }

    @Override
    public void retGetRecordinfoByDay(String did, ArrayList<RecordListVO> records, String result) {
        // A null records list gives an empty array and a count of "0" instead of failing.
        JSONArray list = new JSONArray();
        if (records != null) {
            for (RecordListVO r : records) {
                list.put(obj("channel", r.channel, "type", r.type, "start_time", r.start_time, "end_time", r.end_time));
            }
        }
        String json = json("result", result, "count", String.valueOf(list.length()), "record_list", list);
        // remove takes the waiting listener out of dayListeners, so a listener registered once
        // gets at most one answer; later answers for the same did fall back to the serial-number
        // overload.
        DevRetCallback.GetRecordInfoByDayListener dayListener = DevicesManage.getInstance().dayListeners.remove(did);
        if (dayListener != null) {
            DevicesManage.mSettingListener.retGetRecordinfoByDay(did, json, dayListener);
        } else {
            DevicesManage.mSettingListener.retGetRecordinfoByDay(did, json, NO_SEQ);
        }
    }

    @Override
    public void getNetcardInfo(String did, int netcardType, String result) {
        // netcardType 0 maps to "wired", and every other value maps to "wireless".
        DevicesManage.mSettingListener.getNetcardInfo(did, json("result", result, "netcard_type", netcardType == 0 ? "wired" : "wireless"), NO_SEQ);
    }

    @Override
    public void getNetcfg(String did, NetworkVO network, String result) {
        JSONArray netcard = new JSONArray();
        // With a null network the netcard array stays empty, while result still carries the
        // caller's status.
        if (network != null) {
            netcard.put(obj("type", network.type, "dhcp", network.dhcp, "ip", network.ip, "netmask", network.netmask,
                    "gw", network.gw, "mac", network.mac, "dns1", network.dns1, "dns2", network.dns2));
        }
        DevicesManage.mSettingListener.getNetcfg(did, json("result", result, "netcard", netcard), NO_SEQ);
    }

    @Override
    public void vRetGetDeviceStatus(String did, int status) {
        // The status goes through as an int, without JSON or a serial number.
        DevicesManage.mSettingListener.vRetGetDeviceStatus(did, status);
    }
}
