/*
 * Shows live video from one device inside a Flutter platform view. The constructor registers a
 * broadcast receiver, binds a Monitor to the device id and channel 0, opens the video and audio
 * streams, and places the Monitor in a RelativeLayout. eventProcess toggles the stream, audio
 * decoding and two-way talk according to an "eventType" key, and liveRecord toggles recording.
 * Boolean fields track which of these are on, and dispose reads them to stop recording and talk
 * before it unregisters the Monitor, closes the streams and unregisters the receiver. dispose must
 * run exactly once per instance, because unregistering a receiver that is no longer registered
 * throws.
 */
package com.solberel.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.device.P2PNewDevProtocol;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.entity.ImageQualityVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.model.P2PDevice;
import com.solberel.common.Constants.Constants;
import com.solberel.device.xrs.RegisterBoradcastFilter;

import io.flutter.embedding.android.FlutterImageView;
import io.flutter.embedding.android.FlutterSurfaceView;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

public class NativeVideo implements PlatformView, INativeVideo {
    private Context currentContext;
    private Monitor mMonitor;
    private TextureView textureView;
    private FlutterImageView flutterImageView;
    private FlutterSurfaceView flutterSurfaceView;
    /**
     * Channel index used to bind the Monitor, to close streams in dispose, to reopen audio after
     * talk, and to record. It is never reassigned, so it is always 0; the stream toggle in
     * eventProcess uses the channel from its event map instead.
     */
    private int curChanel = 0;
    private View mNativeView;
    private final RelativeLayout relativeLayout;
    /**
     * Set when liveRecord starts recording; cleared by a second liveRecord call or by dispose,
     * which also stops the recording.
     */
    private boolean isRecording = false;
    private boolean isPlayAudio = false;
    /**
     * True between startTalk and stopTalk; while it is set, "live_audio" events are ignored and
     * dispose calls stopTalk.
     */
    private boolean isSpeak = false;
    /**
     * Copied once from the device in the constructor; it is the flag passed to
     * openRemoteSpeakStream and closeRemoteSpeakStream.
     */
    private boolean fullDuplex = false;
    private String curDid;
    /**
     * Serves as the "stream is open" flag: openStream and the open-stream reply set it, and
     * eventProcess reads it to choose between closing and opening.
     */
    private boolean canRecord = false;


