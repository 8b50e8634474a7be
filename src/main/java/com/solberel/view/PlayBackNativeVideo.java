/*
 * Builds and drives a playback view for one device's recorded video. The constructor reads the
 * start and end times, the device and an optional channel from the data map, registers a broadcast
 * receiver, lays out one window per channel (or one window for a requested channel), and starts
 * playback of the main entry. When the start result arrives with "ok", the receiver inserts and
 * registers the remaining channels. eventProcess maps named events onto DevicesManage calls for
 * pause, seek, speed, audio, recording and screenshots. Frame times and recording results go back
 * through reciveHander and MonitorxWrapper, and dispose closes the session and unregisters the
 * receiver.
 */
package com.solberel.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.device.P2PNewDev;
import com.welteren.gcd10000.core.device.P2PNewDevProtocol;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.model.MonitorInfo;
import com.welteren.gcd10000.core.model.P2PDevice;
import com.solberel.common.Constants.Constants;
import com.solberel.common.response.RX;
import com.solberel.common.response.ResponseCode;
import com.solberel.device.xrs.RegisterBoradcastFilter;
import com.solberel.utils.CommonUtils;
import com.solberel.utils.StorageUtils;
import com.solberel.wrapper.MonitorxWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Acts both as the view given to the caller and as the IAVListener registered on the clock
 * channel. Of the listener callbacks overridden here, only updateMoreDataAVInfoDate does any work.
 */
public class PlayBackNativeVideo implements INativeVideo, IAVListener {

    /**
     * Windows created by createMoreMonitors. This stays null when the constructor takes the error
     * branch.
     */
    private List<Monitor> monitors;
    /**
     * One entry per window, pairing the did, the channel and the monitor. It stays the initial
     * empty list on the error branch, so the loops in dispose and the receiver then do nothing.
     */
    private List<MonitorInfo> playList = new ArrayList<>();
    private P2PDevice dev;
    private int channelTotal = 0;
    private LinearLayout monitorContent;
    private boolean isPlayAudio = false;
    private boolean isSpeak = false;
    private boolean isRecording = false;
    private Context currentContext;
    private int screenWidth = 0;
    /**
     * -1 shows every channel of the device; any other value shows that channel alone in a single
     * window.
     */
    int openChannel = -1;
    private int screenHeight = 0;
    private String curDid;
    /**
     * Seconds field of the last time forwarded by updateMoreDataAVInfoDate. Starting at -1 lets
     * the first frame through, because getSeconds never returns a negative value.
     */
    private int second = -1;
    /**
     * startTime and endTime are passed unchanged to playbackStart. The seek and playback_start
     * events replace them.
     */
    private String startTime , endTime, cmd = "main", currentTime = "";
    /**
     * The playback_pause event flips this after sending the old value to playbackPauseControl.
     * dispose reads it to decide whether to resume first.
     */
    private boolean playbackState = true;//true 播放


    /**
     * The data map must hold a non-null P2PDevice under "dev", because its did is read at once.
     * "startTime", "endTime" and "openChannel" are optional; a missing openChannel means all
     * channels.
     */
    PlayBackNativeVideo(Context context, int otions, Map<String, Object> data){
        startTime = data.get("startTime") != null ? data.get("startTime").toString() : null;
        currentTime = startTime;
        endTime = data.get("endTime") != null ? data.get("endTime").toString() : null;

        P2PDevice mDev = (P2PDevice) data.get("dev");
        dev = mDev;
        curDid = mDev.did;
        currentContext = context;
        // The receiver and reciveHander are field initializers, so both already exist here, before
        // the constructor body runs. Registering before startPlay lets the start result broadcast,
        // which triggers the sub-channel insertion, be received.
        regFileter();
        // This must run before createMoreMonitors, because VideoLayout is built from screenWidth
        // and screenHeight.
        getScreenWidth();
        monitorContent = new LinearLayout(context);
        // A value that is not numeric makes Integer.parseInt throw NumberFormatException, and the
        // constructor fails.
        int channel = data.get("openChannel") != null ? Integer.parseInt(data.get("openChannel").toString()) : -1;
        openChannel = channel;
        //该设备最大通道数小于这个通道，报错
        if (channel >= mDev.channel ){
            TextView errorMessage = errorView(mDev);
            monitorContent.addView(errorMessage);
        }else {
            // channelTotal is only set on this branch; createMoreMonitors reads it to pick the
            // layout.
            channelTotal = mDev.channel;
            // The order matters: initPlayLists walks monitors, and startPlay walks playList.
            monitors = createMoreMonitors(monitorContent);//生成视频窗口
            playList = initPlayLists();//初始化播放列表
            Log.i("init", "====1==开始视频回放======== 当前设备通道数： "+ mDev.channel + " openChannel :" + openChannel);
            startPlay();//播放视频
            Log.i("init", "===2===开始视频回放========");
        }

    }

