/*
 * Turns device replies from the peer-to-peer layer into broadcasts that stay inside the app. A
 * typical callback parses the reply with org.json, copies the fields a screen needs into Intent
 * extras under a fixed action string, and hands the Intent to the private sendBroadcast, which
 * adds the raw reply and the command id and limits delivery to this app's package. Every broadcast
 * and file path goes through the static context stored by getInstance, so getInstance must run
 * before any callback fires. A few handlers do more: they sort day record lists, decode and save
 * binary snapshots, write screenshots received over HTTP, and one record-list overload reports to
 * a listener instead of broadcasting.
 */
package com.welteren.gcd10000.core;

import common.util.base.lang.check.EmptyChecker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.welteren.core.FfmpegIF;
import com.welteren.core.utils.FieldUtils;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.P2PInterface.ISettingListener;
import com.welteren.gcd10000.core.recording.Logger;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.entity.ChannalInfo;
import com.welteren.gcd10000.core.entity.ChannelStatus;
import com.welteren.gcd10000.core.entity.EmailVO;
import com.welteren.gcd10000.core.entity.ImageQualityVO;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.core.global.ConstantsCore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 消息回调 */
public class SettingListener implements ISettingListener {

    /**
     * Application-wide context shared by every callback for sending broadcasts, reading default
     * preferences and resolving external storage folders. Only the first getInstance call assigns
     * it, so it holds whatever context that first caller passed for the life of the process.
     */
    public static Context mcontext;
    /**
     * Timestamp pattern used in screenshot file names; underscores keep the name free of spaces
     * and colons, and the pattern is second-precise, so two screenshots of one device in the same
     * second get the same name.
     */
    private static final String FORMAT_TIME_1 = "yyyy_MM_dd_HH_mm_ss";
    /**
     * Extension appended to snapshot files that snapshot decodes and saves.
     */
    private static final String IMAGE_TYPE = ".jpg";
    public static final String TAG = "SettingListener";
    /**
     * Lazily created singleton returned by getInstance.
     */
    private static SettingListener manager;
    /**
     * Selects the screenshot folder used by getScreenShotByHttp and getScreenShotName: 0 picks one
     * subfolder and any other value picks the other. It is public and mutable, so it must be set
     * before screenshots arrive for the intended folder to be used.
     */
    public static int appType = 0;

    /**
     * The method is already synchronized on the class, so the inner block takes a lock the thread
     * already holds. The null check means later calls return the same instance and their context
     * argument is ignored.
     */
    public static synchronized SettingListener getInstance(Context context) {
        if (manager == null) {
            synchronized (SettingListener.class) {
                mcontext = context;
                manager = new SettingListener();
            }
        }
        return manager;
    }

