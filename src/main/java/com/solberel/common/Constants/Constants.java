/*
 * Holds the shared constants read across the app: log tags, channel and view-type names, device
 * state codes, broadcast filter keys, operation event names and device command strings. Everything
 * is static and grouped in nested classes, so values are read straight from the class with no
 * instance. The static final String fields are compile-time constants that Java copies into the
 * classes that use them, so changing one needs those classes recompiled. The fields in the outer
 * class, TAG and CHANNEL are not final and are read at runtime.
 */
package com.solberel.common.Constants;

public class Constants {

    public static String APP_NAME = "dgyyws-yyhl";
    public static String DEFAULT_USER_NAME = "admin";
    public static String DEFAULT_PASSWORD = "";
    public static String RESULT_SUCCESS = "OK";

    /**
     * Log tags; BluetoothTools passes TAG_INIT to its log call when the pause between the SSID and
     * password steps is interrupted.
     */
    public static class TAG{
        public static String TAG_DESTROY = "monitorx-destroy";
        public static String TAG_INIT = "monitorx-init";
        public static String TAG_PUSH = "monitorx-xrs-push";
        public static String TAG_ADDDEVICE = "monitorx-add";
        public static String TAG_DEVICE = "monitorx-device";
        public static String TAG_SENDMESSAGE = "monitorx-sendMessage";
    }

    /**
     * BLUE_TOOLS is the log tag for the search started, stopped and canceled messages in
     * BluetoothTools.
     */
    public static class BLUE{
        public static final String BLUE_TOOLS = "monitorx-Blue";
    }

    /**
     * Unlike TAG, these error tags are final, so they cannot be reassigned at runtime.
     */
    public static class ERRTAG{
        // 初始化 程序异常
        public static final String TAG_ERROR_APP_INIT = "monitorx-error";
        // 获取分享二维码失败
        public static final String TAG_ERROR_SHARE_QR = "monitorx-share";
    }

    /**
     * Channel and view-type identifiers that are matched as exact strings, so a changed value no
     * longer matches the name it was paired with.
     */
    public static class CHANNEL {
        public static String EVENT_GENERAL_CHANNEL = "com.monitorx.general/eventChannel";
        public static String PLATFOR_VIEW_TYPE = "com.yywso.app/mx-view";
        public static String PLATFOR_VIDEO_TYPE = "mx-video";
        public static String PLATFOR_PLAYBACK_VIDEO_TYPE = "com.yywso.app/playback-mx-video";
    }


    // 基础的设备状态
    public static class DeviceServerState {

        // 在线
        public static final int ONLINE = 1;

        // 设备服务异常
        public static final int TIMEOUT = -3;

        // 离线状态
        public static final int OFFLINE =  -6;
    }

    // 广播过滤标识
    public static class BORADCASTFILTER {

        // 进度 广播 注册标识
        public static final String NET_REGBORADCASTFILTER_FLAG = "NetRegBoradcastFilter";

        public static final String BASE_REGBORADCASTFILTER_FLAG = "BaseRegBoradcastFilter";

      //  注册的广播标识。(视频)
        public static final String VIDEO_REGBOCAFILTER_FLAG = "VideoRegBocaFilter";
    }

    // 操作事件
    public static class OPTIONEVENTTYPE {
        // 录像信息
        public static final String FIND_RECORD_LIST = "find_record_list";
        // 图片
        public static final String SCREENSHOT = "screenshot";

        // 直播 停止视频流
        public static final String LIVE_ISOPEN_VIDEO_STREAM = "isOpen_video_stream";
        // 直播 停止录像
        public static final String LIVE_ISOPEN_RECORD = "isOpen_record";
        // 开始视频录制
        public static final String PLAYBACK_START = "playback_start";
        // 暂停视频录制
        public static final String PLAYBACK_PAUSE = "playback_pause";
        // 开始播放录制
        public static final String PLAYBACK_PLAY = "playback_play";
        // seek 录制
        public static final String PLAYBACK_SEEK = "playback_seek";
        // 停掉录制
        public static final String PLAYBACK_STOP = "playback_stop";
        // 修改录制速度
        public static final String CHANGE_PLAYBACK_SPEED = "change_playback_speed";
        public static final String PLAYBACKSPEED = "playbackSpeed";