    @Override
    public View getView() {
        return monitorContent;
    }

    /**
     * The text includes openChannel, which is already assigned before the constructor calls this.
     */
    private TextView errorView(P2PDevice mDev){
        TextView errorMessage = new TextView(currentContext);
        errorMessage.setTextSize(14);
        errorMessage.setBackgroundColor(Color.red(100));
        errorMessage.setText("设备："+mDev.alias + "(" + mDev.did + ") ,打开回放异常！ 开启通过为： " + openChannel + " 大于当前设备的总通道数");
        return errorMessage;
    }

    /**
     * 创建监控窗口
     */
    private List<Monitor> createMoreMonitors(LinearLayout ll) {
        // Any earlier views are cleared, so the container holds only this layout.
        ll.removeAllViews();
        ll.setOrientation(LinearLayout.VERTICAL);
        List<Monitor> monitors = new ArrayList<>();
        VideoLayout videoLayout = new VideoLayout(screenWidth, screenHeight, currentContext, ll);
        // In all-channel mode, devices with 1 to 4 channels get that many windows. Any other count
        // calls defaultLayout and adds no monitor, so playList stays empty and nothing is started.
        if (openChannel == -1){
            switch (channelTotal) {
                case 1:
                    monitors.add(videoLayout.getOneChannelLayout());
                    break;
                case 2:
                    monitors.addAll(videoLayout.getTwoChannelLalyout());
                    break;
                case 3:
                    monitors.addAll(videoLayout.getTwoRowsThreeLayouts(screenHeight));
                    break;
                case 4:
                    monitors.addAll(videoLayout.getTwoRowsFourLayouts(screenHeight));
                    break;
                default:
                    videoLayout.defaultLayout();
                    break;
            }
        }else {
            Log.i(Constants.TAG.TAG_INIT, "【需要开单流】  ->  通道DID " + openChannel);
            // A single requested channel always gets one window, whatever the device's channel
            // count is.
            monitors.add(videoLayout.getOneChannelLayout());
        }
        return monitors;
    }

    private List<MonitorInfo> initPlayLists(){
        List<MonitorInfo> monitorList = new ArrayList<>();
        for ( int i = 0 ; i < monitors.size() ; i++){
            Monitor mor = monitors.get(i);
            mor.setDID(curDid);
            MonitorInfo monitorInfo = new MonitorInfo();
            monitorInfo.did = curDid;
            // In all-channel mode, window i shows channel i, so a 3-channel device gets entries 0,
            // 1 and 2. With openChannel 1, the single entry gets channel 1.
            if (openChannel == -1){
                mor.setMchannel(i);
                monitorInfo.channel = i;
            }else {
                mor.setMchannel(openChannel);
                monitorInfo.channel = openChannel;
            }
            monitorInfo.monitor = mor;
            monitorList.add(monitorInfo);
        }
        return monitorList;
    }

    private void startPlay(){
        startPlayHandel();
    }

