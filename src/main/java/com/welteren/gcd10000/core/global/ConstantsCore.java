/*
 * Gathers the fixed values shared by the P2P device layer: channel identifiers, frame-rate
 * thresholds, timeouts and sync codes for the wire protocol, codec and frame-type numbers,
 * device-type and DID prefix strings, the action strings passed back to the app layer, the numeric
 * request types of commands and broadcasts, quality levels and key names. Every value is a static
 * member of the outer class or of a static nested holder class, so it is read without creating an
 * instance. lMaxMemory, lMaxVideoBuff, the two decoder arrays and SCREENSHOT_DIR are not final,
 * and LOCAL_FILE_HEAD has writable elements, so together they form global state that any class can
 * change.
 */
package com.welteren.gcd10000.core.global;

public class ConstantsCore
{
    /**
     * Channel identifiers are distinct byte values 0 to 4 but are declared out of numeric order:
     * push is 2, between data (1) and audio (3).
     */
    public static final byte CHANNEL_PUSH = 2;
    /**
     * 命令通道
     */
    public static final byte CHANNEL_COMMAND = 0;
    /**
     * 数据通道(同时传输视频和音频)
     */
    public static final byte CHANNEL_DATA = 1;
    /**
     * 音频通道
     */
    public static final byte CHANNEL_AUDIO = 3;

    public static final byte CHANNEL_FILE = 4;

    /**
     * The quick threshold is five times the normal one, 15 frames against 3.
     */
    public static final int LIVE_MIN_FRAME = 3;//实时一分钟帧数，低于这个清晰度会卡
    public static final int LIVE_MIN_QUICK_FRAME = 15;//实时一分钟帧数，低于这个快速清晰度会卡

    /**
     * The 4G thresholds are higher than the plain pair: 8 against 3 and 30 against 15.
     */
    public static final int LIVE_MIN_FRAME_4G = 8;//实时一分钟帧数，低于这个清晰度会卡
    public static final int LIVE_MIN_QUICK_FRAME_4G = 30;//实时一分钟帧数，低于这个快速清晰度会卡

    /**
     * Separate from the live thresholds; 5 lies between the plain live minimum of 3 and the 4G
     * minimum of 8.
     */
    public static final int INIT_MIN_FRAME = 5;

    /**
     * No unit is attached to either timeout; whatever unit callers use, the long read allows 7.5
     * times the short one (150 / 20).
     */
    public static final int READ_SHORT_TIMEUT = 20;
    public static final int READ_LONG_TIMEOUT = 150;
    public static final int COMMAND_AUDIO_LENGTH = 76;
    /**
     * Sixteen bytes matches the command header that DevicesOperate.receiveCommand parses, but that
     * method uses the literal 16 rather than this constant, so changing the value here does not
     * change that parser.
     */
    public static final int COMMAND_LENGTH = 16;
    /**
     * The top bit of 0xff0001a3 is set, so as a Java int this constant is negative; a match needs
     * the four received bytes assembled into a signed int, or both sides widened with the same
     * mask, or the comparison fails.
     */
    public static final int COMMAND_SYNC_CODE = 0xff0001a3;
    /**
     * The three sync codes differ only in their lowest byte (0xa3, 0xa5, 0xa6), so telling
     * command, live and playback data apart depends on that last byte.
     */
    public static final int AV_SYNC_CODE = 0xff0001a5;//音视频通道的同步码
    public static final int AV_SYNC_CODE_PLAYBACK = 0xff0001a6;//回放的同步码
    public static final int LOCAL_LENGTH_HEAD = 19;
    /**
     * Sized by LOCAL_LENGTH_HEAD and filled with zeros at class load; final fixes only the
     * reference, so any code can overwrite the 19 elements and every other reader then sees the
     * change.
     */
    public static final byte[] LOCAL_FILE_HEAD = new byte[LOCAL_LENGTH_HEAD];
    /**
     * 0x10 is 16, the same length as the two decoder arrays below, though those are sized with a
     * literal and do not follow this constant if it changes.
     */
    public static final int STREAM_CHANNEL_MAX = 0x10;
    /**
     * Ends with a dot so a suffix can be appended directly; the Action strings repeat this prefix
     * as literals, so editing it does not rename them.
     */
    public static final String PACKAGE_NAME = "com.welteren.gcd10000.";
    /**
     * Not final: 0x100000 is 1048576 and lMaxVideoBuff starts at twice that, 2097152, and either
     * may be reassigned at runtime by any class.
     */
    public static int lMaxMemory = 0x100000;
    public static int lMaxVideoBuff = 0x200000;
    /**
     * Each array holds 16 ints set to 0 at class load, one array per codec for the whole process,
     * so every caller reads and writes the same slots.
     */
    public static int[] m_nInitH264DecoderMore = new int[16];
    public static int[] m_nInitH265DecoderMore = new int[16];