        // 切换清晰度
        public static final String SWITCH_QUALITY_LEVEL = "switch_quality_level";
        public static final String LIVE_SPEAK = "live_speak";
        // 取消 playback 语音
        public static final String PLAY_AUDIO_CLOSE = "play_audio_close";
        // 打开 语音
        public static final String PLAY_AUDIO_OPEN = "play_audio_open";
        // 开关语音
        public static final String LIVE_AUDIO = "live_audio";
        // 录像视频
        public static final String RECORDINFO_BY_MONTH = "recordinfo_by_month";
        // 预置点
        public static final String GETPRESETBITMAP = "getPresetBitmap";
        // 视频状态
        public static final String GET_VIDEO_STATE = "video_state";
    }


    /**
     * Device command strings, most of them a method word followed by a resource path. The watch
     * commands also end with a protocol suffix, and GET_BIND_CONFIG_XML holds only a bare name, so
     * not every entry has the same shape.
     */
    public static class DEV {
        public static final String  CMD_PEOPLE_DETECT = "GET Pictures/ChannelID/PeopleDetect";
        public static final String  CMD_PEOPLE_DETECT_V1 = "GET Pictures/ChannelID/PeopleDetectV1";
        /**
         * The %d placeholder takes an integer through String.format; for example, passing 1 gives
         * "PUT /System/1/RemoteForceIFrame".
         */
        public static final String  CMD_REMOTE_FORE_IFRAME = "PUT /System/%d/RemoteForceIFrame";
        public static final String  CMD_GET_SYSTEM_TIME = "GET /System/Time";
        public static final String  CMD_PUT_SYSTEM_TIME = "PUT /System/Time";
        public static final String  CMD_GET_SYSTEM_DST = "GET /System/DST";
        public static final String  CMD_PUT_SYSTEM_DST = "PUT /System/DST";
        // 第三方ntp服务器
        public static final String  CMD_GET_SYSTEM_NTP = "GET /System/NTP";
        // 设置ntp服务器
        public static final String  CMD_PUT_SYSTEM_NTP = "PUT /System/NTP";
        public static final String  CMD_SCODE  = "PUT /System/DeviceBindConfig";
        public static final String  PUT_PTZ_WATCH_START  = "PUT /PTZ/1/Watch/StartWatch HTTP/1.1";

        public static final String  PUT_PTZ_WATCH_STOP  = "PUT /PTZ/1/Watch/StopWatch HTTP/1.1";

        public static final String  CMD_SET_DISKSTORAGE_INFO  = "PUT /Record/1/RecordScheduleV2";
        public static final String  CMD_GET_RECORD_SCHEDULE_V2  = "GET /Record/1/RecordScheduleV2";

        /**
         * CMD_P2P and the next constant hold the same command text, so either one sends the same
         * request.
         */
        public static final String  CMD_P2P  = "GET /Network/P2PV2";
        public static final String  CMD_GET_DEVICE_UUID  = "GET /Network/P2PV2";
        public static final String  CMD_GET_DISK  = "GET /Disk";
        public static final String  CMD_GET_PTZCAP  = "GET /System/PTZCap";
        // 返验证文件的密文
        public static final String GET_BIND_CONFIG  = "GET /System/DeviceBindConfig";
        // 返验证文件的密文
        public static final String GET_BIND_CONFIG_XML  = "DeviceBindConfig";
        public static final String CMD_DEVICE_INFO = "GET /System/DeviceInfo";
        public static final String CMD_CAP = "GET /System/DeviceCap";
        public static final String CMD_DISK_FORMAT = "PUT /Record/Format/Call";
        public static final String CMD_DEVICE_SLEEP_INFO ="GET /System/DeviceSleepInfo";

        public static final String PTZ_PRESETS_SET = "PUT /PTZ/1/Presets/Set";
        public static final String PTZ_PRESETS_GOTO = "PUT  /PTZ/1/Presets/Goto";
        /**
         * The path separator and the file extension used for device video files.
         */
        public static final String DIR_FILE = "/";
        public static final String P2P_VIDEO_TYPE = ".prv";
        /**
         * These defaults are stored as strings, so code that needs numbers must parse them;
         * Integer.parseInt(DEFAULT_NSPEED) gives 10.
         */
        public static final String DEFAULT_NLASTTIME = "500";
        public static final String DEFAULT_NSPEED = "10";
    }
}