    /**
     * Only the entry on channel 0 starts playback, as the main stream. A single-window list starts
     * its one channel as the main stream. The seek handler calls this again after playbackSeek.
     */
    private void startPlayHandel(){
        // Besides the constructor, the seek event also calls this, so the listeners are registered
        // again and playbackStart is sent with the updated startTime.
        for (MonitorInfo sub : playList){
            if (sub.channel == 0 || openChannel != -1){
                Log.i("playback", "【main】" + "设备通道：" + sub.channel + "回放视频开始时间："+startTime+" 回放视频结束时间： "+ endTime);
                // Both listeners are registered before playbackStart is sent. The monitor receives
                // its channel's frames, and this object receives the time stamps on the clock
                // channel.
                DevicesManage.getInstance().regAVListener(sub.did, sub.channel, sub.monitor);
                DevicesManage.getInstance().regAVListener(sub.did, clockChannel(), this);//回放时间 4099
                // dev.channel is passed as the device's total channel count; "all" and "main" are
                // fixed literals.
                DevicesManage.getInstance().playbackStart(sub.did, sub.channel, dev.channel, "all", startTime, endTime, "main");//开始回放
            }
        }

    }

    /** 回放时间的监听通道：局域网设备的解码线程在 DEFAULT_CHANNEL_ONE 上给出，P2P 在 DEFAULT_CHANNEL_TWO 上 */
    private int clockChannel() {
        // dispose unregisters through this same method, so registering and unregistering always
        // use the same channel.
        return curDid.startsWith("p6s---") ? IAVListener.DEFAULT_CHANNEL_ONE : IAVListener.DEFAULT_CHANNEL_TWO;
    }

    /**
     * The receiver calls this after an "ok" start result. In all-channel mode it registers each
     * monitor that startPlayHandel skipped. An exception is printed and stops the loop, so entries
     * after the failing one stay unregistered.
     */
    private void startPlaySub(){
        try {
            for (MonitorInfo sub : playList){
                if (sub.channel != 0 && openChannel == -1){
                    Log.i("playback", "【sub】" + " 设备通道：" + sub.channel + "回放视频开始时间："+startTime+" 回放视频结束时间： "+ endTime);
                    DevicesManage.getInstance().regAVListener(sub.did, sub.channel, sub.monitor);
                }
            }
        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    public void updateAVInfo(String did, int channel, int face, int frameRate, String frameType) {

    }

    /**
     * frameTime is in seconds. Subtracting the local zone and DST offset makes the local-time
     * fields of Date read the clock of frameTime as if it were UTC. For example, at UTC+8 a frame
     * stamped 12:00:05 UTC gives hours 12, not 20. Both offsets are those at the frame's time.
     */
    @Override
    public void updateMoreDataAVInfoDate(String did, int channel, int frameTime, byte isIFrame) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(frameTime * 1000L);
        long ts = (frameTime * 1000L) - (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET));
        // 时区问题
        Date date = new Date(ts);
        // Frames within the same second send nothing. For example, 25 frames stamped 12:00:05
        // produce one message, and the next message comes at 12:00:06.
        if (second == date.getSeconds()){
            return;
        }
        second = date.getSeconds();
        // Posting to reciveHander moves the wrapper call onto the thread whose Looper the handler
        // was bound to.
        Message msg = Message.obtain();
        // The fields are not zero-padded, so a device X at 9:05:07 gives "X_9_5_7".
        msg.obj = did + "_" + date.getHours() +"_"+date.getMinutes()+"_"+date.getSeconds();
        msg.what = 4099;
        reciveHander.sendMessage(msg);
    }

    @Override
    public void updateMoreDataAVInfo(String did, int channel, byte[] saveConfigBuffer, int saveConfigBufferSize, int videoWidth, int videoHeight, int face, int frameRate, int seconds) {

    }

    @Override
    public void updateMoreYUVFrame(String did, int channel, byte[] y, int width, int height, int indexNum, String straem) {

    }