    /**
     * Not final, and wrapped in slashes at both ends, so it can be placed between a storage root
     * and a file name without adding separators.
     */
    public static String SCREENSHOT_DIR = "/screenshot/welteren/";

    public static final String PROTOCOL_HEAD= "p6s---";

    /**
     * Includes the scheme separator, so a host can be appended directly.
     */
    public static final String PROTOCOL_HTTP_HEAD= "http://";

    /**
     * Codec numbers fit in one unsigned byte: video values run consecutively from 0x4C to 0x50 and
     * audio from 0x89 to 0x90, with 0 for unknown.
     */
    public static class ZWP2P_CODECID
    {
        public static final int UNKNOWN = 0;
        public static final int VIDEO_MPEG4 = 0x4C;
        public static final int VIDEO_H263 = 0x4D;
        public static final int VIDEO_H264 = 0x4E;
        public static final int VIDEO_MJPEG = 0x4F;
        public static final int VIDEO_H265 = 0x50;
        /**
         * Audio codes are above 127, so a codec byte read as a signed Java byte comes out negative
         * and must be masked with 0xFF before comparing; for example 0x89 read as a byte is -119.
         */
        public static final int AUDIO_G711U = 0x89;
        public static final int AUDIO_G711A = 0x8A;
        public static final int AUDIO_ADPCM = 0x8B;
        public static final int AUDIO_PCM = 0x8C;
        public static final int AUDIO_SPEEX = 0x8D;
        public static final int AUDIO_MP3 = 0x8E;
        public static final int AUDIO_G726 = 0x8F;
        public static final int AUDIO_AAC = 0x90;
    }

    //1.帧类型
    public static class ZWP2P_FRAMETYPE {
        public static final int FRAMETYPE_I = 1; // I帧
        public static final int FRAMETYPE_P = 2; // P帧
        public static final int FRAMETYPE_AUDIO = 8; // 音频帧
        /**
         * 0x86 is 134, also beyond the signed byte range, so the same 0xFF masking applies when it
         * is read from a byte.
         */
        public static final int FRAMETYPE_INTELL  = 0x86; // 智能帧
        /**
         * Equal to FRAMETYPE_P (2), so a frame type of 2 matches both, and a switch cannot list
         * both as case labels.
         */
        public static final int FRAMETYPE_IGNORE  = 2; // 持续到下个帧的特殊帧
        public static final int FRAMETYPE_SMART_P  = 1; // IP帧（伪装为I帧）
    };

    /**
     * Plain strings compared as text; several share a stem, so a startsWith test for NGL is also
     * true for a value beginning with NGLS, and IOTB, IOTD, IOTE and IOTF differ only in their
     * last letter.
     */
    public static class DeviceType {
        public static final String IOTG = "IOTG";
        public static final String ZWYZ = "ZWYZ";
        //nvr
        public static final String NGLS = "NGLS";
        public static final String NGL = "NGL";
        public static final String IOTB = "IOTB";
        public static final String YLTB = "YLTB";
        public static final String BOTC = "BOTC";
        public static final String BOTD = "BOTD";
        public static final String BOTE = "BOTE";
        public static final String IOTD = "IOTD";
        public static final String IOTE = "IOTE";
        public static final String IOTF = "IOTF";
        public static final String GZIOTA = "GZIOTA";
        public static final String YLIOTA = "YLIOTA";

