/*
 * Runs device sessions on top of the native Protocol_APIs layer. Calls that need a logged-in
 * device look up its session in devices and then either call the native layer directly or queue a
 * task on DevicesManage's cached thread pool. Each open live or history stream gets one of 16
 * decoder slots in locationMap. The native callbacks onStreamData and onAudioData route data by
 * stream handle through streamKeys, either into a per-key VideoDecodeThread or into
 * audioPlayBuffer, which ProtocolAudioThread drains; decoded YUV frames go to IAVListener objects
 * registered under did_channel keys. Local recording files take a separate path: FileReadThread
 * parses records after a 19-byte prefix and feeds LocalPlaybackThread and AudioPlayThread, all
 * steered by shared control flags. initPlayback has to run before streams open, and talk-back
 * pairs startTalk, speak and stopTalk with AudioSendThread.
 */
package com.welteren.gcd10000.core.device;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.welteren.core.AdpcmCodec;
import com.welteren.core.FfmpegIF;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.entity.DeviceInfoVO;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.VideoNodeByLocalPlayBack;
import com.welteren.gcd10000.core.entity.VideoNodeByProtocol;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.recording.Logger;
import com.p2p.h265_api.HWH265_APIs;
import com.p2p.h265_api.HWH265_GetWidth_APIs;
import com.p2p.protocol.Protocol_APIs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class P2PNewDevProtocol {
    private static final String TAG = "P2PNewDevProtocol";
    private static P2PNewDevProtocol instance;
    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static P2PNewDevProtocol getInstance(){
        if(null==instance){
            instance = new P2PNewDevProtocol();
        }
        return  instance;
    }

    /**
     * Sessions keyed by did. Request methods test membership here to decide whether a device is
     * logged in before doing anything else.
     */
    public ConcurrentHashMap<String, DeviceSession> devices = new ConcurrentHashMap<>();
    /**
     * Maps a native stream handle to its did_channel key. onStreamData drops frames whose handle
     * has no entry, so removing the entry stops routing even before the decoder is stopped.
     * startRecord also checks that a key is present among the values.
     */
    public ConcurrentHashMap<Integer, String> streamKeys = new ConcurrentHashMap<>(16);
    /**
     * Keyed by did_channel. onStreamData creates the entries lazily, and releaseStream stops and
     * removes them.
     */
    public ConcurrentHashMap<String,VideoDecodeThread> videoDecoders=new ConcurrentHashMap<>(16);//视频解码器的集合
    //回放相关变量
    public ConcurrentHashMap<String, Integer> locationMap;
    /**
     * Under the key "location" this holds the slot index where the next search starts. locationMap
     * above maps each did_channel key to a slot from 0 to 15. Both fields are null until
     * initPlayback copies them from P2PNewDev.
     */
    public ConcurrentHashMap<String, Integer> locationInfo;
    /**
     * While true, new decoders get a 300-frame queue instead of 60. Decoders then pace every frame
     * and apply queue flow control, and ProtocolAudioThread removes the 28-byte headers embedded
     * between audio frames.
     */
    boolean isPlayback = false;//是否已经启动回放
    /**
     * Read and reset by VideoDecodeThread during playback, which empties its queue once each time
     * it finds this true.
     */
    boolean needClear = false;//下一轮启动回放时是否要清空队列
    private OnMp4ConvertOver mp4ConvertOverListener;
    /**
     * Must run before any stream is opened, because allocateLocation and onStreamData read
     * locationMap, which stays null until this point. The audio thread is started only when none
     * is referenced, so repeated calls start no second thread. audioPlaying is set before start so
     * the loop runs from its first check.
     */
    public void initPlayback(){
        this.locationMap = P2PNewDev.getInstance().channelIds;
        this.locationInfo = P2PNewDev.getInstance().locationCounter;
        Protocol_APIs.getInstance().initCallBack();//设置c层回调
        if (this.audioPlayThread == null) {
            audioPlaying = true;
            audioPlayThread = new ProtocolAudioThread();
            audioPlayThread.setName("ThreadPlayAudioByProtocol");
            audioPlayThread.start();
        }
    }
    /**
     * Clearing audioPlaying ends ProtocolAudioThread's loop; the thread then empties the buffer
     * and closes the track. Dropping the reference lets the next initPlayback start a fresh
     * thread. This method does not wait for the old thread to finish.
     */
    public void stopPlayback() {
        audioPlaying = false;
        audioPlayThread = null;
    }
    /**
     * For a did not yet in devices, host and port are parsed from the did string itself. The
     * characters from index 6 up to the last colon are the host, and the text after it is the
     * port. For example, "abcdefhost:8000" asks about host "host" on port 8000. A known did uses
     * the session's stored ip bytes and port. 10000 is passed unchanged in both cases, and the
     * native result is returned as is.
     */
    public int checkOnline(String did){
        if (!devices.containsKey(did)) {
            int handleIndex = did.lastIndexOf(":");
            String ip = did.substring(6, handleIndex);
            String port = did.substring(handleIndex + 1);
            return Protocol_APIs.videoNetClientDeviceIsOnline(ip.getBytes(), Integer.parseInt(port), 10000);
        }else{
            DeviceSession snr = devices.get(did);
            return Protocol_APIs.videoNetClientDeviceIsOnline(snr.ip, snr.port, 10000);
        }
    }
    /**
     * Returns -1 on every path; the real outcome arrives through the listener. A logged-in did is
     * answered at once with retAuth 0 and "ok". Otherwise the did is put into verifying before the
     * task is queued. A second call made while that entry exists only logs and starts no second
     * verification.
     */
    public int verifyDevice(String did, String username, String password){
        if (!devices.containsKey(did)) {
            if(!verifying.containsKey(did)){
                verifying.put(did,0);
                DevicesManage.getInstance().cachedThreadPool.execute(new VerifyDeviceTask(this, did, username, password));
            }else{
                Log.e(TAG, "verification:  did=" + did+"正在验证");
            }

        }else{
            DevicesManage.getInstance().mSettingListenerByProtocol.retAuth(did, 0, "ok");
        }
        return -1;
    }
    /**
     * Answers from the cached deviceInfoVO when the session has one, and queues a DeviceInfoTask
     * only when it is null. An unknown did gets no listener call, just a log line.
     */
    public void getDeviceInfo(String did){
        if (!devices.containsKey(did)) {
            Log.e(TAG, "getDeviceInfo: 设备还没有登录" + did);
        } else {
            DeviceSession snr = devices.get(did);
            if(snr.deviceInfoVO == null) {
                DevicesManage.getInstance().cachedThreadPool.execute(new DeviceInfoTask(this, snr));
            }else{
                DevicesManage.getInstance().mSettingListenerByProtocol.retDeviceInfo(snr.did, snr.deviceInfoVO);
            }

        }
    }
    /**
     * Reports "no" for any did without consulting devices or the native layer.
     */
    public void getDeviceCap(String did){
        DevicesManage.getInstance().mSettingListenerByProtocol.retDeviceCap(did, "no");
    }
    /**
     * Only queues DisconnectDeviceTask with the session. This method itself does not remove the
     * did from devices.
     */
    public synchronized void disconnectDev(String did){
        if (!devices.containsKey(did)) {
            Log.e(TAG, "disconnectDev: 设备还没有登录" + did);
        } else {
            final DeviceSession snr = devices.get(did);
            DevicesManage.getInstance().cachedThreadPool.execute(new DisconnectDeviceTask(this, snr, did));
        }
    }
    /**
     * Order matters here. The slot is allocated first, so the decoder that onStreamData may start
     * can find its location. The handle is stored in hStreams even when connecting fails, so
     * AudioStreamStarter and setImageQuality still see the key. Only when both the connect call
     * and the media-callback registration return 0 does the handle enter streamKeys, which is what
     * lets onStreamData route its frames.
     */
    public void openVideoStream(String did, final String channel, String streamType){
        if(!devices.containsKey(did)){
            Log.e(TAG, "openVideoStream: 设备还没有登录" + did);
        }else{
            DeviceSession snr = devices.get(did);
            allocateLocation(snr.did, channel);
            int [] hStream = new int[1];
            // hStream is a one-element out array that the native call fills with the new handle.
            // The constant 4 passed here is the same value that eMediaType records for the channel
            // below.
            int ret= Protocol_APIs.videoNetClientRealStreamConnect(snr.hUser, Integer.parseInt(channel), 1, 4, hStream);
            String key=did+"_"+channel;
            snr.hStreams.put(key,hStream[0]);
            Logger.warn("dev_","key:"+key+":value:"+hStream[0]);
            // getImageQuality reports this stored value for the channel.
            snr.eMediaType.put(channel,4);
            if(0==ret) {
                if(0==Protocol_APIs.videoNetClientStreamMediaCB(hStream[0])){
                   // Media control with 1 is sent only after the callback registration has
                   // succeeded.
                   Protocol_APIs.videoNetClientStreamMediaControl(hStream[0], 1);
                   streamKeys.put(hStream[0],key);
                    DevicesManage.getInstance().mSettingListenerByProtocol.retOpenStream(did, channel, "ok");
                }else{
                    DevicesManage.getInstance().mSettingListenerByProtocol.retOpenStream(did, channel, "failed");
                }
            }else{
                DevicesManage.getInstance().mSettingListenerByProtocol.retOpenStream(did, channel, "failed");
            }
        }
    }
    /**
     * Removing the handle from streamKeys first makes onStreamData ignore late frames.
     * releaseStream then frees the slot and stops the decoder, and CloseStreamTask runs the rest
     * on the pool. When the channel has no handle, the method returns before eMediaType is
     * touched.
     */
    public void closeVideoStream(String did, final String channel){
        if(!devices.containsKey(did)){
            Log.e(TAG, "closeVideoStream: 设备还没有登录" + did);
        }else{
            final DeviceSession snr = devices.get(did);
            final String key=did+"_"+channel;
            if(!snr.hStreams.containsKey(key)){
                Log.e(TAG, "closeVideoStream: 设备还没有连接成功 "+key);
                return;
            }else{
                  final int hStream=snr.hStreams.get(key);
                streamKeys.remove(new Integer(hStream));//释放连接实时流
                releaseStream(snr.did, channel);
                DevicesManage.getInstance().cachedThreadPool.execute(new CloseStreamTask(this, hStream, snr, key, did, channel));
            }

            snr.eMediaType.remove(channel);

        }
    }

    /**
     * 接收c层回调的视频数据，交给对应的解码线程.
     *
     * @param data      数据
     * @param length    数据长度(含28字节的帧头)
     * @param hStream   流句柄
     * @param mediaType 媒体类型(0:h264, 4:h265)
     */
    public void onStreamData(byte[] data, int length, int frameType, int frameNo, int channel, int tvSec, int tvMsec, int hStream, int mediaType) {
        // Called by the native layer for each video frame. A frame is dropped when its handle has
        // no key in streamKeys or the key has no slot in locationMap. length includes the 28-byte
        // frame header, so a 1028-byte callback gives mediaLength 1000. mediaType 0 becomes codec
        // id 78 and 4 becomes 80 in the header; any other type is logged and dropped.
        String key = streamKeys.get(hStream);
        if (key == null) {
            Log.e(TAG, "readStream m_hUserMap.get(hStream) = null hStream =" + hStream);
            return;
        }
        if (!locationMap.containsKey(key)) {
            Log.e(TAG, "readStream m_locationList.containsKey(key) = null key =" + key);
            return;
        }
        int mediaLength = length - 28;
        RealMediaHeader header;
        if (mediaType == 0) {
            header = new RealMediaHeader(frameType, frameNo, channel, 78, tvSec, tvMsec, mediaLength);
        } else {
            if (mediaType != 4) {
                Log.e(TAG, "readStream 无法解码的类型: " + mediaType);
                return;
            }
            header = new RealMediaHeader(frameType, frameNo, channel, 80, tvSec, tvMsec, mediaLength);
        }
        // The first frame for a key creates and starts its decoder. The queue size (300 during
        // playback, 60 live) is fixed at creation, so an existing decoder keeps its size when
        // isPlayback later changes.
        VideoDecodeThread decoder = videoDecoders.get(key);
        if (decoder == null) {
            // The did is everything before the last underscore: key "cam_01_2" gives did "cam_01".
            String did = key.substring(0, key.lastIndexOf("_"));
            if (isPlayback) {
                decoder = new VideoDecodeThread(key, did, channel, 300);
            } else {
                decoder = new VideoDecodeThread(key, did, channel, 60);
            }
            videoDecoders.put(key, decoder);
            decoder.start();
        }
        decoder.frameQueue.add(new VideoNodeByProtocol(header, data, mediaLength));
    }

    /**
     * Playback audio is dropped once playbackEnded is set, and live audio passes only while
     * liveStreamEnabled is false. Beyond that, only data from audioStreamHandle is buffered; that
     * handle is set by AudioStreamStarter or setPlaybackEnded.
     */
    public void onAudioData(byte[] data, int length, int handle) {
        if(isPlayback &&  playbackEnded ){
            return;
        }
        if ( !isPlayback && liveStreamEnabled) {//回放状态时，不受实时流播放限制
            return;
        }

        if(handle==this.audioStreamHandle){//判断是否是开启音频handle发过来的数据
            audioPlayBuffer.add(data ,length);
        }
    }

    /**
     * Starts true, so onAudioData holds back live audio until something sets this to false.
     */
    public boolean liveStreamEnabled =  true;
    /**
     * The one stream handle whose audio is played, with -1 meaning none. While it is -1,
     * onTalkData is the path that may fill the buffer.
     */
    private int audioStreamHandle  = -1;
    /**
     * Guards openAudioTrack and closeAudioTrack so the shared track is created and released at
     * most once per open cycle.
     */
    private boolean audioTrackReady = false;

    private ProtocolAudioThread audioPlayThread = null;
    private AudioTrack audioTrack = null;
    /**
     * Filled by onAudioData and onTalkData and drained by ProtocolAudioThread. Each entry still
     * carries its 28-byte header, which the thread strips before decoding.
     */
    private AudioFrameBuffer audioPlayBuffer = new AudioFrameBuffer();
    private boolean audioPlaying = false;

    /**
     * Unselects any stream's audio and drops queued data. did and channel are not used.
     */
    public void resetAudio(String did,String channel) {
        audioStreamHandle=-1;
        audioPlayBuffer.clear();
    }
    /**
     * Returns -2 without queuing while ptzBusy is true, and -1 for an unknown did. Otherwise
     * returns 0 once PtzControlTask is queued, which says nothing about whether the move
     * succeeded.
     */
    public synchronized int ptzControl(String did, final String channel, String command, String speed, String stepMode) {
        if (ptzBusy) {
            return -2;
        }
        if (!devices.containsKey(did)) {
            Log.e(TAG, "ptzNormal: 设备还没有登录" + did);
            return -1;
        } else {
            final DeviceSession snr = devices.get(did);
            DevicesManage.getInstance().cachedThreadPool.execute(new PtzControlTask(this, command, snr, channel, speed, stepMode));
        }
        return 0;
    }
    /**
     * Reports the media type stored by openVideoStream. Returns 0 even when the channel has no
     * stored value, in which case only a log line results.
     */
    public int getImageQuality(String did,String channel ){
        if(!devices.containsKey(did)){
            Log.e(TAG, "getDeviceImageQuality: 设备还没有登录" + did);
            return  -1;
        }else{
            DeviceSession snr = devices.get(did);
            if (snr.eMediaType.get(channel)==null) {
                Log.e(TAG, "getDeviceImageQuality: 没有通道的画质" + did + "  " + channel);
            }else {
                DevicesManage.getInstance().mSettingListenerByProtocol.retGetDeviceQuality(did, channel, snr.eMediaType.get(channel));
            }
            return 0;
        }
    }
    /**
     * Requires an open stream for did_channel, because ImageQualityTask receives that key; returns
     * -2 otherwise. The switch itself runs on the pool, so 0 only means it was queued.
     */
    public int setImageQuality(String did,String channel,int imagequality){
        if(!devices.containsKey(did)){
            Log.e(TAG, "setDeviceImageQuality: 设备还没有登录" + did);
            return  -1;
        }else{
            final DeviceSession snr = devices.get(did);
            final String key=did+"_"+channel;
            if(!snr.hStreams.containsKey(key)){
                Log.e(TAG, "setDeviceImageQuality: 设备没有开流" + did);
                return  -2;
            }else{
            //画质切换
                DevicesManage.getInstance().cachedThreadPool.execute(new ImageQualityTask(this, snr, key, imagequality, channel, did));
            }
            return 0;
        }
    }

    /**
     * Does nothing, without a log, for an unknown did. Otherwise AudioStreamStarter selects this
     * channel's stream for audio once its handle exists.
     */
    public void startAudioStream(String did, final String channel){
        if(devices.containsKey(did)){
            AudioStreamStarter audioStreamStarter=new AudioStreamStarter(did,channel);
            DevicesManage.getInstance().cachedThreadPool.execute(audioStreamStarter);
        }
    }
    /**
     * 等待流句柄就绪后，将其设为当前播放音频的句柄.
     */
    class AudioStreamStarter implements Runnable{
      /**
       * did and channel form the did_channel key that run looks up in the session's hStreams.
       */
      private   String did;
      private String channel;

        public AudioStreamStarter(String did, String channel) {
            this.did = did;
            this.channel = channel;
        }

        @Override
        public void run() {
            // Polls every 500 ms until openVideoStream has stored the handle, then makes it the
            // handle whose data onAudioData accepts. An interruption is printed and polling
            // carries on.
            String key=did+"_"+channel;
            if (devices.get(did) != null) {
                Logger.warn("dev_", did+" is going to play audio");
                DeviceSession snr = devices.get(did);
                while (snr.hStreams.get(key) == null) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                audioStreamHandle = snr.hStreams.get(key);
            }
        }
    }

    /**
     * ch and date are not passed on; only the start and end strings reach RecordMonthQueryTask.
     * The return value only tells whether the query was queued.
     */
    public synchronized int getRecordInfoByMonth(String did, String ch, final String date, String eStartTime, String eEndTime){
        if(!devices.containsKey(did)){
            Log.e(TAG, "getRecordinfoByMonth: 设备还没有登录" + did);
            return  -1;
        }else {
            final DeviceSession snr = devices.get(did);
            DevicesManage.getInstance().cachedThreadPool.execute(new RecordMonthQueryTask(this, eStartTime, eEndTime, snr, did));
            return 0;
        }
    }
    /**
     * eMonthTime is not passed on. Results come back through the task, and 0 only means it was
     * queued.
     */
    public synchronized int getRecordInfoByDay(String did, final String ch, String eMonthTime,String eDayTime, String eStartTime, final String eEndTime){
        if (!devices.containsKey(did)) {
            Log.e(TAG, "getRecordInfoByDay: 设备还没有登录" + did);
            return -1;
        } else {
            final DeviceSession snr = devices.get(did);
            DevicesManage.getInstance().cachedThreadPool.execute(new RecordDayQueryTask(this, ch, eDayTime, eStartTime, eEndTime, snr, did));
            return 0;
        }
    }
    /**
     * The history stream is keyed by stream type instead of channel: type 1 gives key did_1, and
     * that key takes a location slot the same way a live channel does. date is not used here.
     */
    public int playbackStart(String did, String ch, String date, String startTime, String endTime, final int nStreamType, int nSpeedIndex){
        if(!devices.containsKey(did)){
            Log.e(TAG, "playbackStart: 设备还没有登录" + did);
            return -1;
        }else{
            final DeviceSession snr = devices.get(did);
            final String key=did+"_"+nStreamType;
            allocateLocation(snr.did, String.valueOf(nStreamType));
            DevicesManage.getInstance().cachedThreadPool.execute(new PlaybackStartTask(this, startTime, endTime, snr, nStreamType, nSpeedIndex, key, did));
        }
        return 0;
    }
    /**
     * Needs an open history handle and returns -2 otherwise. Routing and the slot are dropped
     * before the destroy call. Only when destroy returns 0 are hHistory and the playback flags
     * reset, and playbackEnded is then set so onAudioData discards playback audio. The return
     * value is 0 either way; success or failure goes to retPlaybackClose.
     */
    public int  playbackClose(String did, int nStreamType){
        if(!devices.containsKey(did)){
            Log.e(TAG, "playbackClose: 设备还没有登录" + did);
            return -1;
        }else{
            final DeviceSession snr = devices.get(did);
            int  hHistory=snr.hHistory;
            if(hHistory==-1){
                Log.e(TAG, "playbackStart: 设备还没有开启历史流" + did);
                return -2;
            }
            streamKeys.remove(new Integer(hHistory));
            releaseStream(snr.did, String.valueOf(nStreamType));
            int ret = Protocol_APIs.videoNetClientHistoryStreamDestroy(snr.hHistory);//关闭历史流
            if (0 == ret) {
                snr.hHistory = -1;
                isPlayback = false;
                needClear = false;
                playbackEnded = true;
                DevicesManage.getInstance().mSettingListenerByProtocol.retPlaybackClose(did, "ok");
            } else {
                DevicesManage.getInstance().mSettingListenerByProtocol.retPlaybackClose(did, "failed");
            }
            return 0;
        }
    }
    /**
     * Returns -2 when no history stream is open. Otherwise date is handed to PlaybackPauseTask on
     * the pool.
     */
    public synchronized int playbackPause2(String did, String date){
        if(!devices.containsKey(did)){
            Log.e(TAG, "playbackPause: 设备还没有登录" + did);
            return -1;
        }else{
            final DeviceSession snr = devices.get(did);
            if(snr.hHistory==-1){
                Log.e(TAG, "playbackPause: 设备还没有开启历史流" + did);
                return -2;
            }else{
                DevicesManage.getInstance().cachedThreadPool.execute(new PlaybackPauseTask(this, date, snr));
            }
            return 0;
        }
    }
    /**
     * Returns -2 when no history stream is open. Otherwise the seek target date is handed to
     * PlaybackSeekTask, and 0 means only that it was queued.
     */
    public synchronized int playbackSeek(String did,String date){
        if(!devices.containsKey(did)){
            Log.e(TAG, "playbackSeek: 设备还没有登录" + did);
            return -1;
        }else{
            final DeviceSession snr = devices.get(did);
            if(snr.hHistory==-1){
                Log.e(TAG, "playbackSeek: 设备还没有开启历史流" + did);
                return -2;
            }else{
                DevicesManage.getInstance().cachedThreadPool.execute(new PlaybackSeekTask(this, date, snr, did));

            }
            return 0;

        }
    }
    /**
     * Set by playbackClose and setPlaybackEnded. While this and isPlayback are both true,
     * onAudioData discards audio.
     */
    boolean playbackEnded = false;
    /**
     * Ending playback unselects the audio handle and empties the buffer. Resuming points audio at
     * the session's history handle, so playback audio plays without AudioStreamStarter. date is
     * not used.
     */
    public void setPlaybackEnded(String did, String date, boolean playbackEnded) {
        this.playbackEnded = playbackEnded;
        if(playbackEnded){
            audioStreamHandle=-1;
            audioPlayBuffer.clear();
        }else{
            if(devices.containsKey(did)){
                final DeviceSession snr = devices.get(did);
                audioStreamHandle=snr.hHistory;
            }
        }
    }
    /**
     * Returns 0 once NetcardInfoTask is queued; the result comes back through the task.
     */
    public synchronized int getNetcardInfo(String did){
        if(!devices.containsKey(did)){
            Log.e(TAG, "getNetcardInfo: 设备还没有登录" + did);
            return -1;
        }else {
            final DeviceSession snr = devices.get(did);
            DevicesManage.getInstance().cachedThreadPool.execute(new NetcardInfoTask(this, snr, did));
            return 0;
        }
    }
    /**
     * Returns 0 once NetcfgTask is queued; the result comes back through the task.
     */
    public synchronized int getNetcfg(String did){
        if(!devices.containsKey(did)){
            Log.e(TAG, "getNetcfg: 设备还没有登录" + did);
            return  -1;
        }else{
            final DeviceSession snr = devices.get(did);
            DevicesManage.getInstance().cachedThreadPool.execute(new NetcfgTask(this, snr, did));
            return 0;
        }
    }
    /**
     * 音轨初始化
     *
     * @param sampleRateHz 采样率
     * @param stereo       为1时使用立体声，否则单声道
     * @param pcm16Bit     为1时使用16bit PCM，否则8bit
     * @return 是否打开成功
     */
    public synchronized boolean openAudioTrack(int sampleRateHz, int stereo, int pcm16Bit) {
        // Returns false both when a track is already open and when creation fails, so false alone
        // does not mean an error. The platform minimum buffer size becomes the track buffer, and
        // its error codes end the call before anything is built. ProtocolAudioThread asks for 8000
        // Hz, mono, 16-bit.
        if (!audioTrackReady) {
            int channel;
            if (stereo == 1) {
                channel = AudioFormat.CHANNEL_CONFIGURATION_STEREO;//立体声（双声道）
            } else {
                channel = AudioFormat.CHANNEL_CONFIGURATION_MONO;//单声道
            }

            int fmt;
            if (pcm16Bit == 1) {
                fmt = AudioFormat.ENCODING_PCM_16BIT;
            } else {
                fmt = AudioFormat.ENCODING_PCM_8BIT;
            }
            int i = AudioTrack.getMinBufferSize(sampleRateHz, channel, fmt);
            if (i == AudioTrack.ERROR_BAD_VALUE || i == AudioTrack.ERROR) {
                return false;
            }
            //初始化
            try {

                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        sampleRateHz, channel, fmt,
                        i, AudioTrack.MODE_STREAM);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            }

            // Playback starts at once; in MODE_STREAM the track then plays whatever later write
            // calls supply.
            audioTrack.play();//调用播放
            audioTrackReady = true;
            return true;
        }
        return false;
    }
    /**
     * Does nothing unless a track was opened. stop comes before release, and clearing the flag
     * lets a later openAudioTrack build a new track.
     */
    public synchronized void closeAudioTrack() {
        if (!audioTrackReady) {
            return;
        }
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();//回收audioTrack对象
            audioTrack = null;
        }
        audioTrackReady = false;
    }
    /**
     * Keys have the form did_nChannel, and an unknown did is ignored. A new key is stored
     * directly. An existing key is replaced only if the listener is not already registered under
     * any key of this session.
     */
    public void     addAVListener(String did, int nChannel, IAVListener listener) {
        String key;
        DeviceSession snr = devices.get(did);
        if(null==snr){
            return;
        }
        key = did + "_" + nChannel;
        if (!snr.avListeners.containsKey(key)) {
            snr.avListeners.put(key, listener);
        } else {
            if (!snr.avListeners.containsValue(listener)) {
                snr.avListeners.put(key, listener);
            }
        }
    }
    /**
     * Removes the key's entry only if the given listener is registered anywhere in the map. It
     * does not check that this listener is the one stored under this key.
     */
    public void removeAVListener(String did, int nChannel, IAVListener listener) {
        String key;
        DeviceSession snr = devices.get(did);
        if(null==snr){
            return;
        }
        key = did + "_" + nChannel;
        if (snr.avListeners.containsKey(key)) {
            if (snr.avListeners.containsValue(listener)) {
                snr.avListeners.remove(key);
            }
        }
    }
    /**
     * 分配一个location
     * 方法上锁，避免两个线程同时读取到相同的location.
     * @param did
     * @param channelIndex  对于历史流，channelIndex是码流类型
     */
    private  synchronized  void allocateLocation(String did, String channelIndex) {
        // Searches 16 slots starting at the stored offset and wraps with modulo. For example, with
        // offset 14 and slots 14 and 15 taken, it tries 14, 15 and then 0, assigns 0 and stores 1
        // as the next offset. A key that already has a slot keeps it. When all 16 slots are taken
        // the key gets none, and onStreamData drops its frames.
        String key = did + "_" + channelIndex;
         //  添加位置存储
        if (!locationMap.containsKey(key)) {
            int offset=locationInfo.get("location");//位置偏移量
            int maxCount=16;
            for (int i = offset; i <offset+maxCount ; i++) {
                int location=i%maxCount;
                if(!locationMap.containsValue(location)){//向后持续搜索，直到maxCount，找到符合条件的location
                    locationMap.put(key, location);//保存当前摄像头点对应的位置
                    locationInfo.put("location", (location+1));//最新的下个可分配地址块为当前地址块的后一个
                    break;
                }
            }
        }
    }
    /**
     * Frees the slot and stops and removes the decoder for did_channel. The decoder thread
     * releases its H.265 decoder and queue once its loop sees running is false.
     */
    private synchronized void releaseStream(String did, String channel) {

        String key = did + "_" + channel;
        if (locationMap.containsKey(key)) {
            locationMap.remove(key);//删除
        }
        if(videoDecoders.containsKey(key)){//停止解码线程
            videoDecoders.get(key).stopThread();
            videoDecoders.remove(key);
        }
    }
    /**
     * Recording starts only when some value in streamKeys equals did_ch, meaning the stream's
     * callback was registered. While no history stream is open, the live handle for did_ch is
     * used; otherwise the history handle is. Handle, file name and flag are written into fields of
     * the Protocol_APIs instance.
     */
    public void startRecord(String did, int ch, String fileName){
        if(!devices.containsKey(did)){
            Log.e(TAG, "startRecord: 设备还没有登录" + did);
        }else{
            final DeviceSession snr = devices.get(did);
            String key = did + "_" + ch;
                if(!streamKeys.containsValue(key)){
                    Log.e(TAG, "startRecord: 设备没有开流" + did);
                }else{
                    if (snr.hHistory==-1){
                        Protocol_APIs.getInstance().recordhStream = snr.hStreams.get(key);
                        Protocol_APIs.getInstance().recordFileName = fileName;
                        Protocol_APIs.getInstance().isRecording = true;
                        }else{
                        Protocol_APIs.getInstance().recordhStream = snr.hHistory;
                        Protocol_APIs.getInstance().recordFileName = fileName;
                        Protocol_APIs.getInstance().isRecording = true;

                    }
            }
        }
    }

    /**
     * Only raises the stop flag on the Protocol_APIs instance; no did or handle is involved.
     */
    public void stopRecord() {
            Protocol_APIs.getInstance().isStopRecording = true;
    }

    /**
     * 添加回放语音、yuv监听器.
     * @param deviceKey
     * @param channel
     * @param listener
     */
    public void addPlaybackListener(String deviceKey, int channel, IAVListener listener){
        // Same rule as addAVListener, applied to the shared playbackListeners map with keys of the
        // form deviceKey_channel.
        String key = deviceKey +"_" + channel;
        if (!playbackListeners.containsKey(key)) {
            playbackListeners.put(key, listener);
        } else {
            if (!playbackListeners.containsValue(listener)) {
                playbackListeners.put(key, listener);
            }
        }
    }

    /**
     * 移除回放语音、yuv监听器.
     * @param deviceKey
     * @param channel
     * @param listener
     */
    public void removePlaybackListener(String deviceKey, int channel, IAVListener listener){
        // Removes the key only if the listener is present somewhere among the values, not
        // necessarily under this key.
        String key = deviceKey +"_" + channel;
        if (playbackListeners.containsKey(key)) {
            if (playbackListeners.containsValue(listener)) {
                playbackListeners.remove(key);
            }
        }
    }

    /**
     * Non-null while a local file is being read. startLocalPlayback starts nothing new until
     * FileReadThread.release sets this back to null.
     */
    FileReadThread fileReadThread = null;
    /**
     * LocalPlaybackThread delivers to each entry whose key contains its own key or did_10000.
     */
    private ConcurrentHashMap<String, IAVListener> playbackListeners = new ConcurrentHashMap<>(); //存放播放渲染的监听器，uid为key
    /**
     * Polled by FileReadThread between records and while draining; the thread clears it once it
     * has acted on it.
     */
    private boolean stopRequested = false;
    /**
     * Makes LocalPlaybackThread idle without taking frames from its queue. getLocalPlayState
     * reports 2 while this is set.
     */
    private boolean paused = false;
    /**
     * When false, FileReadThread skips audio records (frametype 8) and queues only video.
     */
    private boolean audioEnabled = false;
    /**
     * -1 means no seek is pending. Any other value is a tv_sec second that FileReadThread searches
     * for from the first record.
     */
    private int seekTimestamp = -1;
    /**
     * While true, FileReadThread stops reading and keeps emptying the video and audio queues.
     */
    private boolean holdPlayback = false;
    /**
     * Audio payloads queued by FileReadThread and played by AudioPlayThread.
     */
    private AudioFrameBuffer localAudioBuffer = new AudioFrameBuffer();

    /**
     * 开始播本地文件
     * @param faceId  标识字串
     * @param localFileName  文件
     */
    public void startLocalPlayback(String faceId, String localFileName){
        // Ignored while a reader thread exists. Every control flag is reset before the thread
        // starts, so a stop, seek or hold left over from an earlier run does not carry into this
        // one.
        if (fileReadThread == null) {
            stopRequested = false;
            paused = false;
            audioEnabled = false;
            seekTimestamp = -1;
            holdPlayback = false;
            localAudioBuffer.clear();
            fileReadThread = new FileReadThread(faceId, localFileName);
            fileReadThread.start();
        }
    }

    /**
     * 请求停止回放.
     */
    public void requestStop(){
        // Only sets the flag. The reader notices it before its next record or while draining, then
        // releases its worker threads.
        stopRequested = true;
    }

    /**
     * 0 means no reader thread, 1 means reading and not paused, 2 means paused with a reader
     * present.
     */
    public int getLocalPlayState(){
        if(fileReadThread == null )
            return 0;
        if(fileReadThread != null && !paused){
            return 1;
        }

        return 2;
    }

    /**
     * 暂停本地回放.
     * @param paused
     */
    public void setLocalPaused(boolean paused){
        // LocalPlaybackThread reads this on every pass; queued frames are kept while paused.
        this.paused = paused;
    }

    /**
     * 设置语音标志.
     */
    public void setAudioEnabled(boolean flag){
        // Turning audio off also empties the queued local audio, so AudioPlayThread stops playing
        // right away.
        this.audioEnabled = flag;
        if(flag == false)
            localAudioBuffer.clear();
    }


    /**
     * 获取本地文件的时间长度.
     * @param localFileName
     * @return
     */
    public int getLocalPlayTotalTime(String localFileName){
        // Walks every record after the 19-byte prefix without decoding it: read the 28-byte
        // header, skip media_length bytes, and advance pos by 28 plus that length. Scanning stops
        // early at a null header or a negative length. With the first I-frame at second 1000 and
        // the last video frame at second 1060, the result is 60. Any exception returns -1.
        int totalTime = 0;
        FileChannel fc = null;
        FileInputStream fileInputStream = null;
        int firstSecTime = 0;
        int lastSecTime = 0;
        byte[] tmpChunk = new byte[28];
        try {
            fileInputStream = new FileInputStream(localFileName);
            fc = fileInputStream.getChannel();
            long startPos = 19;
            long size = fc.size();
            fileInputStream.skip(startPos);
            long pos = 19;
            while (pos < size) {
                fileInputStream.read(tmpChunk);
                RealMediaHeader readHead = Protocol_APIs.getLocalPlayHead(tmpChunk);
                if (readHead == null || readHead.media_length < 0)
                    break;
                fileInputStream.skip(readHead.media_length);
                pos = pos + 28 + readHead.media_length;
                // The first frametype 1 record sets the start second only while firstSecTime is
                // still 0. Every later record of type 1 or 2 moves the end second.
                if(firstSecTime == 0 && readHead.frametype == 1) {
                    firstSecTime = readHead.tv_sec;
                } else if(readHead.frametype == 1 || readHead.frametype == 2) {
                    lastSecTime = readHead.tv_sec;
                }
            }
            totalTime = lastSecTime - firstSecTime;
        } catch (Exception e) {
            Log.e("getLocalPlayTotolTime"," "+e.toString());
            e.printStackTrace();
            totalTime = -1;
        }finally {
            if (fc != null) {
                try {
                    fc.close();
                    Log.e("getLocalPlayTotolTime"," fc is close ");
                }
                catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                    Log.e("getLocalPlayTotolTime", " fileInputStream is close "+localFileName);
                }
                catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return totalTime;
    }


    /**
     * 定位到某个时间戳秒数开始播放.
     */
    public void seekLocalPlay(int decodeStartSec) {
        // Only records the target second. FileReadThread performs the search on its next pass and
        // ends playback when no record carries that second.
        if(fileReadThread == null) {
            Log.e("test_position", "没有开始回放");
            return ;
        }
        seekTimestamp = decodeStartSec;
    }

    /**
     * 暂停回放.
     */
    public void setHoldPlayback(boolean pausePlay) {
        // Only takes effect while a reader thread exists; the reader then discards queued frames
        // until the hold is lifted.
        if(fileReadThread == null) {
            Log.e("setlocalPlaySeek", "没有开始回放");
            return ;
        }
        holdPlayback = pausePlay;
    }


    /**
     * ptzControl returns -2 while this is true.
     */
    boolean ptzBusy = false; //为true时拒绝云台控制

    /**
     * 正在验证中的设备.
     */
    ConcurrentHashMap<String,Integer> verifying = new ConcurrentHashMap<>(16);
    /**
     * While true during playback, VideoDecodeThread stops taking frames but still applies its
     * queue-length flow control.
     */
    public boolean m_isPlaybackPauseByUser = false;//用户是否在ui点击暂停

    /**
     * Parses ms as epoch milliseconds, so a non-numeric string throws NumberFormatException. The
     * result is formatted in the default time zone: "0" gives 1970-01-01 00:00:00 when that zone
     * is UTC.
     */
    public static String formatTimestamp(String ms){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        long lcc_time = Long.valueOf(ms);
        Date date = new Date(lcc_time);
        return format.format(date);
    }

    public void setOnMp4ConvertOver(OnMp4ConvertOver listener) {
        this.mp4ConvertOverListener = listener;
    }

    //语音对讲
    volatile boolean talking =false;
    /**
     * Set by speak. AudioSendThread sends microphone data only while this is true, and onTalkData
     * buffers device talk data only while it is true.
     */
    private boolean speaking = false;
    /**
     * The thread's name carries the did after "ThreadSendAudio_", and AudioSendThread.run reads it
     * back from this field.
     */
    AudioSendThread audioSendThread = null;
    /**
     *
     * @param did  进入语音对讲界面时启动
     * @return
     */
    public synchronized int startTalk(String did) {

        // Queues StartTalkTask with the session; 0 means queued, not that the talk channel is
        // open.
        if (!devices.containsKey(did)) {
            Log.e("test_talk", "startTalk: 设备还没有登录" + did);
            return -1;
        } else {
            final DeviceSession snr = devices.get(did);
            DevicesManage.getInstance().cachedThreadPool.execute(new StartTalkTask(this, snr, did));

        }
        return 0;
    }




    /**
     * 控制语音
     * @param did
     * @param onOff start 开启对讲，stop 关闭对讲
     * @return
     */
    public synchronized int speak(String did ,String onOff) {
        // Any value other than "start" or "stop" leaves speaking unchanged, and a known did still
        // gets 0.
        if (!devices.containsKey(did)) {
            Log.e("test_talk","speak: 设备还没有登录" + did);
            return -1;
        } else {
            if ("start".equals(onOff)) {
                speaking = true;
            } else if ("stop".equals(onOff)) {
                speaking = false;
            }
        }
        return 0;
    }


    /**
     * 关闭对讲
     */
    public synchronized int stopTalk(String did) {

        // talking is cleared before StopTalkTask is queued. The send thread can therefore leave
        // its loop and release the recorder without waiting for the task.
        if (!devices.containsKey(did)) {
            Log.e(TAG, "stopTalk: 设备还没有登录" + did);
            return -1;
        }else{
            this.talking = false;
            final DeviceSession snr = devices.get(did);
            DevicesManage.getInstance().cachedThreadPool.execute(new StopTalkTask(this, snr));
            return 0;
        }

    }

    /**
     * 语音发送线程
     */
    class AudioSendThread extends Thread {
        /**
         * The recorder and buffer are created on the first loop pass, not in a constructor, so
         * they exist only while the thread runs.
         */
        private AudioRecord audioRecord;
        private byte[] audioBuffer;


        @Override
        public void run() {
            // The did is read from the outer audioSendThread field's name, not from this thread
            // object. That field must therefore refer to this thread when run starts.
            String did = audioSendThread.getName().replace("ThreadSendAudio_", "");
            boolean notInit = true;
            int[] encodedSize = new int[1];
            DeviceSession snr = devices.get(did);
            while (talking) {
                try {

                    Thread.sleep(20);
                    if (notInit) {
                        // Captures 8000 Hz mono 16-bit audio. The buffer is the platform minimum
                        // size, so each read asks for exactly one such chunk.
                        int readBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                        int sampleRateInHz = 8000;
                        int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
                        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                        audioRecord = new AudioRecord(
                                MediaRecorder.AudioSource.MIC, sampleRateInHz,
                                channelConfig, audioFormat, readBufferSize);

                        audioBuffer = new byte[readBufferSize];
                        notInit = false;
                    }
                    if (speaking) {
                        // On each 20 ms pass while speaking, one buffer is read and G711u-encoded,
                        // and encodedSize[0] bytes are sent on the session's hTalk handle.
                        // Exceptions are logged and the loop goes on.
                        audioRecord.startRecording();
                        audioRecord.read(audioBuffer, 0, audioBuffer.length);
                        byte[] bufferEncode = new byte[audioBuffer.length];
                        AdpcmCodec.G711U_AudioEncode(bufferEncode, encodedSize, audioBuffer, audioBuffer.length);
                        Protocol_APIs.videoNetClientVoiceStreamSend(snr.hTalk, bufferEncode, encodedSize[0]);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "ThreadSendAudio," + e.toString());
                }
            }
            // Reached once talking turns false; stop comes before release.
            releaseRecorder();
        }

        private void releaseRecorder() {
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
        }
    }

    /**
     * 语音对讲发送过来的数据
     * @param data
     * @param length
     * @param handle
     */
    public void onTalkData(byte[] data, int length, int handle) {
        // Device talk audio is queued only when no stream's audio is selected and the user is
        // speaking, so it never shares the buffer with stream audio. handle is not checked.
        if (-1 == audioStreamHandle) {
            if(speaking){
                audioPlayBuffer.add(data, length);
            }

        }

    }


    /**
     * 远程I帧
     *
     */

    public int remoteForceIFrame(String did,int channel) {

        // Returns 0 once ForceIFrameTask is queued for the channel; -1 for an unknown did.
        if (!devices.containsKey(did)) {
            Log.e(TAG, "remoteForceIFrame: 设备还没有登录" + did);
            return -1;
        } else {
            final DeviceSession snr = devices.get(did);
            DevicesManage.getInstance().cachedThreadPool.execute(new ForceIFrameTask(this, snr, channel));
            return 0;
        }
    }


    /**
     * 本地回放的yuv解码线程.
     */
    class LocalPlaybackThread extends Thread
    {
        /**
         * key is deviceKey_0 and altKey is did_10000; dispatchToListeners delivers to any playback
         * listener whose key contains either one.
         */
        private String key;//当前的
        private String did;//用于从回放的监听器中获取数据
        private int channel;
        /**
         * Fixed at 0. Local playback therefore uses H.265 slot 0 and H.264 decoder key "0", the
         * same index a live stream at location 0 uses.
         */
        private int decoderId;//位置id
        private String decoderKey;//解码器的key
        private String altKey;
        /**
         * Loop flag of run. enable sets it in the constructor, and disable, called from
         * FileReadThread.release, ends the loop.
         */
        boolean needResync=false;
        //解码区域：由解码线程决定
        private int width=0;
        private int height=0;

        private FrameQueue frameQueue ;

        /**
         * Start-up phase. Non-I frames are discarded until an I-frame has been decoded, then
         * frames are collected until bufferThreshold of them are queued before steady decoding
         * begins.
         */
        private boolean prefilling = true;
        private int bufferThreshold = 5;
        private boolean waitingIFrame = true;//等待I帧的标志位
        public LocalPlaybackThread(String uid, String did,int channel,int cacheSize) {
            this.frameQueue= new FrameQueue(cacheSize);
            this.key=new String(uid);
            this.did = new String(did);
            this.channel=channel;
            this.decoderId=0;
            this.decoderKey=String.valueOf(0);
            this.altKey=did+"_10000";
            this.enable();
        }

        public void enable() {
            this.needResync=true;
        }
        public void disable(){
            this.needResync=false;
        }
        /**
         * Empties and drops the queue and the YUV buffer. It runs after the loop has ended, so
         * nothing polls them afterwards.
         */
        public void releasePlayer(){
            frameQueue.clear();
            this.frameQueue=null;
            this.yuvBuffer=null;
        }

        private void releaseDecoder() {
            // Deletes the H.265 decoder at decoderId only if one was created (the slot is not -1).
            // The slot is marked -1 only when delete returns 0.
            if(ConstantsCore.m_nInitH265DecoderMore[decoderId]!=-1){
                if( 0==  HWH265_APIs.delete(decoderId)){
                    ConstantsCore.m_nInitH265DecoderMore[decoderId]=-1;
                    Log.e(TAG,"销毁H265解码器："+key+"  "+decoderId);
                }
            }

        }

        private int reserved;
        private int tvSec;
        private int tvMsec;
        private long timestampMs;
        private int frameType ;
        private int codec_id;//c层的解码器
        private int mediaLength;//获取到的数据长度
        private int decodeResult= -1;
        private int decodedSize;

        private  Integer spsWidth=new Integer(0);
        private   Integer spsHeight=new Integer(0);
        private   Integer spsExtra=new Integer(0);
        private  int spsInfo[]=new int[3];

        private int errorCount=0;//h264错误数
        private int arrDataSize[]=new int[4];
        private int spsSize[] = {0, 0};
        private byte yuvBuffer []= new byte[0];
        /**
         * Set after a failed decode. Until an I-frame arrives, later frames are dropped instead of
         * being fed to a decoder missing its reference picture.
         */
        private boolean needIFrame =false;
        private long lastDecodeTime = 0;//记录上次解码成功的时间
        private long lastFrameTime = 0;//当前帧的解码完成时间
        private int sleepMs = 0;//上一次的nSleep耗时
        private int remainTime = 0;//阻塞时间差
        private int sleepTime = 0;//睡眠时间
        /**
         * Real time spent since the previous frame's dispatch, minus the sleep taken then;
         * decodeFrame uses it to work out the next sleep.
         */
        private int timeUsed;
        /**
         * Public so FileReadThread can zero it after a seek, which makes the next frame pace at
         * the default 40 ms.
         */
        public long lastTimestamp = 0; //记录上一次帧的时间戳
        private int lastFrameNo=0;//上一次的帧号
        private int streamFlag = 0;
        private int extraFlag = 0;
        @Override
        public void run() {
            lastDecodeTime= System.currentTimeMillis();
            // Each pass idles 20 ms on an empty queue or while paused, and otherwise takes one
            // frame. After the loop ends, the decoder and queue are released and
            // retLocalPlaybackFinish is sent.
            while (needResync) {
                try {
                    if (frameQueue.isEmpty()) {
                        Thread.sleep(20);
                        continue;
                    }
                    if (paused == true) {
                        Thread.sleep(20);
                        continue; 
                    }
                    if (prefilling == true){
                        if (this.waitingIFrame) {
                            // Frames polled here are discarded unless they are I-frames, so
                            // decoding starts on a complete picture.
                            VideoNodeByLocalPlayBack node = frameQueue.poll();
                            if (node.m_header.frametype == 1) {
                                decodeFrame(node.m_header, node.pAVData, node.nAVDataSize);
                                this.waitingIFrame = false;
                            }
                            continue;
                        }

                        if (frameQueue.size() < bufferThreshold) {
                            Thread.sleep(20);
                            continue;
                        }
                        prefilling = false;
                    }
                    currentNode = frameQueue.poll();
                    if(currentNode != null)
                        this.decodeFrame(currentNode.m_header, currentNode.pAVData, currentNode.nAVDataSize);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            releaseDecoder();
            releasePlayer();
            DevicesManage.getInstance().mSettingListener.retLocalPlaybackFinish();
        }
        private VideoNodeByLocalPlayBack currentNode; //当前处理的节点
        /**
         * Codec id 78 goes through FfmpegIF and 80 through HWH265_APIs; other ids are ignored.
         * Both paths decode into yuvBuffer sized width*height*3/2, so 1920x1080 needs 3110400
         * bytes. Both then sleep to match the frame timestamps and dispatch the frame.
         */
        private void decodeFrame(RealMediaHeader localPlayHeader, byte[] pAVData, int nAVDataSize) {
            reserved = localPlayHeader.getResevered()[0];
            tvSec = localPlayHeader.getTv_sec();
            tvMsec = localPlayHeader.getTv_msec();
            // tvMsec is divided by 1000 and tvSec multiplied by 1000: tvSec 10 with tvMsec 500000
            // gives 10500.
            timestampMs = tvMsec/1000L + tvSec*1000L;
            frameType = localPlayHeader.frametype;
            codec_id=localPlayHeader.codec_id;
            if(78==codec_id){//h264
                // When no I-frame is owed, the previous result is reset. When one is owed, non-I
                // frames are dropped. In either case needIFrame is then cleared, and only a new
                // failure sets it again.
                if(!needIFrame){
                    decodeResult = -1;//解码失败
                }else{
                    if (1!= frameType){//需要i帧时收到了非i帧，丢弃数据，直接返回
                        return;
                    }
                }
                needIFrame=false;
                mediaLength = localPlayHeader.getMedia_length();
                if (mediaLength > 0) {
                    try {
                        if (frameType == 1) {
                            // Width and height come from the I-frame's parameter set. If parsing
                            // fails or gives non-positive sizes, 1920x1080 is assumed so the
                            // buffer still gets a size.
                            decodeResult = HWH265_GetWidth_APIs.getSpsInfoFromFrame( pAVData, nAVDataSize, spsInfo,78);//从I帧中采集宽高
                            spsWidth=spsInfo[0];
                            spsHeight=spsInfo[1];
                            spsExtra=spsInfo[2];
                            if(decodeResult>=0){
                                Arrays.fill(spsSize, 0);
                                HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(pAVData, spsHeight, spsSize, spsWidth);
                                width = spsSize[0];
                                height = spsSize[1];
                            }
                            if (lastTimestamp == 0) {
                                lastDecodeTime = System.currentTimeMillis();
                            }
                            if (width <= 0 || height <= 0) {
                                width = 1920;
                                height = 1080;
                            }


                        }
                        if (width <= 0 || height <= 0)
                            return;
                        int nDecodingSize = width * height * 3/2;
                        decodedSize=nDecodingSize;
                        if (yuvBuffer.length != nDecodingSize)
                            yuvBuffer = new byte[nDecodingSize];

                        // arrDataSize receives the decoded dimensions, which then replace width
                        // and height for sizing the next buffer.
                        decodeResult = FfmpegIF.DecodingNewYUVWithStringChannel(decoderKey,yuvBuffer, nDecodingSize,  pAVData,  mediaLength, arrDataSize);
                        // Each failure requests an I-frame. From the fifth consecutive failure on,
                        // every further failure releases and reinitialises the decoder with fixed
                        // arguments, until one success resets errorCount.
                        if (decodeResult <= 0) {//连续失败5次后重新初始化解码器
                            mediaLength = 0;
                            needIFrame=true;
                            errorCount+=1;
                            if(errorCount>=5) {
                                FfmpegIF.DecodeReleaseWithStringChannel(decoderKey);
                                ConstantsCore.m_nInitH264DecoderMore[decoderId] =FfmpegIF.DecodeInitWithStringChannel(decoderKey, 640, 360, 28);
                            }
                            return;
                        }else{
                            errorCount=0;
                        }
                        if (width != arrDataSize[0] || height != arrDataSize[1]) {
                            width=arrDataSize[0];
                            height=arrDataSize[1];
                        }
                        lastFrameTime = System.currentTimeMillis();//上次的视频处理完的时间
                        // sleepTime is the gap between frame timestamps. 40 ms is used for the
                        // first frame, for gaps of zero or less, and for gaps over one second. A
                        // frame number other than the previous one plus one zeroes both the sleep
                        // and the carried debt, so playback catches up.
                        if (lastTimestamp != 0) {
                            sleepTime = (int) (timestampMs - lastTimestamp); //线程睡眠的差值时间
                            if (sleepTime <= 0) {
                                sleepTime = 40; // 小于等于0默认为40毫秒
                            }
                        }
                        //与上一个解码视频间隔时间超过一秒，默认为40毫秒
                        if (lastTimestamp == 0 || sleepTime > 1000) {
                            sleepTime = 40;
                        }

                        //如果帧有丢失,立刻将当前睡眠缓存清0
                        if(localPlayHeader.getFrameno()!=lastFrameNo+1) {
                            sleepTime=0;
                            remainTime=0;
                        }

                        //更新上一帧的序号
                        lastFrameNo=localPlayHeader.getFrameno();
                        lastTimestamp = timestampMs;

                        // Example: frames 40 ms apart, 15 ms spent and no debt gives a 25 ms
                        // sleep. If 55 ms were spent, there is no sleep and 15 ms of debt is
                        // carried into the next frame; debt above 1000 ms is dropped.
                        timeUsed = (int) (lastFrameTime - lastDecodeTime-sleepMs);
                        //阻塞差计算容错:超过一秒按40毫秒计
                        if (timeUsed > 1000) {
                            timeUsed = 40;
                        }
                        lastDecodeTime = System.currentTimeMillis();//真实世界里的时间点

                        if(sleepTime>(timeUsed+remainTime)){
                            sleepMs=sleepTime-timeUsed-remainTime;
                            Thread.sleep(sleepMs);
                            remainTime=0;
                        }else{
                            remainTime=(timeUsed+remainTime)-sleepTime;
                            sleepMs=0;
                            if (remainTime>1000){//容错
                                remainTime=0;
                            }
                        }
                        dispatchToListeners(did, channel, pAVData, mediaLength, frameType, width, height, streamFlag, 78, tvSec, (byte) reserved, extraFlag, yuvBuffer);

                    } catch (Exception e) {
                        Log.e(TAG,e.toString(),e);
                    }
                }
            }else if(80==codec_id){//h265
                // Until slot decoderId holds a decoder, only I-frames are accepted, because the
                // decoder is created from an I-frame's dimensions.
                if (ConstantsCore.m_nInitH265DecoderMore[decoderId] == -1 && 1 != frameType) {
                    //解码器未创建时跳过非I帧
                    Log.e(TAG, "clear not I frame data" + " key=" + key + ",framteType=" + frameType);
                } else if (!needIFrame || 1 == frameType) {
                    this.needIFrame = false;
                    if (frameType == 1) {
                        HWH265_GetWidth_APIs.getSpsInfoFromFrame( pAVData, nAVDataSize, spsInfo, 80);//从I帧中采集宽高
                        spsWidth=spsInfo[0];
                        spsHeight=spsInfo[1];
                        spsExtra=spsInfo[2];
                        Arrays.fill(spsSize, 0);
                        HWH265_GetWidth_APIs.h265ParseSequenceParameterSet(pAVData, spsHeight, spsSize, spsWidth);
                        if (ConstantsCore.m_nInitH265DecoderMore[decoderId] == -1) {
                            // The create result is stored in the slot, so -1 there is the marker
                            // for "no decoder".
                            ConstantsCore.m_nInitH265DecoderMore[decoderId] = HWH265_APIs.createWithChannel(decoderId, spsSize[0], spsSize[1]);
                            width = spsSize[0];
                            height=spsSize[1];
                        }else{
                            if (spsSize[0] != width||spsSize[1] != height) {//分辨率变化时重建解码器
                                HWH265_APIs.delete(decoderId);
                                ConstantsCore.m_nInitH265DecoderMore[decoderId] = -1;
                                ConstantsCore.m_nInitH265DecoderMore[decoderId] = HWH265_APIs.createWithChannel(decoderId, spsSize[0], spsSize[1]);
                                width = spsSize[0];
                                height=spsSize[1];
                            }
                        }

                        if (lastTimestamp == 0) {//如果是第一次
                            lastDecodeTime = System.currentTimeMillis();
                        }
                    }
                    int mediaLengthTemp = localPlayHeader.getMedia_length();
                    // Runs at most once, because mediaLengthTemp is zeroed at the end. A failed
                    // decode returns at once and requests an I-frame.
                    while (mediaLengthTemp > 0) {
                        try {
                            if (width <= 0 || height <= 0)//初始化失败 返回
                                return;
                            int  nDecodingSize = width * height * 3/2;
                            decodedSize=nDecodingSize;
                            if (yuvBuffer.length != nDecodingSize) {
                                yuvBuffer = new byte[nDecodingSize];
                            }
                            if (HWH265_APIs.decodeAU(decoderId, pAVData, mediaLengthTemp, yuvBuffer, nDecodingSize, arrDataSize) <= 0) {
                                Log.e(TAG,"no decode data");
                                needIFrame=true;
                                return;
                            }
                            // A frame whose decoded size differs from the current dimensions is
                            // not dispatched. The next I-frame with the new size recreates the
                            // decoder.
                            if (arrDataSize[0] > 0) {
                                //解码成功后，判断解码数据大小与当前解码尺寸是否一致
                                if (width != arrDataSize[0] || height != arrDataSize[1]) {
                                    Log.e(TAG, "bmp width and height,change=" + arrDataSize[2]);
                                    return;
                                }
                            }

                            lastFrameTime = System.currentTimeMillis();//上次的视频处理完的时间
                            if (lastTimestamp != 0) {
                                sleepTime = (int) (timestampMs - lastTimestamp); //线程睡眠的差值时间
                                if (sleepTime <= 0) {
                                    sleepTime = 40; // 小于等于0默认为40毫秒
                                }
                            }
                            //与上一个解码视频间隔时间超过一秒，默认为40毫秒
                            if (lastTimestamp == 0 || sleepTime > 1000) {
                                sleepTime = 40;
                            }

                            //如果帧有丢失,立刻将当前睡眠缓存清0
                            if(localPlayHeader.getFrameno()!=lastFrameNo+1) {
                                sleepTime=0;
                                remainTime=0;
                            }

                            //更新上一帧的序号
                            lastFrameNo=localPlayHeader.getFrameno();
                            lastTimestamp = timestampMs;

                            timeUsed = (int) (lastFrameTime - lastDecodeTime-sleepMs);
                            //阻塞差计算容错:超过一秒按40毫秒计
                            if (timeUsed > 1000) {
                                    timeUsed = 40;
                            }
                            Log.e("H265 m_nSleepTime"," "+sleepTime+" nTimeUsed:"+timeUsed+" m_nRemainTime:" +
                                    ""+remainTime+" key:"+key+"   m_width:"+width+" m_height:"+height+"  size:"+frameQueue.size());
                            lastDecodeTime = System.currentTimeMillis();//真实世界里的时间点
                            if(sleepTime>(timeUsed+remainTime)){
                                 sleepMs=sleepTime-timeUsed-remainTime;
                                Log.e("m_nReSleepTime"," "+sleepMs+" key:"+key);
                                Thread.sleep(sleepMs);
                                remainTime=0;
                            }else{
                                remainTime=(timeUsed+remainTime)-sleepTime;
                                sleepMs=0;
                                if (remainTime>1000){//容错
                                    remainTime=0;
                                }
                            }
                            dispatchToListeners(did, channel, pAVData, mediaLengthTemp, frameType, width, height, streamFlag, 80, tvSec, (byte) reserved, extraFlag, yuvBuffer);
                        } catch (Exception e) {
                            Log.e(TAG,e.toString(),e);

                        }
                        mediaLengthTemp = 0;//每帧只解码一次

                    }
                }
            }
        }
        private Set<Map.Entry<String, IAVListener>> entries;
        private String entryKey;
        private IAVListener entryListener;
        /**
         * Sends raw data, timestamp and YUV frame to each playback listener whose key contains
         * this thread's key or altKey. Because the match uses contains, longer keys that embed
         * either one also receive. An exception from a listener ends delivery of this frame.
         */
        public void dispatchToListeners(String faceId , int channel , byte[] pAVData , int dataLength, int frametype  , int width , int height ,
                                        int flag ,  int codecId , int tv_sec , byte checkedReserved , int ekv , byte[]  yuvBuffer) {
            try {
                entries = playbackListeners.entrySet();
                for (Map.Entry<String, IAVListener> entry : entries) {
                    entryKey = entry.getKey();
                    if (entryKey.contains(this.key) || entryKey.contains(this.altKey)) {
                    entryListener=entry.getValue();
                    entryListener.updateMoreDataAVInfo(faceId, channel, pAVData, dataLength, frametype, width, height, flag, codecId);
                    entryListener.updateMoreDataAVInfoDate(faceId, channel, tv_sec, checkedReserved);
                    entryListener.updateMoreYUVFrame(faceId, channel, yuvBuffer, width, height, ekv, this.key);
                }
            }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e );
            }
        }
    }

    /**
     * 读取本地文件的线程.
     */
    class FileReadThread extends Thread{
        /**
         * deviceKey is the faceId string passed to startLocalPlayback. It serves as the did for
         * listeners and builds the key deviceKey_0.
         */
        private String deviceKey;
        private FileInputStream fileInputStream;
        private long readPosition;
        private String filePath;
        private LocalPlaybackThread playbackThread;
        private byte[] tmpChunk = new byte[28];

        /**
         * A single payload buffer of ConstantsCore.lMaxVideoBuff bytes, reused for every record. A
         * record larger than this ends reading.
         */
        private byte[] byAVCData = new byte[ConstantsCore.lMaxVideoBuff];
        private AudioPlayThread audioPlayer;

        public FileReadThread(String deviceKey, String filePath){
            this.deviceKey = deviceKey;
            this.filePath = filePath;
        }

        /**
         * Opens the file after the 19-byte prefix and starts the video thread (queue size 20,
         * channel 0) and the audio thread. It then reads one record per pass until the end,
         * handling stop, hold and seek requests before each record.
         */
        public void run (){
            FileChannel fc = null;
            try {
                fileInputStream = new FileInputStream(this.filePath);
                fileInputStream.skip(19);
                readPosition = 19;
                fc = fileInputStream.getChannel();
                long size = fc.size();
                String uid = this.deviceKey + "_" + 0;
                int location = 0;
                playbackThread = new LocalPlaybackThread(uid, this.deviceKey, location, 20);
                playbackThread.start();

                audioPlayer = new AudioPlayThread();
                audioPlayer.start();

                while (readPosition < size) {
                    // A stop closes the file and releases both worker threads at once, without
                    // waiting for queued frames.
                    if(stopRequested){
                        stopRequested = false;
                        if (fc != null) {
                            fc.close();
                        }
                        if (fileInputStream != null) {
                            fileInputStream.close();
                        }
                        release();
                        return ;
                    }
                    // While held, queued video and audio are discarded every 20 ms. Resuming
                    // therefore continues from the next unread record, not from stale queued
                    // frames.
                    while (holdPlayback && !stopRequested) {
                        if (playbackThread.frameQueue.size() > 0) {
                            playbackThread.frameQueue.clear();
                            localAudioBuffer.clear();
                        }
                        Thread.sleep(20);
                    }

                    if (seekTimestamp != -1) {
                        // Skips back by readPosition minus 19 to reach the first record, then
                        // scans headers until one has a tv_sec equal to the target. For example,
                        // readPosition 5019 skips back 5000 bytes.
                        fileInputStream.skip(-readPosition + 19);
                        int readPos = 19;
                        while (readPos < size) {
                            fileInputStream.read(tmpChunk);
                            RealMediaHeader readHead = Protocol_APIs.getLocalPlayHead(tmpChunk);
                            if (readHead == null || readHead.media_length < 0 || readHead.media_length > byAVCData.length) {
                                break;
                            }
                            // Records for other seconds are passed over without reading their
                            // payload.
                            if (readHead.tv_sec != seekTimestamp) {
                                fileInputStream.skip(readHead.media_length);
                                readPos = readPos + 28 + readHead.media_length;
                                continue;
                            } else {
                                int needLen = readHead.media_length;
                                fileInputStream.read(byAVCData, 0, needLen);
                                readPos = readPos + 28 + readHead.media_length;
                                if(audioEnabled){
                                    if(readHead.frametype == 1 || readHead.frametype == 2){
                                        VideoNodeByLocalPlayBack node = new VideoNodeByLocalPlayBack(readHead, byAVCData,
                                                needLen);
                                        playbackThread.frameQueue.add(node);
                                    }else if(readHead.frametype == 8){
                                        localAudioBuffer.add(byAVCData, needLen);
                                    }
                                }else{
                                    if(readHead.frametype == 1 || readHead.frametype == 2){
                                        VideoNodeByLocalPlayBack node = new VideoNodeByLocalPlayBack(readHead, byAVCData,
                                                needLen);
                                        playbackThread.frameQueue.add(node);
                                    }
                                }
                                // Reading resumes after the matched record, and lastTimestamp is
                                // zeroed so the next frame paces at 40 ms instead of the jump
                                // between seconds.
                                readPosition = readPos;
                                seekTimestamp = -1;
                                playbackThread.lastTimestamp = 0;// 清空上一次的帧时间戳.
                                break;
                            }
                        }
                        // If no record carries the second, playback ends here just as if it had
                        // been stopped.
                        if(seekTimestamp != -1){ //未找到定位的时间
                            seekTimestamp = -1;
                            Log.e("test_position", "没有找到定位时间");
                            release();
                            return ;
                        }
                    }

                    // Back-pressure: reading waits while more than 10 frames are queued, so the
                    // video thread's queue does not outrun decoding.
                    while(playbackThread.frameQueue.size() > 10 && !stopRequested){
                        Thread.sleep(20);
                    }
                    fileInputStream.read(tmpChunk);
                    RealMediaHeader head = Protocol_APIs.getLocalPlayHead(tmpChunk);
                    if (head == null || head.media_length < 0 || head.media_length > byAVCData.length) {
                        break;
                    }
                    int needLen = head.media_length;
                    fileInputStream.read(byAVCData, 0, needLen);
                    // readPosition advances by the 28-byte header plus the payload; this is the
                    // value the seek step subtracts from.
                    readPosition = readPosition + tmpChunk.length + head.media_length;
                    // Type 1 and 2 records go to the video queue. Type 8 records go to the audio
                    // buffer only while audioEnabled is set, and every other type is skipped.
                    if(audioEnabled){
                        if(head.frametype == 1 || head.frametype == 2){
                            VideoNodeByLocalPlayBack node = new VideoNodeByLocalPlayBack(head, byAVCData,
                                    needLen);
                            playbackThread.frameQueue.add(node);
                        }else if(head.frametype == 8){
                            localAudioBuffer.add(byAVCData, needLen);
                        }
                    }else{
                        if(head.frametype == 1 || head.frametype == 2){
                            VideoNodeByLocalPlayBack node = new VideoNodeByLocalPlayBack(head, byAVCData,
                                    needLen);
                            playbackThread.frameQueue.add(node);
                        }
                    }
                }
                fc.close();
                fileInputStream.close();
                // After the last record the thread waits for the video queue to drain before
                // releasing. A stop during that wait releases at once.
                while ( playbackThread.frameQueue.size() > 0 ){
                    if(stopRequested){
                        stopRequested = false;
                        release();
                        return ;
                    }
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                if (fc != null) {
                    try {
                        fc.close();
                    }
                    catch (IOException e1) {
                        e.printStackTrace();
                    }
                }
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    }
                    catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                e.printStackTrace();
            }
            release();
        }

        /**
         * Stops both worker threads by setting their flags, and clears fileReadThread, which is
         * what allows startLocalPlayback to start again.
         */
        public void release(){
            if (playbackThread != null)
                playbackThread.disable();
            if (audioPlayer != null)
                audioPlayer.stopThread();
            playbackThread = null;
            fileReadThread = null;
            audioPlayer = null;
        }
    }

    /**
     * 本地回放的语音解码播放.
     */
    class AudioPlayThread extends  Thread{
        /**
         * This thread has its own track, separate from the outer audioTrack that
         * ProtocolAudioThread uses.
         */
        private AudioTrack audioTrack = null;
        private boolean trackOpened = false;
        private boolean running = true;
        /**
         * 640 bytes, the decoded size of one 320-byte G711u frame at 16 bits per sample.
         */
        byte[] decodeBuffer = new byte[PCM_FRAME_BYTES];
        private int[] decodedLen = new int[1];

        @Override
        public void run() {
            // Opens an 8000 Hz mono 16-bit track on the first payload and plays each payload as
            // codec 137. Once stopped, it empties the shared local buffer and releases the track.
            while (running){
                try {
                    if (localAudioBuffer.isEmpty()){
                        Thread.sleep(20);
                        continue;
                    }
                    byte[] playBuffer = localAudioBuffer.poll();
                    if (playBuffer == null) {
                        continue;
                    }
                    if (!trackOpened){
                        //打开音轨
                        this.openTrack(8000, 0, 1);
                    }
                    playChunk(137, playBuffer, playBuffer.length);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            localAudioBuffer.clear();
            this.releaseTrack();
        }

        private static final int PCM_FRAME_BYTES = 640;
        /**
         * Decodes the whole payload in one call into the 640-byte buffer and writes decodedLen[0]
         * bytes. Codec ids other than 137 are ignored.
         */
        private void playChunk(int codecId, byte[] data, int length){
            if(codecId == 137){//g711u
                decodedLen[0] = 0;
                AdpcmCodec.G711U_AudioDecode(decodeBuffer, decodedLen, data, length);
                audioTrack.write(decodeBuffer, 0, decodedLen[0]);
            }
        }

        public void stopThread() {
            this.running = false;
        }

        /**
         * 音轨初始化
         * @param sampleRateHz   采样率
         * @param stereo         为1时使用立体声，否则单声道
         * @param pcm16Bit       为1时使用16bit PCM，否则8bit
         * @return 是否打开成功
         */
        public synchronized boolean openTrack(int sampleRateHz, int stereo, int pcm16Bit) {
            // Returns false both when a track is already open and when creation fails. The
            // platform minimum buffer size becomes the track buffer.
            if (!trackOpened) {
                int channel;
                if (stereo == 1)
                {
                    channel = AudioFormat.CHANNEL_CONFIGURATION_STEREO;//立体声（双声道）
                }
                else
                {
                    channel = AudioFormat.CHANNEL_CONFIGURATION_MONO;//单声道
                }

                int fmt;
                if (pcm16Bit == 1) {
                    fmt = AudioFormat.ENCODING_PCM_16BIT;
                } else {
                    fmt = AudioFormat.ENCODING_PCM_8BIT;
                }
                int i = AudioTrack.getMinBufferSize(sampleRateHz, channel, fmt);
                if (i == AudioTrack.ERROR_BAD_VALUE || i == AudioTrack.ERROR) {
                    return false;
                }
                //初始化
                try {

                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                            sampleRateHz, channel, fmt,
                            i, AudioTrack.MODE_STREAM);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return false;
                }

                audioTrack.play();//调用播放
                trackOpened = true;
                return true;
            }
            return false;
        }

        /**
         * Does nothing unless a track was opened. stop comes before release, and the flag is
         * cleared so a later openTrack builds a new one.
         */
        public synchronized void releaseTrack() {
            if (!trackOpened)
            {
                return;
            }
            if (audioTrack != null)
            {
                audioTrack.stop();
                audioTrack.release();//回收audioTrack对象
                audioTrack = null;
            }
            trackOpened = false;
        }
    }

    /**
     * 设备对象.
     * hUser句柄
     */
    public class DeviceSession  implements Serializable {
        /** The did. */
        public String did;
        /** The user name. */
        public String userName;
        /** The password. */
        public String password;
        /**
         * ip holds the address as bytes, which checkOnline hands to the native online check
         * together with port.
         */
        public byte[] ip;
        public int port;
        /** The device info vo. */
        public DeviceInfoVO deviceInfoVO;
        /** The h user. */
        public int hUser = -1;
        /** The h streams. */

        public ConcurrentHashMap<String, Integer> hStreams = new ConcurrentHashMap<>();

        /**
         * -1 means no history stream is open. playbackClose, playbackPause2 and playbackSeek
         * require a handle here; startRecord and setPlaybackEnded use it when one is set.
         */
        public int hHistory = -1;
        /** The h talk. */
        public int hTalk = -1;
        /**
         * 所有从芯片解码得到的数据回调列表.
         * k uid_channel
         * v yuv数据回调对象
         */
        public ConcurrentHashMap<String, IAVListener> avListeners = new ConcurrentHashMap<>();
        /** The e media type. */
        public HashMap<String, Integer> eMediaType= new HashMap<>();
    }

    /**
     * 实时流和回放的音频播放线程.通过协议解码
     *
     */
    class ProtocolAudioThread extends Thread {
        /**
         * Holds the decoded PCM for one write. MAX_PCM_BYTES is 320*8*2 = 5120, room for eight
         * 320-byte frames of 640 decoded bytes each.
         */
        byte[] pcmBuffer = new byte[MAX_PCM_BYTES];
        /**
         * G711u的帧长度
         */
        public static final int FRAME_BYTES = 320;
        public static final int MAX_PCM_BYTES = 320*8*2;
        public static final int PCM_FRAME_BYTES = 640;
        /**
         * One decoded frame, copied into pcmBuffer after each decode call.
         */
        byte[] pcmFrame = new byte[PCM_FRAME_BYTES];
        private int outLength;
        /**
         * Resized to each payload length, so consecutive packets of equal size reuse the array.
         */
        private byte[] frameBuffer = new byte[1];
        private int[] decodedLength = new int[1];
        List<byte[]> frameList;
        private int frameIndex = 0;
        private int frameCount;

        @Override
        public void run() {
            // Discards stale data at start. After 100 empty polls in a row at 20 ms, about two
            // seconds, it checks only once a second until data arrives. Each entry loses its
            // 28-byte header and is played as codec 137.
            audioPlayBuffer.clear();
            int noData = 0;
            while (audioPlaying) {
                try {
                    if (audioPlayBuffer.isEmpty()) {
                        if (noData >= 100) {//长时间无数据时降低轮询频率
                            Thread.sleep(1000);
                        } else {
                            noData++;
                            Thread.sleep(20);
                        }
                        continue;
                    }
                    noData = 0;
                    byte[] playBuffer = audioPlayBuffer.poll();
                    if (playBuffer == null){
                        continue;
                    }
                    // The shared outer track is opened lazily on the first data, at 8000 Hz mono
                    // 16-bit.
                    if (!audioTrackReady) {
                        //打开音轨
                        openAudioTrack(8000, 0, 1);
                    }
                    int dataLen = playBuffer.length - 28;
                    if (frameBuffer.length != dataLen) {
                        frameBuffer = new byte[dataLen];
                    }
                    System.arraycopy(playBuffer, 28, frameBuffer, 0, dataLen);
                    playAudio(137, frameBuffer, dataLen);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            // After the loop ends, leftover data is dropped and the shared track is closed, so the
            // next thread opens a new one.
            audioPlayBuffer.clear();
            closeAudioTrack();
            Log.e(TAG, "---ThreadPlayAudio is exit.");
        }

        /**
         * 停止
         */
        public void stopThread() {
            // Ends the loop, then waits for the thread to finish its cleanup if it is still
            // running.
            audioPlaying = false;
            if (isAlive()) {
                try {
                    this.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 播放
         *
         * @param encodeType
         * @param buffer
         * @param len
         */
        private void playAudio(int encodeType, byte[] buffer, int len) {
            // Splits the data, with headers already removed during playback, into 320-byte frames,
            // decodes each to 640 bytes of PCM and writes everything in one call. Integer division
            // drops a trailing partial frame: 700 bytes give two frames and 1280 bytes of PCM.
            if (encodeType == 137 || encodeType == 138) {
                buffer = decodeFrames(buffer, len);
                len = buffer.length;
                outLength = 0;
                decodedLength[0] = 0;
                int nFrameCount = len / FRAME_BYTES;
                for (int i = 0; i < nFrameCount; i++) {
                    // Frame i is copied to the front of the same array, and the decoder reads
                    // those first 320 bytes.
                    System.arraycopy(buffer, i * FRAME_BYTES, buffer, 0, FRAME_BYTES);
                    if (encodeType == 138) {//g711a
                        AdpcmCodec.G711A_AudioDecode(pcmFrame, decodedLength, buffer, FRAME_BYTES);
                    } else if (encodeType == 137) {//g711u
                        AdpcmCodec.G711U_AudioDecode(pcmFrame, decodedLength, buffer, FRAME_BYTES);
                    }
                    System.arraycopy(pcmFrame, 0, pcmBuffer, outLength, PCM_FRAME_BYTES);
                    outLength += PCM_FRAME_BYTES;
                }
                audioTrack.write(pcmBuffer, 0, outLength);
            }
        }

        /**
         * 回放时去掉每帧之间28字节的帧头，只保留音频数据.
         */
        private byte[] decodeFrames(byte[] buffer, int len) {
            // Acts only during playback and only for more than 320 bytes, where a 28-byte header
            // sits between 320-byte frames. Frames are taken at a stride of 348: with 668 bytes
            // they start at 0 and 348, giving 640 bytes of audio.
            if (!isPlayback) {
                return buffer;
            }
            if (len <= FRAME_BYTES) {
                return buffer;
            }
            if (frameList == null) {
                frameList = new ArrayList<byte[]>(len);
            } else {
                frameList.clear();
            }
            frameIndex = 0;
            while (frameIndex < len) {
                byte[] tmpFrame = new byte[FRAME_BYTES];
                System.arraycopy(buffer, frameIndex, tmpFrame, 0, FRAME_BYTES);
                frameList.add(tmpFrame);
                frameIndex = frameIndex + FRAME_BYTES + 28;
            }
            frameCount = frameList.size();
            buffer = new byte[frameCount * FRAME_BYTES];
            int i = 0;
            for (byte[] it : frameList) {
                System.arraycopy(it, 0, buffer, i * FRAME_BYTES, FRAME_BYTES);
                i++;
            }
            return buffer;
        }
    }

    /**
     * 实时流/回放流的视频解码线程.
     *
     */
    class VideoDecodeThread extends Thread {
        /**
         * The frame being decoded, polled from frameQueue on the decode thread.
         */
        private VideoNodeByProtocol currentNode; //当前处理的节点
        /**
         * The m running.
         */
        boolean running = false;
        /**
         * 常量，默认的整数值
         */
        private static final int DEFAULT_INT = 0;
        /**
         * 常量，默认的字节值
         */
        private static final byte DEFAULT_BYTE = 0;
        /**
         * The key.
         */
        private String key;//当前的
        /**
         * The m did.
         */
        private String did;
        /**
         * The channel.
         */
        private int channel;
        /**
         * 位置
         */
        private int location;
        /**
         * The slot number as a string serves as the FfmpegIF H.264 decoder key, while location
         * itself indexes the H.265 decoder slots.
         */
        private String locationKey;
        /**
         * did_10000: a second avListeners key that receives every channel's frames of this device.
         */
        private String channelKey;
        /**
         * Built with the cacheSize given by onStreamData (300 during playback, 60 live); filled by
         * onStreamData and drained here.
         */
        private LocalSessionTask frameQueue ;
        private int tvSec;
        private int tvMsec;
        private long timestampMs;
        private int frameType ;
        private  Integer spsWidth = new Integer(0);
        private   Integer spsHeight = new Integer(0);
        private   Integer spsExtra = new Integer(0);
        private  int spsInfo[]=new int[3];
        /**
         * Recomputed about once a second from bytesSinceStat: 256000 bytes over 1000 ms gives
         * (256000*1000/1024)/1000 = 250. Listeners receive it as ekv.
         */
        private int bitrateKbps = 0;
        private long bytesSinceStat;
        private long intervalMs;
        private long nowMillis;
        private long lastStatTime;
        private int codec_id = 0;
        private int mediaLength = 0;
        private int decodeResult= -1;
        private int decodedSize;
        private int errorCount=0;
        private int spsSize[] = {0, 0};
        private IAVListener listener;//消息回调
        private ConcurrentHashMap<String, IAVListener> avListeners;
        /**
         * Instantiates a new video decode thread.
         *
         * @param uid
         *            the uid
         * @param did
         *            the did
         * @param channel
         *            the channel
         * @param cacheSize
         *            the cache size
         */
        public VideoDecodeThread(String uid, String did, int channel, int cacheSize) {
            // enable sets running before start, so the loop runs as soon as the thread begins.
            this.frameQueue= new LocalSessionTask(cacheSize);
            this.key=new String(uid);
            this.did = new String(did);
            this.channel=channel;
            this.enable();
        }


        /**
         * 视频解码
         */
        @Override
        public void run() {
            // A decoder whose did has no session ends at once. Otherwise it waits in 50 ms steps
            // for allocateLocation to give its key a slot, then starts with the same I-frame and
            // five-frame prefill as local playback.
            DeviceSession snr = devices.get(did);
            if (snr == null) {
                Log.e(TAG, "FIFODecode  protocolVO is null");
                return;
            }
            this.avListeners = snr.avListeners;
            while(locationMap.get(key)==null){//等待位置分配完成
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

             this.location=locationMap.get(key);
            locationKey = String.valueOf(location);
            channelKey=did+"_10000";
            lastStatTime = System.currentTimeMillis();
            bytesSinceStat = 0;
            boolean prefilling = true;
            boolean waitingIFrame = true;
            int queuedFrameCount =0;
            int bufferThreshold = 5;
            boolean pausedByDevice = false;
            while (running) {
                try {
                    if (frameQueue.isEmpty()) {
                        Thread.sleep(20);
                        continue;
                    }
                    if ( prefilling == true){
                        if (waitingIFrame) {
                            VideoNodeByProtocol node = frameQueue.poll();
                            if (node.m_header.frametype == 1) {
                                decodeFrame(node.m_header, node.pAVData, node.nAVDataSize);
                                waitingIFrame = false;
                            }
                            continue;
                        }

                        if (frameQueue.size() < bufferThreshold) {
                            Thread.sleep(20);
                            continue;
                        }

                        prefilling = false;
                    }

                    // Playback flow control: at 100 or more queued frames playbackPause is called
                    // with "true", and at 30 or fewer with "false". The gap between the thresholds
                    // keeps it from toggling on every frame.
                    if (isPlayback) {

                        queuedFrameCount = frameQueue.size();
                        if (queuedFrameCount>=100 && !pausedByDevice) {
                            pausedByDevice = true;
                            DevicesManage.getInstance().playbackPause(did, "true");
                        }else if((queuedFrameCount<=30) && pausedByDevice ){
                            DevicesManage.getInstance().playbackPause(did, "false");
                            pausedByDevice = false;
                        }

                        // A user pause stalls decoding, but the check above keeps running, so a
                        // long pause still pauses the device.
                        if (m_isPlaybackPauseByUser) {
                            Thread.sleep(20);
                            continue;
                        }
                        // When set, the queued frames are discarded and the device is resumed if
                        // flow control had paused it.
                        if(needClear) {//回放存在更新位置
                            needClear = false;
                            frameQueue.clear();
                            queuedFrameCount = frameQueue.size();
                            if((queuedFrameCount<=30) && pausedByDevice ){
                                DevicesManage.getInstance().playbackPause(did, "false");
                                pausedByDevice = false;
                            }
                            continue;
                        }
                        currentNode = frameQueue.poll();
                        if (currentNode != null)
                            decodeFrame(currentNode.m_header, currentNode.pAVData, currentNode.nAVDataSize);
                    } else {
                        // Live frames skip flow control; pacing inside decodeFrame handles any
                        // backlog.
                        currentNode = frameQueue.poll();

                        if (currentNode != null)
                            this.decodeFrame(currentNode.m_header, currentNode.pAVData, currentNode.nAVDataSize);

                    }

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            releaseDecoder();
            releaseQueue();
        }
        private boolean needIFrame =false;
        private long lastDecodeTime = 0;//记录上次解码成功的时间
        private long lastFrameTime = 0;//当前帧的解码完成时间
        private int sleepMs = 0;//上一次的nSleep耗时
        private int remainTime = 0;//阻塞时间差
        private int sleepTime = 0;//睡眠时间
        private int timeUsed;
        /**
         * 上一次帧的时间戳
         */
        private long lastTimestamp = 0; //记录上一次帧的时间戳
        private int lastFrameNo=0;//上一次的帧号
        /**
         * 解码H264的结果
         */
        private int h264Result = -1;
        private int mediaLengthH264;
        /**
         * 解码区域：由解码线程决定
         */
        private int width =0;
        private int height=0;
        private int[] arrDataSize = new int[4];
        private byte[] yuvBuffer = new byte[DEFAULT_BYTE];
        /**
         * Decode frame.
         *
         * @param header
         *            the node
         */
        private void decodeFrame(RealMediaHeader header, byte[] dataBuffer, int validLength) {
            // Bitrate accounting runs before the codec check, so it covers every frame handed to
            // decodeFrame.
            tvSec = header.tv_sec;
            tvMsec = header.tv_msec;
            timestampMs = tvMsec/1000L + tvSec*1000L;
            nowMillis = System.currentTimeMillis();
            intervalMs = nowMillis - lastStatTime;
            // Bytes are counted only for frames that arrive less than a second after the last
            // stat. The frame that closes the interval resets the count without adding itself.
            if(intervalMs >= 1000){
                bitrateKbps = (int)((bytesSinceStat*1000/1024)/intervalMs);
                lastStatTime = nowMillis;
                bytesSinceStat = 0;
            }else{
                bytesSinceStat += validLength;
            }
            frameType = header.frametype;
            codec_id = header.codec_id;
            if(78==codec_id){//h264
                if(!needIFrame){
                    h264Result = -1;//解码失败
                }else{
                    if ( 1!= frameType){//需要i帧时收到了非i帧，丢弃数据，直接返回
                        return;
                    }
                }
                needIFrame=false;
                mediaLengthH264 = header.media_length;
                if (mediaLengthH264 > 0) {
                    try {
                        if (frameType == 1) {
                            h264Result = HWH265_GetWidth_APIs.getSpsInfoFromFrame( dataBuffer, validLength, spsInfo,78);//从I帧中采集宽高
                            spsWidth=spsInfo[0];
                            spsHeight=spsInfo[1];
                            spsExtra=spsInfo[2];
                            if(h264Result>=0){
                                Arrays.fill(spsSize, 0);
                                HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(dataBuffer, spsHeight, spsSize, spsWidth);//这里处理宽高
                                width = spsSize[0];
                                height = spsSize[1];
                            }
                            if (lastTimestamp == 0) {
                                lastDecodeTime = System.currentTimeMillis();
                            }
                            if (width <= 0 || height <= 0) {
                                width = 1920;
                                height = 1080;
                            }

                        }
                        if (width <= 0 || height <= 0)
                            return;
                        int nDecodingSize = width * height * 3/2;
                        decodedSize=nDecodingSize;
                        if (yuvBuffer.length != nDecodingSize) {
                            yuvBuffer = new byte[nDecodingSize];
                        }
                        // The slot's string key selects the native H.264 decoder, so streams in
                        // different slots decode independently.
                        h264Result = FfmpegIF.DecodingNewYUVWithStringChannel(locationKey,yuvBuffer, nDecodingSize,  dataBuffer,  mediaLengthH264, arrDataSize);
                        if (h264Result <= 0) {//连续失败5次后重新初始化解码器
                            mediaLengthH264 = 0;
                            needIFrame=true;
                            Log.e("decode fail", " retH264=" + h264Result + " m_width=" + width + " m_height=" + height + " key=" + key + " arrDataSize[0]="
                                    + arrDataSize[0] + "  arrDataSize[1]=" + arrDataSize[1] + " m_location=" + location + " frametype=" + frameType);
                            errorCount+=1;
                            // The reinitialised decoder's result is stored at this stream's
                            // location in the H.264 table.
                            if(errorCount>=5) {
                                FfmpegIF.DecodeReleaseWithStringChannel(locationKey);
                                ConstantsCore.m_nInitH264DecoderMore[location] =FfmpegIF.DecodeInitWithStringChannel(locationKey, 640, 360, 28);
                            }
                            return;
                        }
                        else{
                            errorCount=0;
                        }
                        if (width != arrDataSize[0] || height != arrDataSize[1]) {
                            width=arrDataSize[0];
                            height=arrDataSize[1];
                        }
                        lastFrameTime = System.currentTimeMillis();//上次的视频处理完的时间
                        if (lastTimestamp != 0) {
                            sleepTime = (int) (timestampMs - lastTimestamp); //线程睡眠的差值时间
                            if (sleepTime <= 0) {
                                sleepTime = 40; // 小于等于0默认为40毫秒
                            }
                        }
                        //与上一个解码视频间隔时间超过一秒，默认为40毫秒
                        if (lastTimestamp == 0 || sleepTime > 1000) {
                            sleepTime = 40;
                        }
                        //如果帧有丢失,立刻将当前睡眠缓存清0
                        if(header.frameno!=lastFrameNo+1) {
                            sleepTime=0;
                            remainTime=0;
                        }
                        //更新上一帧的序号
                        lastFrameNo=header.frameno;
                        lastTimestamp = timestampMs;
                        timeUsed = (int) (lastFrameTime - lastDecodeTime-sleepMs);
                        //阻塞差计算容错:超过一秒按40毫秒计
                        if (timeUsed > 1000) {
                            timeUsed = 40;
                        }
                        lastDecodeTime = System.currentTimeMillis();//真实世界里的时间点
                        if(isPlayback) {//回放时阻塞，实时流在队列积压时不阻塞
                            if(sleepTime>(timeUsed+remainTime)){
                                sleepMs=sleepTime-timeUsed-remainTime;
                                Thread.sleep(sleepMs);
                                remainTime=0;
                            }else{
                                remainTime=(timeUsed+remainTime)-sleepTime;
                                sleepMs=0;
                                if (remainTime>1000){//容错
                                    remainTime=0;
                                }
                            }
                        }else{
                            // Live streams sleep only while five or fewer frames are queued. With
                            // a larger backlog, both sleep and debt are cleared, so frames decode
                            // back to back until the queue shrinks.
                            if (frameQueue.size() <= 5) {
                                if(sleepTime>(timeUsed+remainTime)){
                                    sleepMs=sleepTime-timeUsed-remainTime;
                                    Thread.sleep(sleepMs);
                                    remainTime=0;
                                }else{
                                    remainTime=(timeUsed+remainTime)-sleepTime;
                                    sleepMs=0;
                                }
                            }else {
                                remainTime=0;
                                sleepMs=0;
                            }
                        }
                        dispatchToListeners(did, channel, dataBuffer, mediaLengthH264, frameType, width, height, DEFAULT_INT, 78, tvSec, DEFAULT_BYTE, bitrateKbps, yuvBuffer);
                    } catch (Exception e) {
                        Log.e(TAG,e.toString(),e);
                    }
                }
            }else if(80==codec_id){//h265
                // Until the slot at location holds a decoder, only I-frames are accepted, because
                // creation needs an I-frame's dimensions.
                if (ConstantsCore.m_nInitH265DecoderMore[location] == -1 && 1 != frameType) {
                    //解码器未创建时跳过非I帧
                    Log.e(TAG, "clear not I frame data" + " key=" + key + ",framteType=" + frameType);
                } else if (!needIFrame || 1 == frameType) {
                    this.needIFrame = false;
                    if (frameType == 1) {
                        HWH265_GetWidth_APIs.getSpsInfoFromFrame( dataBuffer, validLength, spsInfo, 80);//从I帧中采集宽高
                        spsWidth=spsInfo[0];
                        spsHeight=spsInfo[1];
                        spsExtra=spsInfo[2];
                        Arrays.fill(spsSize, 0);
                        HWH265_GetWidth_APIs.h265ParseSequenceParameterSet(dataBuffer, spsHeight, spsSize, spsWidth);
                        if (ConstantsCore.m_nInitH265DecoderMore[location] == -1) {
                            // -1 in the slot marks "no decoder"; releaseDecoder tests for it and
                            // restores it.
                            ConstantsCore.m_nInitH265DecoderMore[location] = HWH265_APIs.createWithChannel(location, spsSize[0], spsSize[1]);
                            width = spsSize[0];
                            height=spsSize[1];
                        }else{
                            if (spsSize[0] != width||spsSize[1] != height) {//分辨率变化时重建解码器
                                HWH265_APIs.delete(location);
                                ConstantsCore.m_nInitH265DecoderMore[location] = -1;
                                ConstantsCore.m_nInitH265DecoderMore[location] = HWH265_APIs.createWithChannel(location, spsSize[0], spsSize[1]);
                                width = spsSize[0];
                                height=spsSize[1];
                            }
                        }

                        if (lastTimestamp == 0) {//如果是第一次
                            lastDecodeTime = System.currentTimeMillis();
                        }
                    }
                    mediaLength = header.media_length;
                    while (mediaLength > 0) {
                        try {
                            if (width <= 0 || height <= 0)//初始化失败 返回
                                return;
                            int  nDecodingSize = width * height * 3/2;
                            decodedSize=nDecodingSize;
                            if (yuvBuffer.length != nDecodingSize) {
                                yuvBuffer = new byte[nDecodingSize];
                            }
                            // The decoder index is the stream's location, so each slot decodes its
                            // own stream.
                            decodeResult = HWH265_APIs.decodeAU(location, dataBuffer, mediaLength, yuvBuffer, nDecodingSize, arrDataSize);
                            if (decodeResult <= 0) {
                                mediaLength = 0;
                                Log.e("test_decode","retH265 no decode data");
                                needIFrame=true;
                                return;
                            }
                            // A frame whose decoded size differs from the current dimensions is
                            // not dispatched; the next I-frame recreates the decoder.
                            if (arrDataSize[0] > 0) {
                                //解码成功后，判断解码数据大小与当前解码尺寸是否一致
                                if (width != arrDataSize[0] || height != arrDataSize[1]) {
                                    Log.e(TAG, "bmp width and height,change=" + arrDataSize[2]);
                                    return;
                                }
                            }

                            lastFrameTime = System.currentTimeMillis();//上次的视频处理完的时间
                            if (lastTimestamp != 0) {
                                sleepTime = (int) (timestampMs - lastTimestamp); //线程睡眠的差值时间
                                if (sleepTime <= 0) {
                                    sleepTime = 40; // 小于等于0默认为40毫秒
                                }
                            }
                            //与上一个解码视频间隔时间超过一秒，默认为40毫秒
                            if (lastTimestamp == 0 || sleepTime > 1000) {
                                sleepTime = 40;
                            }

                            //如果帧有丢失,立刻将当前睡眠缓存清0
                            if(header.getFrameno()!=lastFrameNo+1) {
                                sleepTime=0;
                                remainTime=0;
                            }

                            //更新上一帧的序号
                            lastFrameNo=header.getFrameno();
                            lastTimestamp = timestampMs;

                            timeUsed = (int) (lastFrameTime - lastDecodeTime-sleepMs);
                            //阻塞差计算容错:超过一秒按40毫秒计
                            if (timeUsed > 1000) {
                                timeUsed = 40;
                            }
                            lastDecodeTime = System.currentTimeMillis();//真实世界里的时间点
                            // Same pacing rules as the H.264 path: always sleep during playback,
                            // and for live streams only while the queue is short.
                            if(isPlayback) {//回放时阻塞，实时流在队列积压时不阻塞
                                if(sleepTime>(timeUsed+remainTime)){
                                    sleepMs=sleepTime-timeUsed-remainTime;
                                    Thread.sleep(sleepMs);
                                    remainTime=0;
                                }else{
                                    remainTime=(timeUsed+remainTime)-sleepTime;
                                    sleepMs=0;
                                    if (remainTime>1000){//容错
                                        remainTime=0;
                                    }
                                }
                            }else{
                                if (frameQueue.size() <= 5) {
                                    if(sleepTime>(timeUsed+remainTime)){
                                        sleepMs=sleepTime-timeUsed-remainTime;
                                        Thread.sleep(sleepMs);
                                        remainTime=0;
                                    }else{
                                        remainTime=(timeUsed+remainTime)-sleepTime;
                                        sleepMs=0;
                                    }
                                }else {
                                    remainTime=0;
                                    sleepMs=0;
                                }
                            }
                            dispatchToListeners(did, channel, dataBuffer, mediaLength, frameType, width, height, DEFAULT_INT, 80, tvSec, DEFAULT_BYTE, bitrateKbps, yuvBuffer);
                        } catch (Exception e) {
                            Log.e(TAG,e.toString(),e);

                        }
                        mediaLength = 0;//每帧只解码一次
                    }
                }

            }
        }


        /**
         * Looks up listeners under this thread's did_channel key and under did_10000; each gets
         * the timestamp and the YUV frame. The raw data and the flag argument are not passed on,
         * and bitrateKbps arrives as ekv.
         */
        public void dispatchToListeners(String faceId , int channel , byte[] pAVData , int dataLength, int frametype  , int width , int height ,
                                        int flag ,  int codecId , int tv_sec , byte checkedReserved , int ekv , byte[]  yuvBuffer) {
            this.listener=avListeners.get(this.key);
            if(this.listener!=null){
                this.listener.updateMoreDataAVInfoDate(faceId, channel, tv_sec, checkedReserved);
                this.listener.updateMoreYUVFrame(faceId, channel, yuvBuffer, width, height, ekv, this.key);
            }
            this.listener=avListeners.get(this.channelKey);
            if(this.listener!=null){
                this.listener.updateMoreDataAVInfoDate(faceId, channel,tv_sec, checkedReserved);
                this.listener.updateMoreYUVFrame(faceId, channel, yuvBuffer, width, height, ekv, this.key);
            }
        }

        /**
         * Enable.
         */
        public void enable() {
            this.running = true;
        }

        /**
         * Disable.
         */
        public void stopThread() {
            // Only clears the flag. run then releases the decoder and queue after its current
            // pass.
            this.running = false;
        }

        /**
         * Release queue.
         */
        public void releaseQueue(){
            // Runs after the loop, so nothing polls the queue after it is nulled.
            frameQueue.clear();
            this.frameQueue=null;
            this.yuvBuffer=null;
        }


        /**
         * 释放h265专用解码器
         */
        private void releaseDecoder() {
            // A negative location is logged and skipped. Otherwise the slot's H.265 decoder is
            // deleted only if one exists, and the slot is reset to -1 only when delete returns 0.
            if(location<0){
                Log.e("ReleaseDecode"," key="+key+" m_location="+location);
                return;
            }
            if(ConstantsCore.m_nInitH265DecoderMore[location]!=-1){
                if( 0==  HWH265_APIs.delete(location)){
                    ConstantsCore.m_nInitH265DecoderMore[location]=-1;
                    Log.e(TAG,"销毁H265解码器："+key+"  "+location);
                }
            }

        }

    }
}