    @Override
    public void updateMoreVFrame(String did, int channel, Bitmap bitmap) {

    }

    /**
     * A paused stream is resumed first. The sub channels are then removed before the main channel
     * is closed, so the main session still exists while its subs leave.
     */
    @Override
    public void dispose() {
        // With isRecording true, liveRecord and liveDualRecord each take their stop branch. The
        // argument 0 is not read on that branch. The choice depends on whether currentUser is
        // empty.
        if (isRecording) {
            if (TextUtils.isEmpty(P2PNewDev.getInstance().currentUser)) {
                liveRecord(0);
            } else {
                liveDualRecord();
            }
        }
        if (!playbackState){
            DevicesManage.getInstance().playbackPauseControl(curDid, playbackState);
        }

        // In single-channel mode no entry is removed, and the one entry is closed in the loop
        // below.
        for (MonitorInfo sub : playList){
            if (sub.channel !=0 && openChannel == -1)
            DevicesManage.getInstance().playbackRemove(sub.did, sub.channel);
        }
        // The same clockChannel value as in startPlayHandel, so the matching registration is
        // removed.
        DevicesManage.getInstance().unregAVListener(curDid, clockChannel(), this);
        for (MonitorInfo sub : playList){
            if (sub.channel == 0 || openChannel != -1)
            DevicesManage.getInstance().playbackClose(curDid, sub.channel);
        }
        // Unregistering a receiver that is no longer registered throws IllegalArgumentException. A
        // second dispose, for example after playback_stop, is therefore logged here instead of
        // being thrown.
        if (receiver != null) {
            try {
                currentContext.unregisterReceiver(receiver);
            }catch (Exception e){
                Log.i(Constants.TAG.TAG_DESTROY, "多视频流销毁对象结束....3, 注销广播时报错！！");
            }
        }
        Log.i(Constants.TAG.TAG_DESTROY, "多视频流销毁对象结束....4 。。。销毁方法，回收资源完成");
        MonitorxWrapper.getInstance().setPlaybackVideo(null);
    }