        public static final String KYPTP = "KYPTP";
        public static final String SZWAAA = "SZWAAA";
    }

    //与应用层交互消息
    public static class Action {
        /**
         * Each value is the PACKAGE_NAME text plus a suffix; the suffix usually repeats the field
         * name but not always, so anything matching these must use the value, not the field name.
         */
        public static final String RET_FORMAT_SDCARD = "com.welteren.gcd10000.RET_FORMAT_SDCARD";
        public static final String RET_GET_SDCARD_FORMATTING_PROCESS = "com.welteren.gcd10000.RET_GET_SDCARD_FORMATTING_PROCESS";
        public static final String RET_GET_SDCARD_INFO = "com.welteren.gcd10000.RET_GET_SDCARD_INFO";
        /**
         * 登录结  连接
         */
        public static final String RET_AUTH = "com.welteren.gcd10000.RET_AUTH";//设备登录
        public static final String RET_AUTHV2 = "com.welteren.gcd10000.RET_AUTHV2";//设备登录V2
        public static final String RET_MODIFY_PWD_BY_TOKEN = "com.welteren.gcd10000.RET_MODIFY_PWD_BY_TOKEN";//通过token修改设备登录密码
        /**
         * 视频打开
         */
        public static final String RET_OPENSTREAM = "com.welteren.gcd10000.RET_OPENSTREAM";//实时视频
        public static final String RET_CLOSESTREAM = "com.welteren.gcd10000.RET_CLOSESTREAM";
        /**
         * 音频打开
         */
        public static final String RET_AUDIOSTART = "com.welteren.gcd10000.RET_AUDIOSTART";
        public static final String RET_AUDIOSTOP = "com.welteren.gcd10000.RET_AUDIOSTOP";
        /**
         * 下载
         */
        public static final String RET_START_DOWNLOAD = "com.welteren.gcd10000.START_DOWNLOAD";
        public static final String RET_STOP_DOWNLOAD = "com.welteren.gcd10000.STOP_DOWNLOAD";
        public static final String RET_DOWNLOAD = "com.welteren.gcd10000.DOWNLOAD";
        public static final String GET_WAKEUP_STATE = "com.welteren.gcd10000.GET_WAKEUP_STATE";//唤醒设备状态
        public static final String GET_DEVICES_STATE = "com.welteren.gcd10000.GET_DEVICES_STATE";//设备状态
        public static final String RET_GET_FRONT_DEVICE_STATUS_LIST = "com.welteren.gcd10000.GET_FRONT_DEVICE_STATUS_LIST";

        public static final String RET_MODIFY_PWD = "com.welteren.gcd10000.RET_MODIFY_PWD";//设备修改密码
        public static final String RET_MSG_NOTIFY = "com.welteren.gcd10000.RET_MSG_NOTIFY";//消息通知，通常用于过期提示，可以时间自己做什么操作，如修改固定密码
        /**
         * 获取服务器上获取不到的状态
         */
        public static final String GET_DEVICES_SERVER_OFFLINE = "com.welteren.gcd10000.GET_DEVICES_SERVER_OFFLINE";//服务器上获取设备是否在线
        public static final String GET_DEVICES_SERVER_STATE = "com.welteren.gcd10000.GET_DEVICES_SERVER_STATE";//服务器上获取设备状态
        public static final String RET_GET_FRONT_DEVICE_LIST = "com.welteren.gcd10000.GET_FRONT_DEVICE_LIST";   //获取网络摄像机的ip列表
        public static final String RET_SET_FRONT_DEVICE_LIST = "com.welteren.gcd10000.SET_FRONT_DEVICE_LIST"; //通过ip或是mac添加网络摄像机
        public static final String RET_GET_LIGHT = "com.welteren.gcd10000.GET_LIGHT";   //获取设备现在的字幕灯信息
        public static final String RET_SET_LIGHT = "com.welteren.gcd10000.SET_LIGHT"; //注字幕灯信息
        public static final String GET_SET_CONFIG_BY_HTTP = "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP";