    /**
     * The device's "auth" value is forwarded under the extra name "result", alongside DeviceShared
     * and AutoBind. A key missing from the reply becomes an empty string, because optString
     * returns "" rather than null. Invalid JSON makes the constructor throw, and the catch only
     * prints the trace, so no broadcast is sent in that case.
     */
    @Override
    public void retAuth(String did, String json, short cmdId) {
        try {
            JSONObject obj = new JSONObject(json);
            String result = obj.optString("auth");
            String deviceShared = obj.optString("DeviceShared");
            String autoBind = obj.optString("AutoBind");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_AUTH");
            intent.putExtra("DID", did);
            intent.putExtra("result", result);
            intent.putExtra("DeviceShared", deviceShared);
            intent.putExtra("AutoBind", autoBind);
            sendBroadcast(mcontext, intent, cmdId, json);
            // Logs the command id and auth result through the app logger at error level, so this
            // trace shows up even with quieter log filters.
            Logger.error("WifiAdd", "Core V1鉴权发送广播 cmdId: " + cmdId + ", result: " + result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Second authentication reply: it carries ScodeFailed and Token instead of AutoBind and uses
     * its own action, so receivers registered for the first form never see these replies.
     */
    @Override
    public void retAuthV2(String did, String json, short cmdId) {
        try {
            JSONObject obj = new JSONObject(json);
            String result = obj.optString("auth");
            String deviceShared = obj.optString("DeviceShared");
            String scodeFailed = obj.optString("ScodeFailed");
            String token = obj.optString("Token");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_AUTHV2");
            intent.putExtra("DID", did);
            intent.putExtra("result", result);
            intent.putExtra("DeviceShared", deviceShared);
            intent.putExtra("ScodeFailed", scodeFailed);
            intent.putExtra("Token", token);
            sendBroadcast(mcontext, intent, cmdId, json);
            Logger.error("WifiAdd", "Core V2鉴权发送广播 cmdId: " + cmdId + ", result: " + result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards only the "result" field; the full reply still reaches receivers through the json
     * extra that sendBroadcast adds.
     */
    @Override
    public void retMsgNotify(String did, String json, short cmdId) {
        try {
            JSONObject obj = new JSONObject(json);
            String result = obj.optString("result");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_MSG_NOTIFY");
            intent.putExtra("DID", did);
            intent.putExtra("result", result);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void message(String did, String json, short cmdId) {
    }

    /**
     * Password change reply; receivers read "result" and match the request through the serialNo
     * extra.
     */
    @Override
    public void retModifyPwd(String did, String json, short cmdId) {
        try {
            JSONObject obj = new JSONObject(json);
            String result = obj.optString("result");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_MODIFY_PWD");
            intent.putExtra("DID", did);
            intent.putExtra("result", result);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as retModifyPwd but under a separate action, which keeps token-based and plain
     * password changes apart for receivers.
     */
    @Override
    public void retModifyPwdByToken(String did, String json, short cmdId) {
        try {
            JSONObject obj = new JSONObject(json);
            String result = obj.optString("result");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_MODIFY_PWD_BY_TOKEN");
            intent.putExtra("DID", did);
            intent.putExtra("result", result);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies only the listed identity keys that actually occur in the reply. A key the device
     * omits is not put at all, so getStringExtra returns null for it rather than the empty string
     * optString would give. Unknown keys are ignored here but are still visible in the json extra.
     */
    @Override
    public void retDeviceInfo(String did, String json, short cmdId) {
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_DEVICEINFO");
            // Walks the reply's own keys instead of calling optString for each name; this is what
            // keeps absent keys out of the Intent.
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String key = it.next();
                if ("model".equals(key)) {
                    intent.putExtra("model", obj.optString("model"));
                } else if ("verdor".equals(key)) {
                    intent.putExtra("verdor", obj.optString("verdor"));
                } else if ("serial_no".equals(key)) {
                    intent.putExtra("serial_no", obj.optString("serial_no"));
                } else if ("channel".equals(key)) {
                    intent.putExtra("channel", obj.optString("channel"));
                } else if ("version".equals(key)) {
                    intent.putExtra("version", obj.optString("version"));
                } else if ("limit".equals(key)) {
                    intent.putExtra("limit", obj.optString("limit"));
                } else if ("dev_type".equals(key)) {
                    intent.putExtra("dev_type", obj.optString("dev_type"));
                }
            }
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same presence-only copy as retDeviceInfo, applied to eleven capability keys; each value is
     * forwarded as a string, exactly as the device sent it.
     */
    @Override
    public void retDeviceCap(String did, String json, short cmdId) {
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_DEVICECAP");
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String key = it.next();
                if ("sd".equals(key)) {
                    intent.putExtra("sd", obj.optString("sd"));
                } else if ("hdd".equals(key)) {
                    intent.putExtra("hdd", obj.optString("hdd"));
                } else if ("wifi".equals(key)) {
                    intent.putExtra("wifi", obj.optString("wifi"));
                } else if ("other".equals(key)) {
                    intent.putExtra("other", obj.optString("other"));
                } else if ("audio".equals(key)) {
                    intent.putExtra("audio", obj.optString("audio"));
                } else if ("two_way_audio".equals(key)) {
                    intent.putExtra("two_way_audio", obj.optString("two_way_audio"));
                } else if ("ptz".equals(key)) {
                    intent.putExtra("ptz", obj.optString("ptz"));
                } else if ("alarmin".equals(key)) {
                    intent.putExtra("alarmin", obj.optString("alarmin"));
                } else if ("alarmout".equals(key)) {
                    intent.putExtra("alarmout", obj.optString("alarmout"));
                } else if ("support_mask_for_realstream".equals(key)) {
                    intent.putExtra("support_mask_for_realstream", obj.optString("support_mask_for_realstream"));
                } else if ("support_alarm_push".equals(key)) {
                    intent.putExtra("support_alarm_push", obj.optString("support_alarm_push"));
                }
            }
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The outcome may arrive under "result" or under "open stream"; both are stored as "result",
     * so when a reply holds both keys, whichever the iterator yields later wins. For example,
     * {"channel":"1","open stream":"ok"} yields channel "1" and result "ok".
     */
    @Override
    public void retOpenStream(String did, String json, short cmdId) {
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_OPENSTREAM");
            intent.putExtra("DID", did);
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String key = it.next();
                if ("channel".equals(key)) {
                    intent.putExtra("channel", obj.optString("channel"));
                }
                if ("result".equals(key)) {
                    intent.putExtra("result", obj.optString("result"));
                }
                if ("open stream".equals(key)) {
                    intent.putExtra("result", obj.optString("open stream"));
                }
            }
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of retOpenStream for closing: "close stream" and "result" both land in the "result"
     * extra, and the later key in iteration order wins.
     */
    @Override
    public void retCloseStream(String did, String json, short cmdId) {
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_CLOSESTREAM");
            intent.putExtra("DID", did);
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String key = it.next();
                if ("channel".equals(key)) {
                    intent.putExtra("channel", obj.optString("channel"));
                }
                if ("close stream".equals(key)) {
                    intent.putExtra("result", obj.optString("close stream"));
                }
                if ("result".equals(key)) {
                    intent.putExtra("result", obj.optString("result"));
                }
            }
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Audio start reply: "open audio" is treated as another name for "result", with the same rule
     * that the later key overwrites the earlier one.
     */
    @Override
    public void retAudioStart(String did, String json, short cmdId) {
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_AUDIOSTART");
            intent.putExtra("DID", did);
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String key = it.next();
                if ("channel".equals(key)) {
                    intent.putExtra("channel", obj.optString("channel"));
                }
                if ("open audio".equals(key)) {
                    intent.putExtra("result", obj.optString("open audio"));
                }
                if ("result".equals(key)) {
                    intent.putExtra("result", obj.optString("result"));
                }
            }
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Audio stop reply: "close audio" is folded into "result" in the same way as in retAudioStart.
     */
    @Override
    public void retAudioStop(String did, String json, short cmdId) {
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_AUDIOSTOP");
            intent.putExtra("DID", did);
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String key = it.next();
                if ("channel".equals(key)) {
                    intent.putExtra("channel", obj.optString("channel"));
                }
                if ("close audio".equals(key)) {
                    intent.putExtra("result", obj.optString("close audio"));
                }
                if ("result".equals(key)) {
                    intent.putExtra("result", obj.optString("result"));
                }
            }
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the device clock as a Calendar only when result is "ok". Otherwise the "time" extra
     * is put as null and receivers must check "result" first.
     */
    @Override
    public void retGetDeviceTime(String did, String json, short cmdId) {
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_DEVICETIME");
            String result = obj.optString("result");
            // The device id is sent twice, under "deviceId" here and under "DID" further down, so
            // receivers using either name find it.
            intent.putExtra("deviceId", did);
            Calendar cal = null;
            if ("ok".equals(result)) {
                cal = Calendar.getInstance();
                String year = obj.optString("year");
                String month = obj.optString("month");
                String day = obj.optString("day");
                String hour = obj.optString("hour");
                String minute = obj.optString("minute");
                String second = obj.optString("second");
                String tz_offset = obj.optString("tz_offset");
                // Calendar months are zero-based, hence the minus one: month "3" becomes index 2.
                // A field that is empty or not numeric makes parseInt throw NumberFormatException,
                // which the JSONException catch does not handle.
                cal.set(Integer.parseInt(year.toString()), Integer.parseInt(month.toString()) - 1, Integer.parseInt(day.toString()), Integer
                                .parseInt(hour.toString()), Integer.parseInt(minute.toString()),
                        Integer.parseInt(second.toString()));
                TimeZone tz = cal.getTimeZone();
                // tz_offset arrives in seconds and the raw offset is in milliseconds, so 3600
                // becomes 3600000, one hour ahead of UTC.
                tz.setRawOffset(Integer.parseInt(tz_offset.toString()) * 1000);
                cal.setTimeZone(tz);
            }
            intent.putExtra("result", result);
            // Calendar is Serializable, so it travels through the Serializable putExtra overload.
            intent.putExtra("time", cal);
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Set-time reply; only the outcome and device id are forwarded.
     */
    @Override
    public void retSetDeviceTime(String did, String json, short cmdId) {
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_DEVICETIME");
            intent.putExtra("result", obj.optString("result"));
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /** 获取视频质量配置回调 */
    @Override
    public void retGetDeviceQuality(String did, String json, short cmdId) {
        // Sends the outcome and channel in all cases, and on "ok" adds the full quality bean plus
        // the video quality value.
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
            String result = obj.optString("result");
            String channel = obj.optString("channel");
            intent.putExtra("result", result);
            intent.putExtra("DID", did);
            intent.putExtra("channel", channel);
            if ("ok".equals(result)) {
                // FieldUtils maps the whole reply object onto an ImageQualityVO, so receivers get
                // every field the bean declares, not just the ones read here.
                ImageQualityVO quality = (ImageQualityVO) FieldUtils.convertBeanByJson(ImageQualityVO.class, obj.toString());
                intent.putExtra("imageQuality", quality);
                // When the reply has no "video" object, optJSONObject returns null and the
                // optString call throws NullPointerException. The empty catch absorbs it, so the
                // "quality" extra is simply missing while "imageQuality" is still present.
                try {
                    JSONObject videoJson = obj.optJSONObject("video");
                    String qualityVal = videoJson.optString("quality");
                    intent.putExtra("quality", qualityVal);
                } catch (Exception e) {
                }
            }
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /** 设置视频质量配置回调 */
    @Override
    public void retSetDeviceQuality(String did, String json, short cmdId) {
        // The channel extra is added only when the key exists, so receivers can tell a missing
        // channel (null) from an empty one.
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");
            intent.putExtra("result", obj.optString("result"));
            intent.putExtra("DID", did);
            // A key loop used purely as a presence test for "channel"; the other keys are skipped.
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                if ("channel".equals(it.next())) {
                    intent.putExtra("channel", obj.optString("channel"));
                }
            }
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * 本地回调 获取设备状态
     */
    @Override
    public void vRetGetDeviceStatus(String did, int tmp) {
        // Local status callback: decodes one integer into a connection flag and a two-valued
        // status, with no JSON and no json extra.
        int status = 0;
        Intent stateIntent = new Intent();
        boolean conn;
        // Values below -6000 mean not connected and are shifted back up by 6000 before
        // classification. For example, -6003 gives conn false and tmp -3, while -6000 itself is
        // not below the bound and keeps conn true.
        if (tmp < -6000) {
            conn = false;
            tmp += 6000;
        } else {
            conn = true;
        }
        // Only 0 maps to status 1; every other value, including -5000 and -3, maps to status 2.
        if (tmp == -5000 || tmp == -3) {
            status = 2;
        } else if (tmp == 0) {
            status = 1;
        } else {
            status = 2;
        }
        stateIntent.setAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        stateIntent.putExtra("status", status);
        stateIntent.putExtra("conn", conn);
        // Receivers get the shifted value, so -6003 arrives as -3 alongside conn false.
        stateIntent.putExtra("tmp", tmp);
        stateIntent.putExtra("DID", did);
        // Local callbacks have no command id, so serialNo is 0 and no json extra is attached.
        sendBroadcast(mcontext, stateIntent, (short) 0);
    }

    /**
     * 本地回调 获取服务器状态
     */
    @Override
    public void vRetGetDeviceServerOffline(String did, int status) {
        // The offline value is forwarded unchanged under "offline", with no mapping.
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.welteren.gcd10000.GET_DEVICES_SERVER_OFFLINE");
        statusIntent.putExtra("offline", status);
        statusIntent.putExtra("DID", did);
        sendBroadcast(mcontext, statusIntent, (short) 0);
    }

    /**
     * 本地回调 获取服务器状态
     */
    @Override
    public void vRetGetDeviceServerStatus(String did, int tmp) {
        // Maps the raw server status: -6 and -3 pass through as they are, 0 becomes 1, and
        // anything else becomes 2. So 5 yields 2 and -6 yields -6, and receivers see one of 1, 2,
        // -3 or -6.
        int status = 0;
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.welteren.gcd10000.GET_DEVICES_SERVER_STATE");
        if (tmp == -6 || tmp == -3) {
            status = tmp;
        } else if (tmp == 0) {
            status = 1;
        } else {
            status = 2;
        }
        statusIntent.putExtra("status", status);
        statusIntent.putExtra("DID", did);
        sendBroadcast(mcontext, statusIntent, (short) 0);
    }

    /** PTZ指令协议 回调 */
    @Override
    public void retPTZCap(String did, String json, short cmdId) {
        // Renames the snake_case capability keys to camelCase extras, for example max_preset_cnt
        // to maxPresetCnt. Values stay strings, and this reply carries no DID extra.
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PTZ_CAP");
            String result = obj.optString("result");
            String ptz_support = obj.optString("ptz_support");
            String home_support = obj.optString("home_support");
            String max_preset_cnt = obj.optString("max_preset_cnt");
            String max_track_cnt = obj.optString("max_track_cnt");
            String max_cruise_cnt = obj.optString("max_cruise_cnt");
            intent.putExtra("result", result);
            intent.putExtra("ptzSupport", ptz_support);
            intent.putExtra("homeSupport", home_support);
            intent.putExtra("maxPresetCnt", max_preset_cnt);
            intent.putExtra("maxTrackCnt", max_track_cnt);
            intent.putExtra("maxCruiseCnt", max_cruise_cnt);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /** 正常云台指令 回调 */
    @Override
    public void retPTZNormal(String did, String json, short cmdId) {
        // Basic pan/tilt reply: no DID extra is added, and channel is put only when the key is
        // present.
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PTZ_NORMAL");
            intent.putExtra("result", obj.optString("result"));
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                if ("channel".equals(it.next())) {
                    intent.putExtra("channel", obj.optString("channel"));
                }
            }
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /** 预置点指令 回调 */
    @Override
    public void retPTZPreset(String did, String json, short cmdId) {
        // Preset reply forwards only the outcome; the preset details, if any, stay in the json
        // extra.
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PTZ_PRESET");
            intent.putExtra("result", obj.optString("result"));
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /** 轨迹指令 回调 */
    @Override
    public void retPTZTrack(String did, String json, short cmdId) {
        // Track reply forwards only the outcome; the rest is available through the json extra.
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PTZ_TRACK");
            intent.putExtra("result", obj.optString("result"));
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /** 巡航指令 回调 */
    @Override
    public void retPTZCruise(String did, String json, short cmdId) {
        // Unlike retPTZNormal, channel is put unconditionally here, so a missing key arrives as an
        // empty string rather than null.
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PTZ_CRUISE");
            intent.putExtra("channel", obj.optString("channel"));
            intent.putExtra("result", obj.optString("result"));
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /** 读取根据每月录像 回调 */
    @Override
    public void retGetRecordInfoByMonth(String did, String json, short cmdId) {
        // query_result is forwarded raw under the camelCase name queryResult; receivers parse its
        // contents themselves.
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH");
            intent.putExtra("result", obj.optString("result"));
            intent.putExtra("DID", did);
            intent.putExtra("queryResult", obj.optString("query_result"));
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /** 读取根据每日录像 回调 */
    @Override
    public void retGetRecordinfoByDay(String did, String json, short cmdId) {
        // Parses a day's recordings, sorts them by start time, and broadcasts the list together
        // with count and result.
        try {
            // Drops anything before the first '{' so a prefixed payload still parses, and the
            // trimmed text is what later goes out as the json extra. For example, "ab{...}"
            // becomes "{...}". The reply must contain '{': otherwise indexOf returns -1 and
            // substring throws StringIndexOutOfBoundsException.
            json = json.substring(json.indexOf("{"), json.length());
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();

            intent.setAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_DAY");
            String count = obj.optString("count");
            String result = obj.optString("result");
            intent.putExtra("result", result);
            intent.putExtra("count", count);
            ArrayList<RecordListVO> recordList = new ArrayList<>();
            // The list is filled only when count parses to a positive number; "" or "0" leaves it
            // empty without reading record_list. A non-numeric count throws NumberFormatException.
            // When count is positive, the loop length comes from the array itself, not from count.
            if (!TextUtils.isEmpty(count) && Integer.parseInt(count) > 0) {
                JSONArray rec = obj.optJSONArray("record_list");
                int nLen = rec.length();
                for (int j = 0; j < nLen; j++) {
                    JSONObject item = rec.optJSONObject(j);
                    // Each array entry is mapped onto a RecordListVO through FieldUtils using the
                    // entry's own JSON text.
                    RecordListVO record = (RecordListVO) FieldUtils.convertBeanByJson(RecordListVO.class, item.toString());
                    recordList.add(record);
                }
            }
            // Sorts ascending by start time through convert, which turns each time string into a
            // number. Collections.sort is stable, so recordings with equal start times keep the
            // device's order. The isEmpty test adds nothing beyond size greater than one.
            if (!recordList.isEmpty() && recordList.size() > 1) {
                Collections.sort(recordList, new Comparator<RecordListVO>() {
                    @Override
                    public int compare(RecordListVO lhs, RecordListVO rhs) {
                        String startTime_lhs = lhs.getStart_time();
                        String startTime_rhs = rhs.getStart_time();
                        long convert_lhs = convert(startTime_lhs);
                        long convert_rhs = convert(startTime_rhs);
                        if (convert_lhs < convert_rhs) {
                            return -1;
                        } else if (convert_lhs > convert_rhs) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
            }
            // The ArrayList goes through the Serializable putExtra overload, so delivering it
            // requires RecordListVO to be serializable.
            intent.putExtra("recordList", recordList);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /** 读取根据每天录像 回调 */
    @Override
    public void retGetRecordinfoByDay(String did, String json, DevRetCallback.GetRecordInfoByDayListener listener) {
        // Listener variant of the day query: it parses and sorts exactly like the broadcasting
        // overload but sends no broadcast. The outcome goes to the listener instead: onSuccess
        // with the sorted list when result is "ok", otherwise onFail with the raw result, for
        // example onFail("") when the key is missing.
        try {
            json = json.substring(json.indexOf("{"), json.length());
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();

            intent.setAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_DAY");
            String count = obj.optString("count");
            String result = obj.optString("result");
            intent.putExtra("result", result);
            intent.putExtra("count", count);
            ArrayList<RecordListVO> recordList = new ArrayList<>();
            if (!TextUtils.isEmpty(count) && Integer.parseInt(count) > 0) {
                JSONArray rec = obj.optJSONArray("record_list");
                int nLen = rec.length();
                for (int j = 0; j < nLen; j++) {
                    JSONObject item = rec.optJSONObject(j);
                    RecordListVO record = (RecordListVO) FieldUtils.convertBeanByJson(RecordListVO.class, item.toString());
                    recordList.add(record);
                }
            }
            if (!recordList.isEmpty() && recordList.size() > 1) {
                Collections.sort(recordList, new Comparator<RecordListVO>() {
                    @Override
                    public int compare(RecordListVO lhs, RecordListVO rhs) {
                        String startTime_lhs = lhs.getStart_time();
                        String startTime_rhs = rhs.getStart_time();
                        long convert_lhs = convert(startTime_lhs);
                        long convert_rhs = convert(startTime_rhs);
                        if (convert_lhs < convert_rhs) {
                            return -1;
                        } else if (convert_lhs > convert_rhs) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
            }
            intent.putExtra("recordList", recordList);

            if ("ok".equals(result)) {
                listener.onSuccess(recordList);
            } else {
                listener.onFail(result);
            }

        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
            // Malformed JSON is reported as the fixed code "-1". This keeps the caller's listener
            // from waiting on a reply that will never arrive.
            listener.onFail("-1");
        }
    }

    /** 日期转换为long */
    private long convert(String time) {
        // Removes spaces and colons and parses the remaining digits, so "08:05:30" becomes 80530
        // and "12:00:00" becomes 120000. This orders correctly only when the strings share one
        // layout. Any other character makes parseLong throw NumberFormatException from inside the
        // comparator, which escapes the sort and the JSONException catch.
        String rs = time.replace(" ", "").replace(":", "");
        return Long.parseLong(rs);
    }

    /** 开始录像回放 回调 */
    @Override
    public void retPlaybackStart(String did, String json, short cmdId) {
        // The playback replies from start to ctl each forward only "result" and put no DID extra.
        // Receivers that must tell devices apart rely on the serialNo and json extras.
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PLAYBACK_START");
            intent.putExtra("result", obj.optString("result"));
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /** 设置回放录像播放速度 回调 */
    @Override
    public void retPlaybackSpeed(String did, String json, short cmdId) {
        // Speed change reply, handled like the other playback replies.
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PLAYBACK_SPEED");
            intent.putExtra("result", obj.optString("result"));
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /** 选择录像回放频道 回调 */
    @Override
    public void retPlaybackManageChannel(String did, String json, short cmdId) {
        // Channel selection reply for playback; only the outcome is forwarded.
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PLAYBACK_MANAGE_CHANNEL");
            intent.putExtra("result", obj.optString("result"));
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /** 设置录像回放时间 回调 */
    @Override
    public void retPlaybackSeek(String did, String json, short cmdId) {
        // Seek reply; only the outcome is forwarded.
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PLAYBACK_SEEK");
            intent.putExtra("result", obj.optString("result"));
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /** 关闭录像回放通道 回调 */
    @Override
    public void retPlaybackClose(String did, String json, short cmdId) {
        // Close reply for the playback channel.
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PLAYBACK_CLOSE");
            intent.putExtra("result", obj.optString("result"));
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /** 录像回放 回调 */
    @Override
    public void retPlaybackInsert(String did, String json, short cmdId) {
        // Insert reply; only the outcome is forwarded.
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PLAYBACK_INSERT");
            intent.putExtra("result", obj.optString("result"));
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /** 录像回放 回调 */
    @Override
    public void retPlaybackRemove(String did, String json, short cmdId) {
        // Remove reply; only the outcome is forwarded.
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PLAYBACK_REMOVE");
            intent.putExtra("result", obj.optString("result"));
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /** 停止/开始录像回放 回调 */
    @Override
    public void retPlaybackCtl(String did, String json, short cmdId) {
        // Control reply; only the outcome is forwarded.
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PLAYBACK_CTL");
            intent.putExtra("result", obj.optString("result"));
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /** 快照数据 回调 */
    @Override
    public void retSnapshot(String did, byte[] data, short cmdId) {
        // A snapshot reply is either a JSON error object or a binary frame with a header. The
        // bytes are decoded as UTF-8 only to test the first character.
        try {
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SNAPSHOT");
            String result = new String(data, 0, data.length, "UTF-8");
            // A leading '{' is taken as a JSON reply, and its result is forwarded; anything else
            // goes to snapshot for binary parsing.
            if (result.startsWith("{")) {
                // JSON
                JSONObject obj = new JSONObject(result);
                intent.putExtra("result", obj.optString("result"));
            } else {
                snapshot(did, data, intent);
            }
            intent.putExtra("DID", did);
            // Uses the overload without json, so the raw bytes are not attached. The broad catch
            // means any failure here, including a null data array, sends no broadcast at all.
            sendBroadcast(mcontext, intent, cmdId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 快照数据 回调处理 */
    private void snapshot(String did, byte[] data, Intent intent) {
        // Reads a binary snapshot: a header of small integer fields at fixed offsets, then an
        // encoded picture starting at byte 48. When the type is 2, it decodes the picture into an
        // RGB_565 bitmap and saves it under the app's external files folder.
        try {
            // One two-byte scratch buffer is reused for the three header fields at offsets 0, 2
            // and 6, then replaced by a four-byte buffer for the payload length at offset 12. A
            // data array shorter than these offsets throws ArrayIndexOutOfBoundsException, which
            // the catch logs, and the Intent then lacks the result and channel extras.
            byte[] b = new byte[2];
            System.arraycopy(data, 0, b, 0, b.length);
            int eCode = PublicFunction.getLong(b, 0, 1);
            System.arraycopy(data, 2, b, 0, b.length);
            int channel = PublicFunction.getLong(b, 0, 1);
            System.arraycopy(data, 6, b, 0, b.length);
            int snapshotType = PublicFunction.getLong(b, 0, 1);
            b = new byte[4];
            System.arraycopy(data, 12, b, 0, b.length);
            int lenght = PublicFunction.getLong(b, 0, 3);

            // Only type 2 is decoded and saved; other types skip straight to reporting result and
            // channel.
            if (snapshotType == 2) {
                byte[] byt = new byte[lenght];
                // Copies the payload that follows the fixed header; a length larger than the
                // remaining data throws, which ends the method through the catch.
                System.arraycopy(data, 48, byt, 0, lenght);
                int[] dec_para = new int[4];
                // The output buffer is sized for a 1920 by 1080 frame at two bytes per pixel,
                // 4147200 bytes, which matches the RGB_565 bitmap built afterwards.
                byte[] pic = new byte[1920 * 1080 * 2];
                int ret = FfmpegIF.DecodingNew(pic, byt, byt.length, dec_para);
                // A failed decode returns before the result and channel extras are set, so the
                // broadcast still goes out, but without them.
                if (ret < 0) {
                    return;
                }
                // dec_para holds the decoded width and height in its first two slots, and two
                // bytes per pixel gives the RGB_565 size. For example, 640 by 360 copies 460800
                // bytes into the bitmap.
                byte[] tmp = new byte[dec_para[0] * dec_para[1] * 2];
                System.arraycopy(pic, 0, tmp, 0, tmp.length);
                Bitmap bitmap = Bitmap.createBitmap(dec_para[0], dec_para[1], Bitmap.Config.RGB_565);
                ByteBuffer buffer = ByteBuffer.wrap(tmp);
                bitmap.copyPixelsFromBuffer(buffer);
                buffer.rewind();
                // A non-empty USER_ID becomes a subfolder such as "/u1", keeping snapshots of
                // different accounts apart; an empty id adds nothing to the path.
                String id = PreferenceManager.getDefaultSharedPreferences(mcontext).getString("USER_ID", "");
                if (!EmptyChecker.isEmpty(id)) {
                    id = "/" + id;
                }
                File file = mcontext.getExternalFilesDir(null);
                // The path ends in a slash so the file name can be appended directly, for example
                // external files dir + SCREENSHOT_DIR + "/u1/".
                String path = file.getAbsolutePath() + ConstantsCore.SCREENSHOT_DIR + id + "/";
                PublicFunction.createPath(path);
                // The file name depends only on device and channel, for example "CAM1_0.jpg", so
                // each new snapshot of that channel uses the same name.
                PublicFunction.saveImageToGallery(mcontext, bitmap, path, did + "_" + channel + IMAGE_TYPE);
            }
            // The header's first field is reported as the result string, so 0 arrives as "0".
            intent.putExtra("result", String.valueOf(eCode));
            intent.putExtra("channel", String.valueOf(channel));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /** 暂停/开始录像回放 回调 */
    @Override
    public void retPlaybackPause(String did, String json, short cmdId) {
        // Unlike the other playback replies, the pause reply also carries the DID extra.
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_PLAYBACK_PAUSE");
            intent.putExtra("result", obj.optString("result"));
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /** 获得录像定时器配置信息 回调 */
    @Override
    public void retGetRecordSchedule(String did, String json, short cmdId) {
        // Schedule reply: on "ok" it forwards channel, switch, stream format, stream type and a
        // weekday-to-time map.
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_RECORD_SCHEDULE");
            String result = obj.optString("result");
            intent.putExtra("result", result);
            intent.putExtra("DID", did);
            // A failed reply is sent directly through the context, not through sendBroadcast, so
            // it carries only result and DID, without the serialNo and json extras.
            if (!"ok".equals(result)) {
                intent.setPackage(mcontext.getPackageName());
                mcontext.sendBroadcast(intent);
                return;
            }

            intent.putExtra("channel", obj.optString("channel"));// 频道号
            // switch and streamformat are put only when present, while channel and streamtype are
            // always put and become "" when missing.
            Iterator<String> ittr = obj.keys();
            String key;
            while (ittr.hasNext()) {
                key = ittr.next().toString();
                if ("switch".equals(key)) {
                    intent.putExtra("switch", obj.optString(key));// 开关
                } else if ("streamformat".equals(key)) {
                    intent.putExtra("streamformat", obj.optString(key));// 流格式
                }
            }
            intent.putExtra("streamtype", obj.optString("streamtype"));// 流类型
            JSONArray weekTime = obj.optJSONArray("schedule");
            // Maps day number to time text; a repeated day keeps the last entry. For example, day
            // "1" with "a" and then day "1" with "b" ends as {1="b"}.
            HashMap<Integer, String> schedule = new HashMap<Integer, String>();
            int nLen = weekTime.length();
            for (int j = 0; j < nLen; j++) {
                JSONObject item = weekTime.optJSONObject(j);
                String time2 = item.optString("time");
                // A day value that is empty or not numeric throws NumberFormatException, which the
                // JSONException catch does not handle.
                int day = Integer.parseInt(item.optString("day"));
                schedule.put(day, time2);
            }
            // HashMap is Serializable, so receivers read the map back with getSerializableExtra.
            intent.putExtra("schedule", schedule);// 每星期的录像时间段
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /** 设置录像定时器配置信息 回调 */
    @Override
    public void retSetRecordSchedule(String did, String json, short cmdId) {
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_RECORD_SCHEDULE");
            intent.putExtra("result", obj.optString("result"));
            intent.putExtra("channel", obj.optString("channel"));
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * IR-cut mode reply: on "ok" it forwards channel, mode and the start and stop times joined as
     * hour:minute strings.
     */
    @Override
    public void retGetIRcutSetting(String did, String json, short cmdId) {
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_IRCUT_SETTING");
            String result = obj.optString("result");
            intent.putExtra("result", result);
            intent.putExtra("DID", did);
            // Same early direct send as the schedule reply: a failure carries only result and DID,
            // without serialNo or json.
            if (!"ok".equals(result)) {
                intent.setPackage(mcontext.getPackageName());
                mcontext.sendBroadcast(intent);
                return;
            }
            intent.putExtra("channel", obj.optString("channel"));// 频道号
            intent.putExtra("mode", obj.optString("mode"));// 模式
            String start_hour = obj.optString("start_hour");
            String start_min = obj.optString("start_min");
            String stop_hour = obj.optString("stop_hour");
            String stop_min = obj.optString("stop_min");
            // The hour and minute strings are joined as sent, with no padding, so "6" and "5" give
            // "6:5" while "18" and "30" give "18:30".
            StringBuffer startTime = new StringBuffer();
            startTime.append(start_hour).append(":").append(start_min);
            StringBuffer stopTime = new StringBuffer();
            stopTime.append(stop_hour).append(":").append(stop_min);
            intent.putExtra("startTime", startTime.toString());// 开始时间
            intent.putExtra("endTime", stopTime.toString());// 结束时间
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Set reply for IR-cut; it forwards the outcome and channel.
     */
    @Override
    public void retSetIRcutSetting(String did, String json, short cmdId) {
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_IRCUT_SETTING");
            intent.putExtra("result", obj.optString("result"));
            intent.putExtra("channel", obj.optString("channel"));
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * SD card figures are forwarded as the device's strings, with no unit conversion; receivers
     * parse total and available themselves.
     */
    @Override
    public void retGetSDcardInfo(String did, String json, short cmdId) {
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_SDCARD_INFO");
            intent.putExtra("result", obj.optString("result"));
            intent.putExtra("DID", did);
            intent.putExtra("sdcard_token", obj.optString("sdcard_token"));
            intent.putExtra("sdcard_name", obj.optString("sdcard_name"));
            intent.putExtra("total", obj.optString("total"));
            intent.putExtra("available", obj.optString("available"));
            intent.putExtra("status", obj.optString("status"));
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Format reply; progress comes separately through retGetSDcardFormattingProcess.
     */
    @Override
    public void retFormatSDcard(String did, String json, short cmdId) {
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_FORMAT_SDCARD");
            intent.putExtra("result", obj.optString("result"));
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Formatting progress is forwarded as a raw string under "process".
     */
    @Override
    public void retGetSDcardFormattingProcess(String did, String json, short cmdId) {
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_SDCARD_FORMATTING_PROCESS");
            intent.putExtra("result", obj.optString("result"));
            intent.putExtra("process", obj.optString("process"));
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * This reply puts the device's "error" value under "result", so receivers read it the same way
     * as other outcomes.
     */
    @Override
    public void retTooManyClient(String did, String json, short cmdId) {
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.TOO_MANY_CLIENT");
            intent.putExtra("result", obj.optString("error"));
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Factory reset reply; only the outcome and device id are forwarded.
     */
    @Override
    public void resumeFactory(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_RESUME_FACTORY");
            intent.putExtra("result", jsonObject.optString("result"));
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Talk start reply; only the outcome and device id are forwarded.
     */
    @Override
    public void startTalk(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_START_TALK");
            intent.putExtra("result", jsonObject.optString("result"));
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Speak reply, shaped like the other talk replies.
     */
    @Override
    public void speak(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SPEAK");
            intent.putExtra("result", jsonObject.optString("result"));
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Talk stop reply, shaped like the other talk replies.
     */
    @Override
    public void stopTalk(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_STOP_TALK");
            intent.putExtra("result", jsonObject.optString("result"));
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Mirror mode reply; forwards outcome, channel and mode.
     */
    @Override
    public void getMirrorMode(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_MIRROR_MODE");
            intent.putExtra("result", jsonObject.optString("result"));
            intent.putExtra("channel", jsonObject.optString("channel"));
            intent.putExtra("mode", jsonObject.optString("mode"));
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Set mirror reply; forwards outcome and channel.
     */
    @Override
    public void setMirrorMode(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_MIRROR_MODE");
            intent.putExtra("result", jsonObject.optString("result"));
            intent.putExtra("channel", jsonObject.optString("channel"));
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Needs both the nested "email" and "action" objects: their fields are bundled into one
     * EmailVO, in the constructor's argument order, and this reply sends no "result" extra.
     */
    @Override
    public void getEmailSetting(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_EMAIL_SETTING");
            JSONObject email = jsonObject.optJSONObject("email");
            String enable = email.optString("enable");
            String host = email.optString("host");
            String port = email.optString("port");
            String authEnable = email.optString("auth_enable");
            String security = email.optString("security");
            String senderAddr = email.optString("sender_addr");
            String senderPsw = email.optString("sender_psw");
            String receiver1 = email.optString("receiver_1");
            String receiver2 = email.optString("receiver_2");
            String receiver3 = email.optString("receiver_3");
            JSONObject action = jsonObject.optJSONObject("action");
            String attachSnapshot = action.optString("attach_snapshot");
            String interval = action.optString("interval");
            EmailVO emailVo = new EmailVO(enable, host, port, authEnable, security, senderAddr, senderPsw, receiver1, receiver2, receiver3,
                    attachSnapshot, interval);
            intent.putExtra("email", emailVo);
            intent.setAction("com.welteren.gcd10000.RET_GET_EMAIL_SETTING");
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Set email reply; only the outcome and device id are forwarded.
     */
    @Override
    public void setEmailSetting(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_EMAIL_SETTING");
            intent.putExtra("result", result);
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * AP mode reply; only the outcome and device id are forwarded.
     */
    @Override
    public void enterAPMode(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_ENTER_AP_MODE");
            intent.putExtra("result", result);
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Network config reply: the outcome defaults to "ok" when no "result" key exists, and on
     * success every object entry of netcard becomes a NetworkVO.
     */
    @Override
    public void getNetcfg(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_NETCFG");
            Iterator<String> it = jsonObject.keys();
            String result = "ok";
            while (it.hasNext()) {
                // Stops at the first "result" key found; only a reply that includes that key can
                // fail the check below.
                if ("result".equals(it.next())) {
                    result = jsonObject.optString("result");
                    break;
                }
            }
            intent.putExtra("result", result);
            // A failure is sent straight through the context, carrying only result and DID,
            // without serialNo or json.
            if (!"ok".equals(result)) {
                intent.putExtra("DID", did);
                intent.setPackage(mcontext.getPackageName());
                mcontext.sendBroadcast(intent);
                return;
            }
            JSONArray netcard = jsonObject.optJSONArray("netcard");
            ArrayList<NetworkVO> networkList = new ArrayList<>();
            int nLen = netcard.length();
            for (int i = 0; i < nLen; i++) {
                JSONObject item = netcard.optJSONObject(i);
                // Array entries that are not JSON objects are skipped rather than turned into
                // empty NetworkVO values.
                if (item == null) {
                    continue;
                }
                String type = item.optString("type"); // 网卡类型
                String dhcp = item.optString("dhcp"); // dhcp开关
                String ip = item.optString("ip"); // IPv4地址
                String netmask = item.optString("netmask"); // 子网掩码
                String gw = item.optString("gw"); // 网关
                String mac = item.optString("mac"); // Mac地址
                String dns1 = item.optString("dns1"); // DNS1
                String dns2 = item.optString("dns2");// DNS2
                NetworkVO networkVO = new NetworkVO(type, dhcp, ip, netmask, gw, mac, dns1, dns2);
                networkList.add(networkVO);
            }
            // Sent as a Parcelable list, so receivers read it with getParcelableArrayListExtra.
            intent.putParcelableArrayListExtra("network", networkList);
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Set network reply; only the outcome and device id are forwarded.
     */
    @Override
    public void setNetcfg(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_NETCFG");
            intent.putExtra("result", result);
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Wi-Fi info reply; mac, ssid and random are forwarded as plain strings next to the outcome.
     */
    @Override
    public void getWifiInfo(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            String mac = jsonObject.optString("mac");
            String random = jsonObject.optString("random");
            String ssid = jsonObject.optString("ssid");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_WIFI_INFO");
            intent.putExtra("result", result);
            intent.putExtra("mac", mac);
            intent.putExtra("ssid", ssid);
            intent.putExtra("random", random);
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Set Wi-Fi reply with the same four fields as getWifiInfo, under its own action.
     */
    @Override
    public void setWifiInfo(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            String mac = jsonObject.optString("mac");
            String ssid = jsonObject.optString("ssid");
            String random = jsonObject.optString("random");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_WIFI_INFO");
            intent.putExtra("result", result);
            intent.putExtra("mac", mac);
            intent.putExtra("ssid", ssid);
            intent.putExtra("random", random);
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Like setWifiInfo, except the SSID arrives Base64 encoded and is decoded to UTF-8 text before
     * forwarding.
     */
    @Override
    public void setWifiInfoV2(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            String mac = jsonObject.optString("mac");
            String ssid = "";
            // A decode failure is swallowed and leaves the SSID as "", while mac, random and
            // result are still forwarded.
            try {
                byte[] base64Ssid = Base64.decode(jsonObject.optString("ssid"), Base64.DEFAULT);
                ssid = new String(base64Ssid, "UTF-8");
            } catch (Exception e) {
            }
            String random = jsonObject.optString("random");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_WIFI_INFO_V2");
            intent.putExtra("result", result);
            intent.putExtra("mac", mac);
            intent.putExtra("ssid", ssid);
            intent.putExtra("random", random);
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Builds an access point list from ap_list; the local named type holds each entry's ssid.
     */
    @Override
    public void getAPList(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            JSONArray netcard = jsonObject.optJSONArray("ap_list");
            ArrayList<APListVO> networkList = new ArrayList<>();
            int nLen = netcard.length();
            for (int i = 0; i < nLen; i++) {
                JSONObject item = netcard.optJSONObject(i);
                String type = item.optString("ssid");
                String signal = item.optString("signal");
                // Entries with an empty SSID are dropped, so the list can be shorter than the
                // array.
                if (!TextUtils.isEmpty(type)) {
                    APListVO networkVO = new APListVO(type, signal);
                    networkList.add(networkVO);
                }
            }
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_AP_LIST");
            intent.putExtra("result", result);
            intent.putExtra("DID", did);
            intent.putExtra("apList", networkList);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Reboot reply; only the outcome and device id are forwarded.
     */
    @Override
    public void remoteReboot(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_REMOTE_REBOOT");
            intent.putExtra("result", result);
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Renames netcard_type to netcardType and AP_mode to apMode for receivers.
     */
    @Override
    public void getNetcardInfo(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            String netcardType = jsonObject.optString("netcard_type");
            String apMode = jsonObject.optString("AP_mode");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_NETWORK_INFO");
            intent.putExtra("result", result);
            intent.putExtra("netcardType", netcardType);
            intent.putExtra("apMode", apMode);
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Motion detection reply; sensitivity is forwarded as the device's string.
     */
    @Override
    public void getMotion(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            String channel = jsonObject.optString("channel");
            String sensitivity = jsonObject.optString("sensitivity");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_MOTION");
            intent.putExtra("result", result);
            intent.putExtra("channel", channel);
            intent.putExtra("sensitivity", sensitivity);
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Set motion reply; forwards outcome and channel.
     */
    @Override
    public void setMotion(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            String channel = jsonObject.optString("channel");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_MOTION");
            intent.putExtra("result", result);
            intent.putExtra("channel", channel);
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Forwards the thirteen daylight-saving fields unchanged, as strings under their JSON names.
     */
    @Override
    public void getDST(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_DST");
            String begin_month = jsonObject.optString("begin_month");
            String begin_week = jsonObject.optString("begin_week");
            String begin_week_day = jsonObject.optString("begin_week_day");
            String begin_hour = jsonObject.optString("begin_hour");
            String begin_minute = jsonObject.optString("begin_minute");
            String begin_second = jsonObject.optString("begin_second");
            String end_month = jsonObject.optString("end_month");
            String end_week = jsonObject.optString("end_week");
            String end_week_day = jsonObject.optString("end_week_day");
            String end_hour = jsonObject.optString("end_hour");
            String end_minute = jsonObject.optString("end_minute");
            String end_second = jsonObject.optString("end_second");
            String adjust_minutes = jsonObject.optString("adjust_minutes");
            intent.putExtra("begin_month", begin_month);
            intent.putExtra("begin_week", begin_week);
            intent.putExtra("begin_week_day", begin_week_day);
            intent.putExtra("begin_hour", begin_hour);
            intent.putExtra("begin_minute", begin_minute);
            intent.putExtra("begin_second", begin_second);
            intent.putExtra("end_month", end_month);
            intent.putExtra("end_week", end_week);
            intent.putExtra("end_week_day", end_week_day);
            intent.putExtra("end_hour", end_hour);
            intent.putExtra("end_minute", end_minute);
            intent.putExtra("end_second", end_second);
            intent.putExtra("adjust_minutes", adjust_minutes);
            intent.putExtra("result", result);
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Set daylight-saving reply; only the outcome and device id are forwarded.
     */
    @Override
    public void setDST(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_DST");
            intent.putExtra("result", result);
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Forwards the seven on-screen display fields unchanged, plus result and channel.
     */
    @Override
    public void getOSD(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            String channel = jsonObject.optString("channel");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_OSD");
            String osd_name_show = jsonObject.optString("osd_name_show");
            String osd_name_text = jsonObject.optString("osd_name_text");
            String osd_name_x = jsonObject.optString("osd_name_x");
            String osd_name_y = jsonObject.optString("osd_name_y");
            String osd_time_show = jsonObject.optString("osd_time_show");
            String osd_time_x = jsonObject.optString("osd_time_x");
            String osd_time_y = jsonObject.optString("osd_time_y");
            intent.putExtra("osd_name_show", osd_name_show);
            intent.putExtra("osd_name_text", osd_name_text);
            intent.putExtra("osd_name_x", osd_name_x);
            intent.putExtra("osd_name_y", osd_name_y);
            intent.putExtra("osd_time_show", osd_time_show);
            intent.putExtra("osd_time_x", osd_time_x);
            intent.putExtra("osd_time_y", osd_time_y);
            intent.putExtra("result", result);
            intent.putExtra("channel", channel);
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Set display reply; forwards outcome and channel.
     */
    @Override
    public void setOSD(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            String channel = jsonObject.optString("channel");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_OSD");
            intent.putExtra("result", result);
            intent.putExtra("channel", channel);
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Encoder settings reply: which_stream, result and channel are always sent, and the video
     * fields only when a video object is present.
     */
    @Override
    public void getCodecCfg(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            String channel = jsonObject.optString("channel");
            String which_stream = jsonObject.optString("which_stream");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_CODEC_CFG");
            JSONObject video = jsonObject.optJSONObject("video");
            // When EmptyChecker reports the video object as empty or missing, none of the seven
            // video extras are put, and receivers get null for them.
            if(!EmptyChecker.isEmpty(video)) {
                String codec = video.optString("codec");
                String only_video = video.optString("only_video");
                String resolution = video.optString("resolution");
                String fps = video.optString("fps");
                String bitrate_type = video.optString("bitrate_type");
                String picture_quality_when_vbr = video.optString("picture_quality_when_vbr");
                String bitrate_when_cbr = video.optString("bitrate_when_cbr");
                intent.putExtra("codec", codec);
                intent.putExtra("only_video", only_video);
                intent.putExtra("resolution", resolution);
                intent.putExtra("fps", fps);
                intent.putExtra("bitrate_type", bitrate_type);
                intent.putExtra("picture_quality_when_vbr", picture_quality_when_vbr);
                intent.putExtra("bitrate_when_cbr", bitrate_when_cbr);
            }
            intent.putExtra("which_stream", which_stream);
            intent.putExtra("result", result);
            intent.putExtra("channel", channel);
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Set encoder reply; forwards outcome and channel.
     */
    @Override
    public void setCodecCfg(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            String channel = jsonObject.optString("channel");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_CODEC_CFG");
            intent.putExtra("result", result);
            intent.putExtra("channel", channel);
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Forwards the prompt switch value under "switch".
     */
    @Override
    public void getVencPrompt(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            String switchStr = jsonObject.optString("switch");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_GET_VENC_PROMPT");
            intent.putExtra("result", result);
            intent.putExtra("switch", switchStr);
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Set prompt reply; only the outcome and device id are forwarded.
     */
    @Override
    public void setVencPrompt(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SET_VENC_PROMPT");
            intent.putExtra("result", result);
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Version reply; the version strings and the isUpdate flag are forwarded exactly as sent.
     */
    @Override
    public void getDeviceVersion(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            String isSTAmode = jsonObject.optString("isSTAmode");
            String boardVersion = jsonObject.optString("boardVersion");
            String serverVersion = jsonObject.optString("serverVersion");
            String isUpdate = jsonObject.optString("isUpdate");
            String random = jsonObject.optString("random");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.GET_DEVICE_VERSION");
            intent.putExtra("result", result);
            intent.putExtra("isSTAmode", isSTAmode);
            intent.putExtra("boardVersion", boardVersion);
            intent.putExtra("serverVersion", serverVersion);
            intent.putExtra("isUpdate", isUpdate);
            intent.putExtra("random", random);
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void getUpgradeStatus(String did, String json, short cmdId) {

    }

    /**
     * Update request reply; only the outcome and device id are forwarded.
     */
    @Override
    public void setDeviceUpdate(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.SET_DEVICE_UPDATE");
            intent.putExtra("result", jsonObject.optString("result"));
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void messageEx(String did, String json, short cmdId) {

    }

    /**
     * Light reply; forwards outcome, channel and switch state.
     */
    @Override
    public void getLight(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.GET_LIGHT");
            intent.putExtra("result", result);
            intent.putExtra("channel", jsonObject.optString("channel"));
            intent.putExtra("switch", jsonObject.optString("switch"));
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Set light reply; forwards channel, outcome and device id.
     */
    @Override
    public void setLight(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.SET_LIGHT");
            intent.putExtra("channel", jsonObject.optString("channel"));
            intent.putExtra("result", jsonObject.optString("result"));
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }

    }

    /**
     * Turns the device's channel list into ChannalInfo objects in array order.
     */
    @Override
    public void getChannelList(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            ArrayList<ChannalInfo> microChannel = new ArrayList<>();
            JSONArray devlist = jsonObject.optJSONArray("list");
            int length = devlist.length();
            for (int i = 0; i < length; i++) {
                JSONObject obj = devlist.optJSONObject(i);
                String uid = obj.optString("uid");
                String ipc_address = obj.optString("ipc_address");
                String ch = obj.optString("ch");
                String port = obj.optString("port");
                String username = obj.optString("username");
                String password = obj.optString("password");
                String proto = obj.optString("proto");
                String DevType = obj.optString("DevType");
                String SoftwareVersion = obj.optString("SoftwareVersion");
                String TutkEnable = obj.optString("TutkEnable");
                String TutkStatus = obj.optString("TutkStatus");
                String SubnetMask = obj.optString("SubnetMask");
                // The first argument is a one-based position string, so the first entry is "1".
                // The last argument is the fixed text "disabled" for every entry.
                ChannalInfo channel = new ChannalInfo(String.valueOf(i + 1), uid, ipc_address, ch, port, username, password, proto,
                        "disabled");
                channel.setDevType(DevType);
                channel.setSoftwareVersion(SoftwareVersion);
                channel.setTutkEnable(TutkEnable);
                channel.setTutkStatus(TutkStatus);
                channel.setSubnetMask(SubnetMask);
                microChannel.add(channel);
            }
            Intent intent = new Intent();
            intent.putExtra("list", microChannel);
            intent.putExtra("result", result);
            intent.putExtra("DID", did);
            intent.setAction("com.welteren.gcd10000.GET_FRONT_DEVICE_LIST");
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Set channel list reply; only the outcome and device id are forwarded.
     */
    @Override
    public void setChannelList(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.SET_FRONT_DEVICE_LIST");
            intent.putExtra("result", result);
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Channel status list reply; unlike getChannelList, it sends no "result" extra.
     */
    @Override
    public void getChanelStatusList(String did, String json, short cmdId) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");

            ArrayList<ChannelStatus> channelStatuses = new ArrayList<>();
            JSONArray devlist = jsonObject.optJSONArray("list");
            int length = devlist.length();
            for (int i = 0; i < length; i++) {
                JSONObject obj = devlist.optJSONObject(i);
                // {"result":"ok","list":[{"ch":"3","status":"disconnected"},{"ch":"4","status":"disconnected"}]
                if (obj != null) {
                    String ch = obj.optString("ch");
                    String status = obj.optString("status");
                    ChannelStatus channelStatus = new ChannelStatus(ch, status);
                    channelStatuses.add(channelStatus);
                } else {
                    Log.e("Test_getChannelStatus2", " " + i + "is  null");
                }

            }
            Intent intent = new Intent();
            intent.putExtra("list", channelStatuses);
            intent.putExtra("DID", did);
            intent.setAction("com.welteren.gcd10000.GET_FRONT_DEVICE_STATUS_LIST");
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Local notice with no payload; serialNo is 0.
     */
    @Override
    public void retLocalPlaybackFinish() {
        Intent intent = new Intent();
        intent.setAction("com.welteren.gcd10000.LOCAL_PLAYBACK_FINISH");
        sendBroadcast(mcontext, intent, (short) 0);
    }

    @Override
    public void getDetectedDeviceList(String did, String json, short cms) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            ArrayList<ChannalInfo> detectDeviceList = new ArrayList<>();
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * The raw reply goes out twice: unconditionally under "all", and under "json" only when
     * sendBroadcast finds it non-empty.
     */
    @Override
    public void retEventSub(String did, String json, short cms) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            ArrayList<ChannalInfo> detectDeviceList = new ArrayList<>();
            Intent intent = new Intent();
            intent.putExtra("all", json);
            intent.putExtra("result", result);
            intent.putExtra("DID", did);
            intent.setAction("com.welteren.gcd10000.RET_EVENT_SUB");
            sendBroadcast(mcontext, intent, cms, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Unsubscribe reply, shaped like retEventSub with its own action.
     */
    @Override
    public void retEventUnSub(String did, String json, short cms) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            ArrayList<ChannalInfo> detectDeviceList = new ArrayList<>();
            Intent intent = new Intent();
            intent.putExtra("all", json);
            intent.putExtra("result", result);
            intent.putExtra("DID", did);
            intent.setAction("com.welteren.gcd10000.RET_EVENT_UNSUB");
            sendBroadcast(mcontext, intent, cms, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Stream list reply; the list itself is left inside the raw reply in "all" and "json" for
     * receivers to parse.
     */
    @Override
    public void retClientStreamList(String did, String json, short cms) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.optString("result");
            ArrayList<ChannalInfo> detectDeviceList = new ArrayList<>();
            Intent intent = new Intent();
            intent.putExtra("all", json);
            intent.putExtra("result", result);
            intent.putExtra("DID", did);
            intent.setAction("com.welteren.gcd10000.CLIENT_STREAM_LIST");
            sendBroadcast(mcontext, intent, cms, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * No parsing happens here: the reply text goes out under "http", result is fixed to "ok", and
     * the device id uses the key "deviceId" rather than "DID".
     */
    @Override
    public void getSetConfigByHttp(String did, String json, short cmd) {
        Intent intent = new Intent();
        intent.putExtra("result", "ok");
        intent.putExtra("deviceId", did);
        intent.putExtra("http", json);
        intent.setAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        sendBroadcast(mcontext, intent, cmd, json);
    }

    /**
     * Download start reply; task_id and file_size are forwarded as strings for the receiver to
     * track the transfer.
     */
    @Override
    public void retStartDownload(String did, String json, short cmdId) {
        // Logs the device id and raw reply at error level before parsing.
        Log.e("test_fileDownload", "retStartDownload  " + did + "  " + json + "  ");
        try {
            JSONObject jsonObject = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.START_DOWNLOAD");
            String result = jsonObject.optString("result");
            String task_id = jsonObject.optString("task_id");
            String file_size = jsonObject.optString("file_size");
            intent.putExtra("result", result);
            intent.putExtra("task_id", task_id);
            intent.putExtra("file_size", file_size);
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Reply for a download chunk; only the outcome and device id are forwarded.
     */
    @Override
    public void retDownload(String did, String json, short cmdId) {
        Log.e("test_fileDownload", "retDownload  " + did + "  " + json + "  ");
        try {
            JSONObject jsonObject = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.DOWNLOAD");
            intent.putExtra("result", jsonObject.optString("result"));
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Stop download reply; only the outcome and device id are forwarded.
     */
    @Override
    public void retStopDownload(String did, String json, short cmdId) {
        Log.e("test_fileDownload", "retStopDownload  " + did + "  " + json + "  ");
        try {
            JSONObject jsonObject = new JSONObject(json);
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.STOP_DOWNLOAD");
            intent.putExtra("result", jsonObject.optString("result"));
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmdId, json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Local notice with no payload; serialNo is 0.
     */
    @Override
    public void retRemoteImageDownloadFinish() {
        Intent intent = new Intent();
        intent.setAction("com.welteren.gcd10000.REMOTE_IMAGE_DOWNLOAD_FINISH");
        sendBroadcast(mcontext, intent, (short) 0);
    }

    /**
     * Saves a screenshot received over HTTP. appType chooses the folder, the first existing file
     * whose name starts with the device id is deleted, and the given byte range is written to a
     * new timestamped file. The broadcast goes out whether or not the write worked.
     */
    @Override
    public void getScreenShotByHttp(String did, byte[] byteBuffer, int nOffset, int nLength, short cmd) {
        if (SettingListener.appType == 0) {
            File pathFile = new File(mcontext.getExternalFilesDir(null).getAbsolutePath() + "/p2pviewcam/screenshotByDevice/");
            // list returns null when the folder does not exist yet, which skips the cleanup;
            // getScreenShotName creates the folder before the write.
            String[] fileNames = pathFile.list();
            if (fileNames != null) {
                for (String fileName : fileNames) {
                    // Only the first matching file is deleted, so at most one older screenshot per
                    // call is removed.
                    if (fileName.startsWith(did)) {
                        deleteImageByPath(mcontext.getExternalFilesDir(null).getAbsolutePath() + "/p2pviewcam/screenshotByDevice/"
                                + fileName);
                        break;
                    }
                }
            }
            BufferedOutputStream output = null;
            try {
                String screenShotName = getScreenShotName(mcontext, did);
                // Opening with append false replaces any file of the same name, such as a second
                // screenshot taken in the same second.
                output = new BufferedOutputStream(new FileOutputStream(screenShotName,
                        false));
                // Writes nLength bytes starting at nOffset, so the caller's buffer can hold more
                // than the image.
                output.write(byteBuffer, nOffset, nLength);
                output.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reached even after a write error, so receivers cannot tell success from failure
            // through this broadcast.
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SCREENSHOT_BY_HTTP");
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmd);
        } else {
            // Same sequence as the appType 0 branch, run against the other folder.
            File pathFile = new File(mcontext.getExternalFilesDir(null).getAbsolutePath() + "/P6SLite/screenshotByDevice/");
            String[] fileNames = pathFile.list();
            if (fileNames != null) {
                for (String fileName : fileNames) {
                    if (fileName.startsWith(did)) {
                        deleteImageByPath(
                                mcontext.getExternalFilesDir(null).getAbsolutePath() + "/P6SLite/screenshotByDevice/" + fileName);
                        break;
                    }
                }
            }
            BufferedOutputStream output = null;
            try {
                // Truncates and writes the screenshot in the second folder, like the first branch.
                output = new BufferedOutputStream(new FileOutputStream(getScreenShotName(mcontext, did), false));
                output.write(byteBuffer, nOffset, nLength);
                output.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Sent whether or not the write succeeded, as in the first branch.
            Intent intent = new Intent();
            intent.setAction("com.welteren.gcd10000.RET_SCREENSHOT_BY_HTTP");
            intent.putExtra("DID", did);
            sendBroadcast(mcontext, intent, cmd);
        }
    }

    /**
     * Creates the folder when missing and returns its absolute path. File drops the trailing
     * separator, so callers must add "/" themselves.
     */
    private static final String getParentPath(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * Builds folder + "/" + device id + "_snapshot" + timestamp + ".jpg". For device "CAM1" that
     * is ".../CAM1_snapshot" followed by the yyyy_MM_dd_HH_mm_ss time and ".jpg", with no
     * separator before the time.
     */
    private static String getScreenShotName(Context context, String deviceId) {
        String screenshotBySubFolder = "";
        if (SettingListener.appType == 0) {
            screenshotBySubFolder = getParentPath(
                    context.getExternalFilesDir(null).getAbsolutePath() + "/p2pviewcam/screenshotByDevice/");
        } else {
            screenshotBySubFolder = getParentPath(
                    context.getExternalFilesDir(null).getAbsolutePath() + "/P6SLite/screenshotByDevice/");
        }
        StringBuffer screenShotName = new StringBuffer();
        screenShotName.append(screenshotBySubFolder).append("/");
        screenShotName.append(deviceId).append("_snapshot").append(getFormatTime1()).append(".jpg");
        return screenShotName.toString();
    }

    /**
     * A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe, across
     * callback threads. Locale.ENGLISH keeps the digits ASCII regardless of the device language.
     */
    private static final String getFormatTime1() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FORMAT_TIME_1, Locale.ENGLISH);
        return simpleDateFormat.format(new Date());
    }

    /**
     * The boolean returned by delete is ignored, so a file that cannot be removed stays in place
     * silently.
     */
    private static final void deleteImageByPath(String path) {
        File file = new File(path);
        file.delete();
    }

    /**
     * Used by local callbacks and binary replies that have no JSON text to attach.
     */
    private static void sendBroadcast(Context context, Intent intent, short cmdId) {
        sendBroadcast(context, intent, cmdId, null);
    }

    /**
     * Attaches the raw reply only when it is non-empty, and always attaches the command id as a
     * short under "serialNo" so receivers can match replies to requests. Setting the package makes
     * this an explicit in-app broadcast, so other apps do not receive device data.
     */
    private static void sendBroadcast(Context context, Intent intent, short cmdId, String json) {
        if (!TextUtils.isEmpty(json)) {
            intent.putExtra("json", json);
        }
        intent.putExtra("serialNo", cmdId);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public void retGetFirewareDescList(String did, String json, short cmdId) {
    }

    @Override
    public void startUpgrade(String did, String json, short cmdId) {
    }

    @Override
    public void stopUpgrade(String did, String json, short cmdId) {
    }

    @Override
    public void vRetGetWakeupStatus(String did, int status) {
    }
}