    /**
     * Six actions are registered, but the receiver acts only on START and logs INSERT, REMOVE and
     * SEEK; CLOSE and SPEED fall to the default case.
     */
    private void regFileter() {
        IntentFilter update_fliter = new IntentFilter();
        update_fliter.addAction("com.welteren.gcd10000.RET_PLAYBACK_START");
        update_fliter.addAction("com.welteren.gcd10000.RET_PLAYBACK_INSERT");
        update_fliter.addAction("com.welteren.gcd10000.RET_PLAYBACK_CLOSE");
        update_fliter.addAction("com.welteren.gcd10000.RET_PLAYBACK_SEEK");
        update_fliter.addAction("com.welteren.gcd10000.RET_PLAYBACK_REMOVE");
        update_fliter.addAction("com.welteren.gcd10000.RET_PLAYBACK_SPEED");
        // From API 33 a receiver for app broadcasts has to declare whether it is exported. Earlier
        // versions instead require senders to hold a permission named from the package name plus
        // NOT_EXPORTED_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            currentContext.registerReceiver(receiver, update_fliter, Context.RECEIVER_NOT_EXPORTED);
        }else{
            currentContext.registerReceiver(receiver, update_fliter, currentContext.getPackageName() + RegisterBoradcastFilter.NOT_EXPORTED_PERMISSION, null);
        }


    }

    public BroadcastReceiver receiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String result = intent.getStringExtra("result");
            String SelfDID = intent.getStringExtra("DID");
            // Results for another DID are ignored. A result with no DID, or an empty one, is
            // treated as belonging to this view.
            if (SelfDID != null && SelfDID.length() > 0 && !SelfDID.equals(curDid)){
                return;
            }
            switch (action) {
                case "com.welteren.gcd10000.RET_PLAYBACK_INSERT":
                    if ("ok".equals(intent.getStringExtra("result"))) {
                        CommonUtils.printIntentDetails(intent);
                        Log.e("test_liveview", " RET_PLAYBACK_INSERT   被加载子通道"+ curDid + " not回调开视频通道->" + System.currentTimeMillis() + " - 获取intent 值 -- " + intent.toString());
                    }
                    break;
                case "com.welteren.gcd10000.RET_PLAYBACK_REMOVE":
                    Log.e("test_liveview", " RET_PLAYBACK_REMOVE   被加载子通道"+ curDid + " not回调开视频通道->" + System.currentTimeMillis() + " - 获取intent 值 -- " + intent.toString());
                    break;
                case "com.welteren.gcd10000.RET_PLAYBACK_START":
                    if ("ok".equals(intent.getStringExtra("result"))) {

                        // In all-channel mode the list index equals the channel, so a 4-channel
                        // device inserts channels 1, 2 and 3 before their monitors are registered.
                        // With a single channel the list has one entry, so nothing is inserted.
                        for (int i = 1; i < playList.size(); i++) {
                            DevicesManage.getInstance().playbackInsert(curDid,i);
                        }
                        startPlaySub();
                        Log.e("test_liveview", " RET_PLAYBACK_START ----"+ curDid + "回调开视频通道->" + System.currentTimeMillis() + " - 获取intent 值 -- " + intent.toString());
                    }
                    break;
                case "com.welteren.gcd10000.RET_PLAYBACK_SEEK":
                    Log.e("test_liveview", " RET_PLAYBACK_SEEK  跳转到" + curDid + "  回放定位 结果：" + result + "");
                    break;
                default:
                    break;
            }

        }
    };

    private void getScreenWidth(){
        DisplayMetrics displayMetrics = currentContext.getResources().getDisplayMetrics();
        // The sizes are stored in portrait terms, with the shorter side as the width. For example,
        // a 2400x1080 landscape display gives a width of 1080 and a height of 2400.
        if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
        }else {
            screenWidth = displayMetrics.heightPixels;
            screenHeight = displayMetrics.widthPixels;

        }
    }

    @Override
    public Map<String, Object> getVideoState() {
        return null;
    }

    @Override
    public void eventProcess(Map<String, Object> params) {
        // params must contain "eventType", otherwise toString throws NullPointerException. An
        // unknown value throws IllegalStateException from the default case.
        Log.i(Constants.TAG.TAG_DEVICE, " 当前参数：" + params.toString());
        String eventType =  params.get("eventType").toString();
        switch (eventType){
            case "live_audio":
                if (isPlayAudio){
                    stopAudio(curDid, "0");
                }else {
                    startAudio(curDid, "0");
                }
                break;
            case "screenshot":
                // Here "channel" is the number of channels to capture. The do-while runs at least
                // once, so 0 or 1 capture channel 0, and 2 captures channels 0 and 1, each sending
                // its own response.
                int size = Integer.parseInt(params.get("channel").toString());
                int channel = 0;
                do {
                    Log.i(Constants.TAG.TAG_DEVICE, "  开始拍照  ，通道：" + channel);
                    getBitmapToChannel(channel);
                }while (++channel < size);
                break;
            case "play_audio_close":
                Log.e("play_audio_close", "    关闭语音");
                // isPlayAudio holds the flag last sent to playAudioClose, with true meaning audio
                // is closed. The seek log reads it the same way.
                isPlayAudio = true;
                int closeChannel = Integer.parseInt(params.get("channel").toString());
                DevicesManage.getInstance().playAudioClose(curDid, String.valueOf(closeChannel), true);

                break;

            case "play_audio_open":
                Log.e("play_audio_open", "    打开语音");
                isPlayAudio = false;
                // This local openChannel shadows the field; the field is read as this.openChannel
                // further down.
                int openChannel = Integer.parseInt(params.get("channel").toString());
                DevicesManage.getInstance().playAudioClose(curDid, String.valueOf(openChannel), false);
                break;
            case "isOpen_record":
                Integer openRecordChannel = params.get("channel") != null ? Integer.parseInt(params.get("channel").toString()) : null;
                String openChannelParams = params.get("openChannel") != null ? params.get("openChannel").toString() : null;// -1为双流录像，其他为指定通道
                // A missing value or "-1" toggles the dual recording; any other value is parsed as
                // the channel for liveRecord. Each event either starts or stops, depending on
                // isRecording.
                if (openChannelParams == null || openChannelParams.equals("-1")){//双目
                    liveDualRecord();
                }else {
                    Log.i(Constants.TAG.TAG_DEVICE, "  开始录像 ： " + isRecording + "  录像通道：" + openChannelParams + " 录像设备");
                    liveRecord(Integer.parseInt(openChannelParams));
                }
                break;
            case "playback_pause":
                // While playing, the control receives true and the state becomes false, and audio
                // on channel "0" is closed. The next event sends false and sets the state back to
                // true, without reopening audio.
                DevicesManage.getInstance().playbackPauseControl(curDid, playbackState);
                playbackState = !playbackState;
                if (!playbackState){
                    DevicesManage.getInstance().playAudioClose(curDid, "0", true);
                }
                break;
            case "playback_play":
                String playBackChannel = params.get("channel").toString();
                // This always sends false and marks the state as playing, whatever the previous
                // state was.
                DevicesManage.getInstance().playbackPauseControl(curDid, false);
                playbackState = true;
                break;
            case "playback_stop":
                // Runs the full teardown, including receiver unregistration.
                dispose();
                break;
            case "playback_seek":
                String params_time = params.get("time") != null ? params.get("time").toString() : null;
                Log.i("回放"," 回放定位=>playback_seek time " + params_time);
                String endTime = params.get("endtime") != null ? params.get("endtime").toString() : null;
                // The value must be a Boolean, or the cast throws ClassCastException. Without it,
                // audio is treated as closed.
                if (params.get("isAudioClose") != null) {
                    isPlayAudio = (boolean) params.get("isAudioClose");
                    Log.i("回放"," 当前语音是否开启 回放定位=>" + isPlayAudio + " time " + params_time);
                } else {
                    isPlayAudio = true;
                }
                startTime = params_time;
                // A local endTime shadows the field here, so the field is set through this. A
                // missing "endtime" stores null.
                this.endTime = endTime;
                // The seek is sent first, then startPlayHandel re-registers the listeners and
                // starts from the new startTime.
                DevicesManage.getInstance().playbackSeek(curDid, params_time);
                startPlayHandel();//开始播放
                // Only while playing, the control is sent with false, the same value that
                // playback_play sends.
                if (playbackState){
                    DevicesManage.getInstance().playbackPauseControl(curDid, !playbackState);
                }

                DevicesManage.getInstance().playAudioClose(curDid, "0", isPlayAudio);
                Log.i("回放"," 回放定位=>        当前语音是否开启      "+  ( isPlayAudio ? "未开启" : "已开启"));
                break;
            case "playback_start":
                String dateTime = params.get("date") != null ? params.get("date").toString() : null;
                // A date D gives the range D 00:00:00 to D 23:59:59. No device call is made here;
                // a missing date yields the text "null" in both values.
                startTime = dateTime + " 00:00:00";
                endTime = dateTime + " 23:59:59";
                Log.i("回放"," 回放定位=>playback_start");

                break;
            case "playbackSpeed":
                // Both "speed" and "startSpeedTime" are required; if either is missing, toString
                // throws NullPointerException.
                int speed = Integer.parseInt(params.get("speed").toString());
                String startSpeedTime = params.get("startSpeedTime").toString();
                DevicesManage.getInstance().playbackSpeed(curDid, speed, startSpeedTime);

                break;
            case "change_playback_speed":
                // Both "channel" and "speed" are required and must be integers.
                int channel_playback = Integer.parseInt(params.get("channel").toString());
                int speed_playback = Integer.parseInt(params.get("speed").toString());
                DevicesManage.getInstance().changePlaybackSpeedSuccess(curDid, channel_playback, speed_playback);
                break;
            case "recordinfo_by_month":
                // Without "channel", the view's main channel: openChannel, or 0 when it shows all.
                int month_channel =   params.get("channel") != null ? Integer.parseInt(params.get("channel").toString()) : Math.max(this.openChannel, 0);
                String phone =   params.get("year") != null ? params.get("year").toString() : null;
                String month =   params.get("month") != null ? params.get("month").toString() : null;
                // The year and month values are passed as strings, and as null when absent.
                DevicesManage.getInstance().getRecordinfoByMonth(curDid, 0, month_channel, "all", phone, month);
                break;
            default:
                throw new IllegalStateException(" 回放自定义方法返回  Unexpected value: " + eventType);
        }
    }

    public void liveRecord(int channel) {
        // Each call toggles: the first starts recording and the next stops it. The file is named
        // with the current milliseconds under the app's external files directory.
        if (!isRecording) {

            isRecording = true;
            // 路径以时间戳命名，以.prv作为结尾
            String path = currentContext.getExternalFilesDir(null) + "/" + System.currentTimeMillis() + ".prv";
            // 请求设备强制发送关键帧
            if (curDid.startsWith("p6s---")) {
                P2PNewDevProtocol.getInstance().remoteForceIFrame(curDid, channel);
            }
            else {
                // Channels are numbered from 1 in this command, so channel 0 becomes "PUT
                // /System/1/RemoteForceIFrame".
                String command = String.format("PUT /System/%d/RemoteForceIFrame", channel + 1);
                DevicesManage.getInstance().cmd902(curDid, command, "");
            }

            // onFail sends the failure straight from the callback. onSuccess posts message 2022,
            // and the handler then copies the file and reports the result.
            DevicesManage.getInstance().startRecord(curDid, channel, path, true, new OnMp4ConvertOver() {
                @Override
                public void onFail() {
                    RX fail = RX.fail("开启本地录像失败！");
                    MonitorxWrapper.getInstance().sendMessage(fail);
                }

                @Override
                public void onSuccess( String filePath ) {
                    Log.i(Constants.TAG.TAG_DESTROY, " 录像指定通道 保存文件位置：" + filePath);
                    Message msg = Message.obtain();
                    msg.obj = filePath;
                    msg.what = 2022;
                    reciveHander.sendMessage(msg);
                }

                @Override
                public void onProgress(int i) {
                    Log.i(Constants.TAG.TAG_DESTROY, " 录像指定通道 onProgress：" + i);

                }
            });
        } else {
            isRecording = false;
            // Stopping takes only the did, so the channel argument is not used on this branch.
            DevicesManage.getInstance().stopRecord(curDid);
        }
    }

    public void liveDualRecord() {
        if (!isRecording) {
            isRecording = true;
            // 路径以时间戳命名，以.prv作为结尾
            String path1 = currentContext.getExternalFilesDir(null) + "/" + System.currentTimeMillis() + ".prv";
            // Adding 10 ms keeps the second name different from the first even when both clock
            // reads return the same millisecond, for example 1000.prv and 1010.prv.
            String path2 = currentContext.getExternalFilesDir(null) +  "/" + (System.currentTimeMillis() + 10) + ".prv";

            // onFail here only logs, so no failure message reaches the caller, unlike liveRecord.
            DevicesManage.getInstance().startDualRecord(curDid, path1, path2, true, new OnMp4ConvertOver() {
                @Override
                public void onFail() {
                    Log.i(Constants.TAG.TAG_DEVICE,"双目摄像机打开本地录像失败!-->onFail");

                }

                @Override
                public void onSuccess( String filePath ) {
                    Log.i(Constants.TAG.TAG_DEVICE,"双目摄像机打开本地录像成功,路径：-->" + filePath);
                    Log.i(Constants.TAG.TAG_DESTROY, " 录像指定通道 保存文件位置：" + filePath);
                    Message msg = Message.obtain();
                    msg.obj = filePath;
                    msg.what = 2022;
                    reciveHander.sendMessage(msg);

                }

                @Override
                public void onProgress(int i) {
                    Log.i(Constants.TAG.TAG_DEVICE,"双目摄像机打开本地录像-->onProgress!  i="+ i);

                }
            });
        } else {
            DevicesManage.getInstance().stopDualRecord();
            isRecording = false;
        }
    }

    /**
     * Every list entry on the given channel is captured. picFile keeps the last gallery path, and
     * below Android 10 the saved file's path.
     */
    private void getBitmapToChannel(int channel) {
        String picFile = "";
        for (MonitorInfo sub : playList) {
            Log.i(Constants.TAG.TAG_INIT, "【抓图】 通道ID：" + sub.channel + " 参数通道：" + channel);
            if (sub.channel == channel) {
                // The bitmap is made from the monitor's latest YUV buffer at its current width and
                // height.
                Bitmap bitmap = Monitor.convertBitmap(sub.monitor.m_yuvDatas, sub.monitor.m_width, sub.monitor.m_height);
                // There is no separator between channel and time, so channel 1 at 1700 ms gives
                // "X_11700.jpg" for device X.
                String fileName = sub.did + "_" + channel + System.currentTimeMillis() + ".jpg";
                String path = getFileDir();
                try {
                    StorageUtils.savebitmap(bitmap, path, fileName);
                    String filePath =  path + "/" + fileName;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        picFile = StorageUtils.moveVideoToGallery(currentContext, filePath, "夜精灵");
                    } else {
                        picFile = filePath;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        Log.i(Constants.TAG.TAG_INIT, " 照片路径---> " + picFile);
        // Any path longer than 3 characters counts as success; an empty picFile sends the failure
        // message.
        if (picFile.length() > 3){
            MonitorxWrapper.getInstance().sendMessage(RX.customResponse(ResponseCode.SCREENSHOT.getCode(), picFile, ResponseCode.SCREENSHOT.getDesc()));

        } else {
            MonitorxWrapper.getInstance().sendMessage(RX.fail("拍照失败！"));
        }


    }

    private String getFileDir() {
        String path = "";
        // From API 29 the image is written to the app's private files directory and then copied to
        // the gallery by the caller. Earlier versions write to the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            path = currentContext.getFilesDir().getAbsolutePath();
        } else {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return path;
    }

    private void startAudio(String curDid, String channel) {
    }
    private void stopAudio(String curDid, String channel) {
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object. That
     * thread must have a Looper, or the constructor throws.
     */
    public Handler reciveHander = new Handler(){
        @Override
        public void handleMessage( Message msg ) {
            super.handleMessage(msg);
            switch (msg.what){
                case 4099:
                    // The time string built in updateMoreDataAVInfoDate is forwarded unchanged
                    // under PLAYBACK_IMSEC.
                    MonitorxWrapper.getInstance().sendMessage(RX.customResponse(ResponseCode.PLAYBACK_IMSEC.getCode(), (String) msg.obj, ResponseCode.PLAYBACK_IMSEC.getDesc()));
                    break;
                case 2022:
                    String recordFile = (String) msg.obj;
                    String picFile = "";
                    // Before API 29 no gallery copy is made; the saved file counts as success.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        picFile = StorageUtils.moveVideoToGallery(currentContext, recordFile, "夜精灵");
                    } else {
                        picFile = recordFile;
                    }
                    // Same rule as for screenshots: a path longer than 3 characters counts as
                    // saved.
                    if (picFile.length() > 3){
                        MonitorxWrapper.getInstance().sendMessage(RX.success("录像已保存至相册中。请前往相册查看！"));

                    }else {
                        MonitorxWrapper.getInstance().sendMessage(RX.fail("录像保存至相册失败！"));
                    }
                    break;
            }
        }
    };

}