        public static final String RET_DEVICEINFO = "com.welteren.gcd10000.RET_DEVICEINFO";//获取设备信息
        public static final String RET_DEVICECAP = "com.welteren.gcd10000.RET_DEVICECAP";//设备能力集
        public static final String RET_SNAPSHOT = "com.welteren.gcd10000.RET_SNAPSHOT";//截屏
        public static final String RET_SCREENSHOT_BY_HTTP = "com.welteren.gcd10000.RET_SCREENSHOT_BY_HTTP";//截屏（http协议）
        public static final String RET_START_UPGRADE = "com.welteren.gcd10000.RET_START_UPGRADE";//设备升级
        public static final String RET_STOP_UPGRADE = "com.welteren.gcd10000.RET_STOP_UPGRADE";//升级过程中停止升级
        public static final String RET_GET_UPGRADE_STATUS = "com.welteren.gcd10000.RET_GET_UPGRADE_STATUS";//升级过程中获取升级状态
        public static final String RET_GET_FIREWARE_DESC_LIST = "com.welteren.gcd10000.RET_GET_FIREWARE_DESC_LIST";//获取固件版本描述列表

        public static final String RET_GET_DEVICE_VERSION = "com.welteren.gcd10000.GET_DEVICE_VERSION";

        public static final String RET_RESUME_FACTORY = "com.welteren.gcd10000.RET_RESUME_FACTORY";//恢复出厂设置（视频设备）
        public static final String RET_SPEAK = "com.welteren.gcd10000.RET_SPEAK";
        public static final String RET_STOP_TALK = "com.welteren.gcd10000.RET_STOP_TALK";
        public static final String RET_START_TALK = "com.welteren.gcd10000.RET_START_TALK";//开始对讲
        public static final String RET_REMOTE_IMAGE_DOWNLOAD_FINISH = "com.welteren.gcd10000.REMOTE_IMAGE_DOWNLOAD_FINISH";//远程下载图像
        /**
         * The value ends in LOCAL_PLAYBACK_FINISH, without the leading G of the field name.
         */
        public static final String RET_GLOCAL_PLAYBACK_FINISH = "com.welteren.gcd10000.LOCAL_PLAYBACK_FINISH";//本地回放


        public static final String RET_EVENT_SUB = "com.welteren.gcd10000.RET_EVENT_SUB";//事件订阅
        public static final String RET_EVENT_UNSUB = "com.welteren.gcd10000.RET_EVENT_UNSUB";//事件反订阅
        public static final String RET_MESSAGE = "com.welteren.gcd10000.RET_MESSAGE";//图像通知
        public static final String RET_MESSAGE_EX = "com.welteren.gcd10000.RET_MESSAGE_EX";//图像通知（包括时间戳）
        public static final String RET_GET_AP_LIST = "com.welteren.gcd10000.RET_GET_AP_LIST";//获得ap列表
        public static final String RET_ENTER_AP_MODE = "com.welteren.gcd10000.RET_ENTER_AP_MODE";//进入AP模式
        public static final String RET_GET_WIFI_INFO = "com.welteren.gcd10000.RET_GET_WIFI_INFO";//获取wifi配置信息V1
        public static final String RET_SET_WIFI_INFO = "com.welteren.gcd10000.RET_SET_WIFI_INFO";//设置wifi配置信息V1
        public static final String RET_SET_WIFI_INFO_V2 = "com.welteren.gcd10000.RET_SET_WIFI_INFO_V2";//设置wifi配置信息V2
        public static final String RET_SET_DEVICE_UPDATE = "com.welteren.gcd10000.SET_DEVICE_UPDATE";//升级信息设置