    /**
     * creationParams must hold "did" and a P2PDevice under "dev"; a missing entry throws
     * NullPointerException before anything is registered.
     */
    NativeVideo(Context context, int id, Map<String, Object> creationParams) {
        currentContext = context;
        relativeLayout = new RelativeLayout(context);
        curDid = creationParams.get("did").toString();
        mMonitor = new Monitor(context);
        fullDuplex = ((P2PDevice) creationParams.get("dev")).supportFullDuplex;
        // Registered before the stream opens so the open-stream reply broadcast is not missed;
        // dispose must unregister it or the context keeps this view alive.
        // Not exported: only this app's broadcasts reach it (below API 33, through its permission).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, regFileter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, regFileter(), context.getPackageName() + RegisterBoradcastFilter.NOT_EXPORTED_PERMISSION, null);
        }
        mMonitor.setDID(curDid);
        // 设置mMonitor的最小宽高
        mMonitor.setMinimumWidth(200);
        mMonitor.setMinimumHeight(200);
        // The Monitor is bound and registered as the AV listener for this did and channel before
        // the streams are opened. It is added to the layout last.
        setMonitor(curDid, curChanel, mMonitor);
        regMonitor(curDid, curChanel, mMonitor);
        // Opens channel "0" at quality "5".
        openStream(curDid, curChanel + "", "5", "");
        relativeLayout.addView(mMonitor);

    }

    @Override
    public View getView() {
        return relativeLayout;
    }

    // 设置监视器
    private void setMonitor(String did, int channel, Monitor monitor) {
        monitor.setDID(did);
        Log.e("dev_", "" + channel);
        monitor.setMchannel(channel);
    }

    // 注册监视器
    private void regMonitor(String did, int channel, Monitor monitor) {
        DevicesManage.getInstance().regAVListener(did, channel, monitor);
    }


    // 开启视频流
    private void openStream(String did, String channelId, String quality, String stream) {
        DevicesManage.getInstance().openVideoStream(did, channelId, quality, null);
        DevicesManage.getInstance().openAudioStream(did, channelId);
        canRecord = true;
    }

    // 撤销监视器
    private void unRegMonitor(String did, int channel, Monitor monitor) {
        DevicesManage.getInstance().unregAVListener(did, channel, monitor);
    }

    // 关闭视频流
    private void closeStream(String did, String channelId) {
        DevicesManage.getInstance().closeVideoStream(did, channelId);
        DevicesManage.getInstance().closeAudioStream(did, channelId);
        DevicesManage.getInstance().closeAudioDecode(curDid);

    }

    // 注销监视器
    private void clearMonitor(Monitor monitor) {
        // Sets an empty did and channel -1 so the Monitor is no longer tied to this device.
        // dispose calls this after unregistering the listener.
        monitor.setDID("");
        monitor.setMchannel(-1);
    }

    @Override
    public void eventProcess(Map<String, Object> param)  {
        // 本类事件处理
        String eventType = param.get("eventType").toString();
        switch (eventType) {
            case "isOpen_video_stream":
                int quality = (Integer) param.get("quality");
                String channel = param.get("chanel").toString();
                // Right after construction canRecord is true, so the first "isOpen_video_stream"
                // event closes the stream and the next one reopens it at quality "5".
                if (canRecord) {
                    // 关闭流
                    closeStream(curDid, channel);
                    canRecord = false;
                } else {
                    // 打开流
                    openStream(curDid, channel, "5", "");
                    canRecord = true;
                }
                break;
            case "live_audio":
                // 开启声音播放
                if (isSpeak) {
                    break;
                }
                if (isPlayAudio) {
                    DevicesManage.getInstance().closeAudioDecode(curDid);
                } else {
                    DevicesManage.getInstance().openAudioDecode(curDid);
                }
                // Flipped after the call, so the flag records the state just requested.
                isPlayAudio = !isPlayAudio;
                break;
            case "live_speak":
                // 语音对讲
                if (isSpeak) {
                    stopTalk();
                } else {
                    startTalk();
                }
                break;
        }
    }

    private void screenshot() {
        Monitor.convertBitmap(mMonitor.m_yuvDatas, mMonitor.m_width, mMonitor.m_height);
    }

    @Override
    public void dispose() {
        // Recording and talk are stopped before teardown. stopTalk reopens the audio stream, and
        // closeStream closes it again just below.
        if (isRecording) {
            isRecording = false;
            DevicesManage.getInstance().stopRecord(curDid);
        }
        if (isSpeak) {
            stopTalk();
        }
        unRegMonitor(curDid, curChanel, mMonitor);
        closeStream(curDid, curChanel + "");
        clearMonitor(mMonitor);
        currentContext.unregisterReceiver(receiver);
    }

    /**
     * 广播接收监听
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String result = intent.getStringExtra("result");

            String did = intent.getStringExtra("DID");
            // Broadcasts with no DID extra, or an empty one, are handled as this view's own. Only
            // a different non-empty DID is ignored.
            if (did != null && did.length() > 0) {
                if (!did.equals(curDid)) {
                    return;
                }
            }
            // The registered filter delivers only the six actions added in regFileter, so action
            // matches one of these cases.
            switch (action) {
                case "com.welteren.gcd10000.RET_OPENSTREAM":
                    // Confirms the stream is open, even after eventProcess has set canRecord
                    // false.
                    canRecord = true;
                    Log.i(Constants.TAG.TAG_DEVICE, "************************open stream success");
                    break;
                case "com.welteren.gcd10000.RET_CLOSESTREAM":
                    Log.i(Constants.TAG.TAG_DEVICE, "************************close stream success");
                    break;
                case "com.welteren.gcd10000.RET_START_TALK":
                    // 开始对讲
                    Log.e("demo_", "RET_START_TALK");
                    break;
                case "com.welteren.gcd10000.RET_STOP_TALK":
                    // 停止对讲
                    Log.e("demo_", "RET_STOP_TALK");
                    break;
                case "com.welteren.gcd10000.RET_SPEAK":
                    // 对讲
                    Log.e("demo_", "RET_SPEAK");
                    break;
                case "com.welteren.gcd10000.RET_GET_DEVICEQUALITY":
                    // Only an "ok" result is parsed. parseInt throws NumberFormatException when
                    // the quality or the "channel" extra is missing or not a base-10 number. The
                    // parsed values are only logged.
                    if ("ok".equals(result)) {
                        ImageQualityVO imageQualityVO = (ImageQualityVO) intent.getExtras().get("imageQuality");
                        if (imageQualityVO != null && imageQualityVO.getVideo() != null) {
                            String did1 = intent.getStringExtra("DID");
                            String channel = intent.getStringExtra("channel");
                            int videoqulity = Integer.parseInt(imageQualityVO.getVideo().getQuality(), 10);
                            int mChannel = Integer.parseInt(channel, 10);
                            Log.e("demo_", "RET_GET_DEVICEQUALITY:" + videoqulity);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Each action here must have a case in onReceive, and a new case there needs its action added
     * here, or it is never delivered.
     */
    private IntentFilter regFileter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_OPENSTREAM");
        filter.addAction("com.welteren.gcd10000.RET_CLOSESTREAM");
        filter.addAction("com.welteren.gcd10000.RET_START_TALK");
        filter.addAction("com.welteren.gcd10000.RET_STOP_TALK");
        filter.addAction("com.welteren.gcd10000.RET_SPEAK");
        filter.addAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
        return filter;
    }

    private boolean startCheckPermission() {

        return true;
    }


    @Override
    public Map<String, Object> getVideoState() {
        return null;
    }

    /**
     * Each call flips recording. Starting writes to a file in the app's external files directory,
     * named with the current epoch milliseconds and a ".prv" suffix. It then forces an I-frame: a
     * did starting with "p6s---" goes through the protocol object; any other did gets a cmd902 URI
     * with a 1-based channel, so curChanel 0 gives "PUT /System/1/RemoteForceIFrame".
     */
    public void liveRecord(Context context) {
        if (!isRecording) {
            isRecording = true;
            String filePath = context.getExternalFilesDir(null) + "/"
                    + System.currentTimeMillis() + ".prv";
            DevicesManage.getInstance().startRecord(curDid, curChanel, filePath, true,
                    new OnMp4ConvertOver() {

                        @Override
                        public void onSuccess(String path) {
                            Log.i("tag", "path:" + path);
                        }

                        @Override
                        public void onProgress(int progress) {

                        }

                        @Override
                        public void onFail() {
                        }
                    });
            // 发送命令帧
            if (curDid.startsWith("p6s---")) {
                P2PNewDevProtocol.getInstance().remoteForceIFrame(curDid, curChanel);
            } else {
                String uri = String.format("PUT /System/%d/RemoteForceIFrame", curChanel + 1);
                DevicesManage.getInstance().cmd902(curDid, uri, "");
            }

        } else {
            isRecording = false;
            DevicesManage.getInstance().stopRecord(curDid);
        }
    }

    /**
     * Marks talk as on first, closes live audio for the channel, starts talk on channel 0, sends
     * "start", then opens the remote speak stream on 1 in full- or half-duplex mode.
     */
    private void startTalk() {
        isSpeak = true;
        DevicesManage.getInstance().closeAudioStream(curDid, curChanel + "");
        DevicesManage.getInstance().startTalkByChannel(curDid, 0);
        DevicesManage.getInstance().speak(curDid, "start");
        if (fullDuplex) {
            DevicesManage.getInstance().openRemoteSpeakStream(curDid, 1, true);
        } else {
            DevicesManage.getInstance().openRemoteSpeakStream(curDid, 1, false);
        }
    }

    /**
     * Mirrors startTalk: it reopens the channel's live audio stream, stops talk on channel 0,
     * sends "stop", and closes the remote speak stream with the same duplex flag.
     */
    private void stopTalk() {
        isSpeak = false;
        DevicesManage.getInstance().openAudioStream(curDid, curChanel + "");
        DevicesManage.getInstance().stopTalkByChannel(curDid, 0);
        DevicesManage.getInstance().speak(curDid, "stop");
        if (fullDuplex) {
            DevicesManage.getInstance().closeRemoteSpeakStream(curDid, true);
        } else {
            DevicesManage.getInstance().closeRemoteSpeakStream(curDid, false);
        }
    }

    public int getCurChanel() {
        return curChanel;
    }

    public Monitor getmMonitor() {
        return mMonitor;
    }

    public String getCurDid() {
        return curDid;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public boolean isPlayAudio() {
        return isPlayAudio;
    }

    public boolean isSpeak() {
        return isSpeak;
    }

    public boolean isFullDuplex() {
        return fullDuplex;
    }
}