        public static final String RET_GET_NETCFG = "com.welteren.gcd10000.RET_GET_NETCFG";//获取网络配置信息
        public static final String RET_SET_NETCFG = "com.welteren.gcd10000.RET_SET_NETCFG";//设置网络配置信息
        /**
         * The value ends in GET_NETWORK_INFO, not GET_NETCARD_INFO, so a text search for the field
         * name will not find it.
         */
        public static final String RET_GET_NETCARD_INFO = "com.welteren.gcd10000.RET_GET_NETWORK_INFO";//获取网络组信息

        public static final String RET_TOO_MANY_CLIENT = "com.welteren.gcd10000.TOO_MANY_CLIENT";//客户端请求过多

        public static final String RET_PLAYBACK_START = "com.welteren.gcd10000.RET_PLAYBACK_START";
        public static final String RET_PLAYBACK_SPEED = "com.welteren.gcd10000.RET_PLAYBACK_SPEED";
        public static final String RET_GET_RECORDINFO_BY_MONTH = "com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH";
        public static final String RET_GET_RECORDINFO_BY_DAY = "com.welteren.gcd10000.RET_GET_RECORDINFO_BY_DAY";
        public static final String RET_PLAYBACK_MANAGE_CHANNEL = "com.welteren.gcd10000.RET_PLAYBACK_MANAGE_CHANNEL";
        public static final String RET_PLAYBACK_SEEK = "com.welteren.gcd10000.RET_PLAYBACK_SEEK";
        public static final String RET_PLAYBACK_CLOSE = "com.welteren.gcd10000.RET_PLAYBACK_CLOSE";
        public static final String RET_PLAYBACK_PAUSE = "com.welteren.gcd10000.RET_PLAYBACK_PAUSE";

        public static final String ACTION_COUNTRY_CHOOSE = "com.welteren.gcd10000.ACTION_COUNTRY_CHOOSE";

        //报警相关
        public static final String RET_SET_MOTION = "com.welteren.gcd10000.RET_SET_MOTION";//设置移动侦测
        public static final String RET_GET_MOTION = "com.welteren.gcd10000.RET_GET_MOTION";//获取移动侦测设置

        public static final String RET_SET_EMAIL_SETTING = "com.welteren.gcd10000.RET_SET_EMAIL_SETTING";//设置邮件设置
        public static final String RET_GET_EMAIL_SETTING = "com.welteren.gcd10000.RET_GET_EMAIL_SETTING";//获取邮件设置

        public static final String RET_SET_MIRROR_MODE = "com.welteren.gcd10000.RET_SET_MIRROR_MODE";//设置镜像模式
        public static final String RET_GET_MIRROR_MODE = "com.welteren.gcd10000.RET_GET_MIRROR_MODE";//获取镜像模式

        public static final String RET_SET_IRCUT_SETTING = "com.welteren.gcd10000.RET_SET_IRCUT_SETTING";
        public static final String RET_GET_IRCUT_SETTING = "com.welteren.gcd10000.RET_GET_IRCUT_SETTING";
        public static final String RET_SET_RECORD_SCHEDULE = "com.welteren.gcd10000.RET_SET_RECORD_SCHEDULE";
        public static final String RET_GET_RECORD_SCHEDULE = "com.welteren.gcd10000.RET_GET_RECORD_SCHEDULE";
        public static final String RET_PLAYBACK_INSERT = "com.welteren.gcd10000.RET_PLAYBACK_INSERT";
        public static final String RET_PLAYBACK_REMOVE = "com.welteren.gcd10000.RET_PLAYBACK_REMOVE";

        public static final String RET_SET_VENC_PROMPT = "com.welteren.gcd10000.RET_SET_VENC_PROMPT";
        public static final String RET_GET_VENC_PROMPT = "com.welteren.gcd10000.RET_GET_VENC_PROMPT";

        public static final String RET_SET_CODEC_CFG = "com.welteren.gcd10000.RET_SET_CODEC_CFG";
        public static final String RET_GET_CODEC_CFG = "com.welteren.gcd10000.RET_GET_CODEC_CFG";
        public static final String RET_SET_DST = "com.welteren.gcd10000.RET_SET_DST";
        public static final String RET_GET_DST = "com.welteren.gcd10000.RET_GET_DST";
        public static final String RET_SET_DEVICETIME = "com.welteren.gcd10000.RET_SET_DEVICETIME";
        public static final String RET_GET_DEVICETIME = "com.welteren.gcd10000.RET_GET_DEVICETIME";
        public static final String RET_GET_DEVICEQUALITY = "com.welteren.gcd10000.RET_GET_DEVICEQUALITY";
        public static final String RET_SET_DEVICEQUALITY = "com.welteren.gcd10000.RET_SET_DEVICEQUALITY";
        public static final String RET_GET_OSD = "com.welteren.gcd10000.RET_GET_OSD";
        public static final String RET_SET_OSD = "com.welteren.gcd10000.RET_SET_OSD";

        public static final String RET_PTZ_CAP = "com.welteren.gcd10000.RET_PTZ_CAP";
        public static final String RET_PTZ_NORMAL = "com.welteren.gcd10000.RET_PTZ_NORMAL";
        public static final String RET_PTZ_PRESET = "com.welteren.gcd10000.RET_PTZ_PRESET";
        public static final String RET_PTZ_TRACK = "com.welteren.gcd10000.RET_PTZ_TRACK";
        public static final String RET_PTZ_CRUISE = "com.welteren.gcd10000.RET_PTZ_CRUISE";

        public static final String RET_PLAYBACK_CTL = "com.welteren.gcd10000.RET_PLAYBACK_CTL";//回放控制
        public static final String RET_REMOTE_REBOOT = "com.welteren.gcd10000.RET_REMOTE_REBOOT";//客户端远程重启设备命令

        public static final String CLIENT_STREAM_LIST = "com.welteren.gcd10000.CLIENT_STREAM_LIST";
    }

    public static class P2P {
        /**
         * Holds the same string as Action.RET_AUTH, so a receiver matching on text cannot tell the
         * two constants apart.
         */
        public static final String RET_AUTH = "com.welteren.gcd10000.RET_AUTH";
    }

    public static class SIO_TYPE {
        public static final int AUDIO = 2;
        public static final int VIDEO = 1;
        public static final int UNKN = 0;
    }

    /**
     * Request type numbers for the command channel; DevicesOperate.receiveCommand reads the type
     * from header bytes 4 and 5 and compares it with these, and every value here, the largest
     * being 10004, fits in two bytes (at most 65535). Values are grouped by hundreds per feature
     * and declared out of numeric order, so check the whole class for a clash before adding one.
     */
    public static class eZWP2P_CMD {

        public static final int CLIENT_NUMBER = 0;

        public static final int RANDOM = 10;
        public static final int MODIFY_PASSWORD = 12;
        /**
         * AUTH is 11 though declared after MODIFY_PASSWORD (12); the order of declaration carries
         * no meaning for the values.
         */
        public static final int AUTH = 11;//登录验证
        public static final int AUTHV2 = 20;

        /**
         * 视频图像流控制，包括打开、关闭\暂停等
         */
        public static final int OPENSTREAM = 100; //打开视频
        public static final int AUDIOSTART = 102; //开启语音
        public static final int CLOSESTREAM = 101; //关闭视频
        public static final int AUDIOSTOP = 103; //关闭语音
        /**
         * 双向语能力
         */
        public static final int START_TALK = 104;

        public static final int SPEAK = 105;

        public static final int STOP_TALK = 106;


        /**
         * 下载操作
         */
        public static final int START_DOWNLOAD = 107;

        public static final int DOWNLOAD = 108;

        public static final int STOP_DOWNLOAD = 109;

        /**
         * The 10001 to 10004 group sits far above the rest, and RECORDING and CUT_PHOTO are
         * declared after this audio pair although their numbers are lower.
         */
        public static final int PLAYBACK_AUDIO_OPEN  = 10003;


        public static final int PLAYBACK_AUDIO_CLOSE  = 10004;


        public static final int RECORDING  = 10002;

        public static final int CUT_PHOTO  = 10001;

        /**
         * 升级工能相关（前提该能力集支持才能进行）
         */
        public static final int START_UPGRADE = 14;
        public static final int STOP_UPGRADE = 15;
        public static final int GET_UPGRADE_STATUS = 16;

        //恢复出厂设置
        public static final int RESUME_FACTORY = 17;

        /**
         * 消息通知功能
         */
        public static final int MSG_NOTIFY = 21;
        public static final int MODIFY_PASSWORD_BY_TOKEN = 22;

        /**
         * 获取设备信息
         */
        public static final int GET_FIREWARE_DESC_LIST = 13;
        public static final int DEVICEINFO = 200;
        public static final int DEVICECAP = 201;
        public static final int GET_DEVICETIME = 202;
        public static final int SET_DEVICETIME = 203;
        public static final int GET_QUALITY = 204;
        public static final int SET_QUALITY = 205;
        public static final int GET_RECORD_SCHEDULE = 206;
        public static final int SET_RECORD_SCHEDULE = 207;
        public static final int GET_IRCUT_SETTING = 208;
        public static final int SET_IRCUT_SETTING = 209;
        public static final int GET_MIRROR_MODE = 210;
        public static final int SET_MIRROR_MODE = 211;
        public static final int GET_EMAIL_SETTING = 212;
        public static final int SET_EMAIL_SETTING = 213;
        public static final int GET_MOTION = 214;
        public static final int SET_MOTION = 215;
        public static final int GET_DST = 216;
        public static final int SET_DST = 217;
        public static final int GET_CODEC_CFG = 218;
        public static final int SET_CODEC_CFG = 219;
        public static final int GET_OSD = 220;
        public static final int SET_OSD = 221;

        public static final int PTZ_PRESET     = 302;//云操作：预置点
        public static final int PTZ_CRUISE     = 304;//云操作：巡航
        public static final int PTZ_CAP     = 300;//获取云台能力集
        public static final int PTZ_CONTROL     = 320;

        public static final int FORMAT_SDCARD = 601;//格式化sd卡
        public static final int GET_SDCARD_FORMATTING_PROCESS = 602;//获取格式化进度
        public static final int GET_SDCARD_INFO = 600;

        /**
         * 报警联动
         */
        public static final int MESSAGE = 800; //图像通知
        public static final int EVENT_SUB = 802; //事件注册
        public static final int EVENT_UNSUB = 803; //事件反注册
        public static final int MESSAGE_EX = 804; //图像通知（包括时间戳）

        //获取客户端流列表
        public static final int CLIENT_STREAM_LIST = 805;

        public static final int ENTER_AP_MODE = 702;

        public static final int GET_AP_LIST = 705;

        public static final int GET_NETCFG = 703; //网络配置V1
        public static final int SET_NETCFG = 704;

        /**
         * 注册网络摄像机再获取网络摄像机列表
         */
        public static final int SET_FRONT_DEVICE_LIST = 1101;

        /**
         * 远程重启设备
         */
        public static final int REMOTE_REBOOT = 501;

        public static final int GET_NETCARD_INFO = 502;//获取网络信息
        public static final int SNAPSHOT      = 500;//移动侦测抓图
        //开启智能云台跟踪功能
        public static final int PTZ_TRACK      = 303;//开启/关闭智能跟踪

        public static final int PTZ_NORMAL      = 301;//云操作：上下左右

        public static final int GET_RECORDINFO_BY_MONTH      = 400;
        public static final int GET_RECORDINFO_BY_DAY        = 401;
        public static final int PLAYBACK_START               = 402;
        public static final int PLAYBACK_SPEED               = 403;
        public static final int PLAYBACK_MANAGE_CHANNEL      = 404;
        public static final int PLAYBACK_SEEK                = 405;
        public static final int PLAYBACK_CLOSE               = 406;
        public static final int PLAYBACK_PAUSE               = 407;//暂停回放
        public static final int RECORD_CONTROL               = 408;
        public static final int PLAYBACK_INSERT              = 409;
        public static final int PLAYBACK_REMOVE              = 410;
        public static final int PLAYBACK_CTL                 = 412;

        /**
         * The only type singled out by name in DevicesOperate.receiveCommand, where both branches
         * pass the same arguments to DevicesManage.receiveCmd.
         */
        public static final int GET_SET_CONFIG_BY_HTTP = 902;

        public static final int GET_VENC_PROMPT = 900;
        public static final int SET_VENC_PROMPT = 901;

        public static final int SUPPORT_CLIENT_PROTO_CAP = 1103;//设备能力集
        public static final int GET_DETECTED_DEVICE_LIST      = 1102;//获取已注册摄像机

        /**
         * 获取网络摄像机的ip列表
         */
        public static final int GET_FRONT_DEVICE_LIST      = 1100;//获取网络摄像机的ip列表

        /**
         * Declared last in the 1100 group but numbered 1104, the highest of 1100 to 1104.
         */
        public static final int GET_FRONT_DEVICE_STATUS_LIST      = 1104;

        public static final int SET_DEVICE_UPDATE = 903;
        public static final int SET_DEVICE_UPDATE_STATUS = 904;

        /*字幕灯状态获取*/
        public static final int GET_LIGHT = 905;
        /*字幕灯状态设置*/
        public static final int SET_LIGHT = 906;
    }
    public static final String LINK_WILL_DID = "LBCS";
    public static final String LINK_WILL_DID_GZIOTB = "GZIOTB";//语音设备
    public static final String LINK_WILL_DID_LECS = "LECS";//语音设备

    /**
     * Broadcast request types share the 700 range with ENTER_AP_MODE, GET_NETCFG, SET_NETCFG and
     * GET_AP_LIST (702 to 705) in eZWP2P_CMD without clashing, since 700, 701 and 707 are not used
     * there.
     */
    public static class eBroadcastCMD {
        public static final int GET_WIFI_INFO = 700;
        public static final int SET_WIFI_INFO = 701;
        public static final int SET_WIFI_INFO_V2 = 707;
    }

    /**
     * Levels 1 to 5 run from MAX down to MIN, but SUPPER is 6, numerically past MIN, so sorting by
     * number places SUPPER after the lowest level.
     */
    public static class ZWP2P_QUALITY_LEVEL {
        public static final int UNKNOWN = 0;
        public static final int MAX = 1;
        public static final int HIGH = 2;
        public static final int MIDDLE = 3;
        public static final int LOW = 4;
        public static final int MIN = 5;
        public static final int SUPPER = 6;
    }

    //不依赖于具体平台实现的一些常量
    public static final String RESULT = "result";
    public static final String HTTP_PUT = "PUT";
    public static final String HTTP_GET = "GET";
    public static final String DID = "DID";
    public static final String CHANNEL = "channel";
    public static final String HIGH_CHANNEL = "high_channel";

    //返回的结果
    public static class CommandResult {
        /**
         * Results are compared as exact lower-case text: ok for a successful login and failed for
         * an audio or video failure.
         */
        public static final String AUTH_SUCCESS = "ok";//验证成功
        public static final String AV_FAILED = "failed";
    }
}
