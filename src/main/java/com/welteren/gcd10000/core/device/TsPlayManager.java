/*
 * Plays back a stream of timestamped media frames for one device channel: readStream gives each
 * stream key a decoder slot, starts a VideoDecodeThread and an audio thread when needed, and
 * queues video and audio frames into that decode thread's FIFO. The decode thread paces frames by
 * their timestamps and decodes video through FfmpegIF or HWH265_APIs into a YUV buffer that goes
 * to registered IAVListener objects. It also moves audio frames into a shared FIFO, which
 * AudioPlayThread plays through an AudioTrack. While recording is armed, frames from the first key
 * frame on are written with generated headers to a file, and stopRecord or stopRecordConvert then
 * hand that file to Mp4V2Converter. TsReaderThread passes queued TS files to
 * FfmpegIF.parseTSByRecord, while readStreamByRecord writes frames to a record file without
 * decoding them; flags such as isRecording, isRecordPrepare and isPlaybackPauseByUser are read
 * across these threads.
 */
package com.welteren.gcd10000.core.device;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.util.Log;

import com.welteren.core.AdpcmCodec;
import com.welteren.core.FfmpegIF;
import com.welteren.core.Mp4V2Converter;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.P2PInterface.OnTsConvert;
import com.welteren.gcd10000.core.P2PInterface.OnTsParseListener;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.TsNode;
import com.welteren.gcd10000.core.entity.VideoNodeByProtocol;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.recording.Logger;
import com.welteren.gcd10000.core.recording.RecordFileWriter;
import com.p2p.h265_api.HWH265_APIs;
import com.p2p.h265_api.HWH265_GetWidth_APIs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TsPlayManager {
    /**
     * Capacity given to each VideoDecodeThread's frame FIFO when readStream creates it.
     */
    public static final int MAX_FIFO_SIZE=800;
    public static final int MIN_CACHE_SIZE=120;
    /**
     * Once a decode thread's FIFO holds this many frames it calls enableParse(false) on
     * tsListener; below it, parsing is re-enabled on every loop pass.
     */
    public static final int MAX_CACHE_SIZE=600;
    public static final String TAG = "TsPlayManager";
    /**
     * Single instance, created on the first getInstance call.
     */
    private static TsPlayManager obsManager;

    /**
     * Maps each stream key (sn + "_" + streamNo) to a decoder slot 0..15; the slot indexes the
     * ConstantsCore decoder arrays and names the FfmpegIF decode channel.
     */
    public ConcurrentHashMap<String, Integer> m_locationList=new ConcurrentHashMap<String, Integer>(16);//地址列表
    /**
     * Holds only the "location" entry: the slot addLocation tries first next time, so slots are
     * handed out round robin.
     */
    public ConcurrentHashMap<String, Integer> m_locations=new ConcurrentHashMap<String, Integer>(4);
    /**
     * One decode thread per stream key; deleteLocation stops and removes it.
     */
    public ConcurrentHashMap<String,VideoDecodeThread> m_fifoMap=new ConcurrentHashMap<String,VideoDecodeThread>(16);
    /**
     * Listeners keyed by device id + "_" + channel; notifyAVListeners looks them up by the decode
     * thread's key and by its channelKey.
     */
    private ConcurrentHashMap<String,IAVListener> avListeners=new ConcurrentHashMap<String,IAVListener>();
    private boolean isPlaybackPauseByUser=false;
    /**
     * Key of the stream readStream last fed; readStream and playbackSeek use it to find the decode
     * thread.
     */
    private String tsPlaybackKey="";
    private String obsChannel="0";
    private boolean isRecording=false;
    private String recordFileName="";

    /**
     * Not synchronized; the instance is made on the first call and reused afterwards.
     */
    public static TsPlayManager getInstance() {
        if (obsManager == null) {
            obsManager = new TsPlayManager();
        }
        return obsManager;
    }

    private TsPlayManager() {
    }

    /**
     * Resets the slot counter and the playback and recording flags; addLocation unboxes the
     * "location" entry, so this must run before the first readStream.
     */
    public void startPlayback()
    {
        m_locations.put("location", 0);
        enableDecodeThread=true;
        isPlaybackPauseByUser=false;
        isRecording=false;
        isRecordPrepare=false;

    }

    /**
     * Starts at most one audio thread; mSampleRate is only set here when that thread is created.
     */
    private void initAudioThread(int sample)
    {
        if (audioThread == null) {
            mSampleRate=sample;
            audioThreadRun = true;
            audioThread = new AudioPlayThread();
            DevicesManage.getInstance().cachedThreadPool.execute(audioThread);
        }
    }

    /**
     * Clearing enableDecodeThread stops readStream from creating a new decode thread until
     * startPlayback runs again; deleteLocation stops the current one, which frees its decoder and
     * FIFO when its loop ends.
     */
    public void stopPlayback(String strDeviceId,String strNo)
    {
        enableDecodeThread=false;
        deleteLocation(strDeviceId,strNo);
        m_fifoAudio.clear();
    }

    /**
     * The audio loop requires audioThread == this, so nulling the reference ends the thread at its
     * next check, after which it closes the AudioTrack if it had opened one.
     */
    public void releasePlayback()
    {
        if (audioThread != null) {
            audioThreadRun = false;
            audioThread = null;
        }
    }

    /**
     * Replacing audioThread makes the old thread see audioThread != this and exit, so the run flag
     * can be set back to true at once; the new thread opens its AudioTrack at the updated
     * mSampleRate. Nothing happens when no audio thread exists.
     */
    private void restartAudioPlayBySample()
    {
        if(audioThread!=null)
        {
            audioThreadRun =false;
            audioThread=null;
            m_fifoAudio.clear();
            audioThreadRun =true;
            audioThread=new AudioPlayThread();
            DevicesManage.getInstance().cachedThreadPool.execute(audioThread);
        }
    }

    /**
     * Drops queued video and audio and makes the decode thread skip frames until the next
     * frametype 1 frame, so decoding restarts from a key frame after a seek.
     */
    public void playbackSeek()
    {
        String key=tsPlaybackKey;
        if(m_fifoMap.containsKey(key)) {
            VideoDecodeThread fifoThread=m_fifoMap.get(key);
            fifoThread.frameFifo.clear();
            fifoThread.waitingKeyFrame =true;
        }
        m_fifoAudio.clear();
    }

    /**
     * Read by both worker threads: the decode thread sleeps 200 ms per pass without taking frames,
     * and the audio thread leaves its queue untouched while this is true.
     */
    public void playbackPause(boolean isPlaybackPause)
    {
        isPlaybackPauseByUser=isPlaybackPause;
    }

    /**
     * When false, the audio thread still drains its FIFO but discards each frame.
     */
    public void audioControl(boolean isOpen)
    {
        this.audioPlayControl=isOpen;
    }

    /**
     * Entry point for each received frame. Only frametypes 1, 2 and 8 are queued, all into the
     * decode thread's FIFO; frametype 8 frames reach the audio FIFO later through that thread.
     */
    public void readStream(byte[] data,int nSize,String strNo,int frameType,long tv_sec,long tv_msec,int codec_id,int frametype, int frameno,int nSampleRate)
    {
        String strStreamNo = obsChannel;
        // Also sets tsPlaybackKey to strNo + "_" + obsChannel on every call.
        addLocation(strNo, strStreamNo);
        // tv_sec and tv_msec are added into one millisecond count and split again; a sum of 12345
        // gives sec 12 and msec 345 * 1000 = 345000, which decodeFrame turns back into 12 * 1000 +
        // 345000 / 1000 = 12345 ms.
        long currentTimeMillis = tv_sec + tv_msec;
        long timeSecond = currentTimeMillis / 1000;
        int msec = (int) (currentTimeMillis - timeSecond * 1000) * 1000;
        int sec = (int) timeSecond;

        // Only 8000 and 16000 Hz start or restart audio playback; other rates leave the audio
        // thread as it is.
        if((8000==nSampleRate)||(16000==nSampleRate)){
            initAudioThread(nSampleRate);
            if(nSampleRate!=mSampleRate) {
                Logger.error("core_","audio sample:"+nSampleRate);
                mSampleRate=nSampleRate;
                restartAudioPlayBySample();
            }
        }
        RealMediaHeader realMediaHeader = new RealMediaHeader(frametype, codec_id, Integer.parseInt(obsChannel), frameno, sec, msec, nSize);

        if(1==frametype||2==frametype||8==frametype)
        {
            VideoDecodeThread fifoThread=m_fifoMap.get(tsPlaybackKey);
            // A decode thread is created on the first frame for its key, and only while
            // enableDecodeThread is set.
            if (fifoThread == null&&enableDecodeThread) {
                fifoThread = new VideoDecodeThread(tsPlaybackKey, strNo, Integer.parseInt(strStreamNo), MAX_FIFO_SIZE);
                m_fifoMap.put(tsPlaybackKey,fifoThread);
                fifoThread.start();
            }
            // Frames with no payload are dropped here.
            if(nSize>0) {

                if (fifoThread != null) {
                    fifoThread.frameFifo.add(new VideoNodeByProtocol(realMediaHeader, data, nSize, 1));
                }
            }
        }
    }

    private synchronized void addLocation(String sn, String streamNo) {
        String key = sn + "_" + streamNo;
        tsPlaybackKey=key;
        obsChannel=streamNo;
        if (!m_locationList.containsKey(key)) {
            // Scans 16 slots from the counter, wrapping with % 16, and takes the first unused one.
            // Example: counter 3 with slots 3 and 4 taken gives slot 5 and counter 6; a counter of
            // 16 checks slot 0 first. If all 16 slots are taken, the key gets none and its decode
            // thread keeps waiting in run.
            for (int i = m_locations.get("location"); i < m_locations.get("location") + 16; i++) {
                if (!m_locationList.containsValue(i % 16)) {
                    m_locationList.put(key, i % 16);
                    m_locations.put("location", i % 16 + 1);
                    break;
                }
            }
        }
    }

    /**
     * Frees the key's slot and stops its decode thread; that thread releases its decoder and FIFO
     * after its loop exits.
     */
    private synchronized void deleteLocation(String sn, String streamNo) {
        String key = sn + "_" + streamNo;
        if (m_locationList.containsKey(key)) {
            m_locationList.remove(key);
        }
        if(m_fifoMap.containsKey(key)) {
            m_fifoMap.get(key).stopDecoding();
            m_fifoMap.remove(key);
        }
    }

    /**
     * Stores the listener when the key is new; an existing key is overwritten only if this
     * listener is not already stored under any key.
     */
    public void regAVListener(String strDeviceId,int nChannelNo, IAVListener listener) {
        String key = strDeviceId + "_" + nChannelNo;

        if (!avListeners.containsKey(key)) {
            avListeners.put(key, listener);
        } else {
            if (!avListeners.containsValue(listener)) {
                avListeners.put(key, listener);
            }
        }
    }

    /**
     * Removes the listeners of every key at once.
     */
    public void unregAVListener() {
        if (avListeners != null) {
            avListeners.clear();
        }
    }

    /**
     * Per-stream consumer: takes frames from its FIFO, writes them to the record file while
     * recording, decodes and paces video, and passes audio frames to the shared audio FIFO.
     */
    class VideoDecodeThread extends Thread {
        private static final int DEFAULT_PIECE_NO = 0;
        private static final byte DEFAULT_CHANNEL = 0;
        private FrameFifo frameFifo;
        /**
         * True at start and after playbackSeek; while true, frametype 2 frames are dropped until a
         * frametype 1 frame arrives.
         */
        public boolean waitingKeyFrame=true;
        /**
         * running keeps the loop alive; loading remembers the last state sent to onLoding, so each
         * change is reported once.
         */
        boolean running = false,loading=false;
        /**
         * Decoder slot taken from m_locationList; it indexes the ConstantsCore decoder arrays and
         * is the HWH265 channel number.
         */
        private int location;
        private int[] outInfo = new int[4];
        private byte[] yuvBuffer = new byte[0];
        private IAVListener avListener;
        /**
         * Set after a failed decode; later frames are skipped until a frametype 1 frame arrives.
         */
        private boolean needResync=false;
        /**
         * Pacing state in milliseconds: expected gap between frames, time spent since the last
         * decode, carried overrun, and the last sleep actually taken.
         */
        private int m_nSleepTime=0,m_nTimeUsed=0,m_nRemainTime=0,m_nReSleepTime=0;
        private String key;
        private String channelKey;
        private String deviceId;
        private int channelNo;
        private String channelName;
        private int frameSec;
        private int frameMsec;
        private int bitrateKbps;
        private int decodeFailCount = 0;
        /**
         * The thread is marked running here, so its loop starts as soon as start() is called.
         */
        public VideoDecodeThread(String _key,String _dev,int channelno,int maxFifoSiz){
            frameFifo = new FrameFifo(maxFifoSiz);
            key=new String(_key);
            deviceId=new String(_dev);
            channelNo=channelno;
            enable();
        }

        public void run() {
            // Waits in 50 ms steps until addLocation has given this key a slot.
            while (m_locationList.get(key) == null) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            location = m_locationList.get(key);
            channelName=String.valueOf(location);
            // Second listener key that notifyAVListeners checks besides the stream key.
            channelKey=deviceId+"_"+"10000";
            lastTimeGet=System.currentTimeMillis();
            mCurrentCount=0;
            while (running) {
                try {
                    // An empty FIFO reports loading once and polls every 20 ms; the first frame
                    // after that reports loading ended.
                    if(frameFifo.isEmpty()) {
                        Thread.sleep(20);
                        if(!loading){
                            loading=true;
                            if(tsListener != null)
                                tsListener.onLoding(true);
                        }
                        continue;
                    }else{
                        if(loading){
                            loading=false;
                            if(tsListener != null)
                                tsListener.onLoding(false);
                        }
                    }
                    // Back-pressure: parsing is paused at MAX_CACHE_SIZE queued frames and resumed
                    // as soon as the FIFO drops below it.
                    if(frameFifo.size()>= MAX_CACHE_SIZE) {
                        if(tsListener != null){
                            tsListener.enableParse(false);
                        }
                    }else {
                        if (tsListener != null) {
                            tsListener.enableParse(true);
                        }
                    }
                    // While paused no frame is taken, so the FIFO keeps its contents.
                    if(isPlaybackPauseByUser){
                        Thread.sleep(200);
                        continue;
                    }

                    VideoNodeByProtocol node=  frameFifo.poll();
                    if(isRecording){
                        // The record file is opened on the first frametype 1 frame after recording
                        // is armed, so the file begins with a key frame and earlier frames are not
                        // written.
                        if(!isRecordPrepare) {
                            if(1==node.m_header.frametype){
                                isRecordPrepare=true;
                                easyCamRecordBuffer= RecordFileWriter.openRecordFile(recordFileName);
                            }
                        }
                        if(isRecordPrepare) {
                            // Millisecond time of the frame; tv_msec holds microseconds here, so
                            // sec 12 and msec 345000 give 12345.
                            long currentTime = node.m_header.tv_sec * 1000L + node.m_header.tv_msec / 1000;
                            easyFrameHead = null;
                            if (78 == node.m_header.codec_id) {
                                // Header stamps run at 90 ticks per millisecond, starting at 90000
                                // for the first written frame; frames at 12345 and 12385 ms get
                                // 90000 and 90000 + 40 * 90 = 93600. Codecs 78 and 80 share this
                                // counter, while 140 keeps its own.
                                if (0 == lastTimeShow) {
                                    timeShow = 90000;
                                } else {
                                    timeShow += (currentTime - lastTimeShow) * 90;
                                }

                                easyFrameHead = FfmpegIF.P2PtoP6SHead(node.m_header.frameno, node.m_header.frametype, 0, timeShow, node.m_header.tv_sec, node.m_header.tv_msec, node.m_header.resevered[0], node.nAVDataSize);
                                // The full millisecond timestamp is kept, and the next delta is
                                // taken against it.
                                lastTimeShow = currentTime;

                            } else if (80 == node.m_header.codec_id) {
                                if (0 == lastTimeShow) {
                                    timeShow = 90000;
                                } else {
                                    timeShow += (currentTime - lastTimeShow) * 90;
                                }
                                easyFrameHead = FfmpegIF.P2PtoP6SHead(node.m_header.frameno, node.m_header.frametype, 4, timeShow, node.m_header.tv_sec, node.m_header.tv_msec, node.m_header.resevered[0], node.nAVDataSize);
                                lastTimeShow = currentTime;
                            } else if (140 == node.m_header.codec_id) {
                                if (0 == lastAudioTimeShow) {
                                    audioTimeShow = 90000;
                                } else {
                                    audioTimeShow += (currentTime - lastAudioTimeShow) * 90;
                                }
                                easyFrameHead = FfmpegIF.P2PtoP6SHead(node.m_header.frameno, node.m_header.frametype, 9, audioTimeShow, node.m_header.tv_sec, node.m_header.tv_msec, node.m_header.resevered[0], node.nAVDataSize);
                                lastAudioTimeShow = currentTime;
                            }
                            // Frames of other codecs get no header and are not written.
                            if(easyFrameHead!=null) {
                                RecordFileWriter.writeLocked(easyCamRecordBuffer, easyFrameHead, node.pAVData);
                            }
                        }
                    }

                    // Until a frametype 1 frame is seen, frametype 2 frames are dropped without
                    // decoding.
                    if( 1==node.m_header.frametype||2==node.m_header.frametype){
                        if(waitingKeyFrame) {
                            if(node.m_header.frametype != 1) {

                            }else {
                                waitingKeyFrame = false;
                                decodeFrame(node.m_header, node.pAVData, node.nAVDataSize);
                            }
                        }else{
                            decodeFrame(node.m_header, node.pAVData, node.nAVDataSize);
                        }
                    }else if( 8==node.m_header.frametype){
                        m_fifoAudio.add(node);
                    }
                } catch (Exception e) {
                    // An exception for one frame is logged and the loop goes on with the next.
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            // Runs once the loop ends after stopDecoding.
            releaseH265Decoder();
            release();
        }

        public void enable() {
            running = true;
        }

        public void stopDecoding() {
            running = false;
        }

        /**
         * Leaves the FIFO null, so this only runs after the loop has ended.
         */
        public void release() {
            frameFifo.clear();
            frameFifo = null;
            yuvBuffer = null;
        }
        /**
         * Recording stamp state for this thread: last written millisecond time and running
         * 90-per-millisecond stamp for video, then the same pair for audio.
         */
        private long lastTimeShow;
        private int timeShow;
        private long lastAudioTimeShow;
        private int audioTimeShow;
        byte[] easyFrameHead;

        /**
         * Deletes this slot's HWH265 decoder if one exists; the slot is marked free (-1) only when
         * delete returns 0.
         */
        private void releaseH265Decoder() {
            if(location<0){
                Log.e("ReleaseDecode", " key=" + key + " m_location=" + location);
                return;
            }
            if (ConstantsCore.m_nInitH265DecoderMore[location] !=  -1) {
                int delRet=HWH265_APIs.delete(location);
                if(delRet==0){
                    ConstantsCore.m_nInitH265DecoderMore[location] = -1;
                    Log.e(TAG,"销毁H265解码器："+key + "  " +location);
                }
            }
        }


        private long timeMs = 0;
        private long m_nCurrenyFrameMsCount,m_nBeforeFrameTime,lastDecodeTime;
        private long mCurrentCount;
        private long currentTextTime,lastTimeGet,total;
        private int frameno,media_length,frametype,frameBufLen,retH265;
        private Integer spsLengthObj=new Integer(0);
        private Integer spsOffsetObj=new Integer(0);
        private Integer spsFlagsObj=new Integer(0);
        /**
         * m_width and m_height carry over between frames, so non-key frames decode at the size
         * found in the last key frame.
         */
        private int m_width=0,m_height=0,retH264=-1;
        private   int[] spsFrameSize=new int[3];
        private int[] outSpc = new int[2];

        /**
         * Decodes one video frame, codec 78 through FfmpegIF and codec 80 through HWH265_APIs,
         * sleeps to keep playback close to the frame timestamps, and on success passes the YUV
         * picture to the listeners; other codecs are ignored.
         */
        private void decodeFrame(RealMediaHeader cur, byte[] readBuffer, int readBufferLen) {
            frameSec=cur.tv_sec;
            timeMs=cur.tv_msec;
            frameMsec=(int)timeMs;
            // timeMs becomes the frame time in milliseconds, while frameMsec keeps the raw
            // microsecond field.
            timeMs=timeMs/1000+cur.tv_sec*1000L;
            currentTextTime=System.currentTimeMillis();
            total=currentTextTime-lastTimeGet;
            // Bitrate over windows of at least one second: 256000 bytes counted over 1000 ms give
            // 256000 * 1000 / 1024 / 1000 = 250. The frame that closes a window is not counted.
            if(total>=1000){
                bitrateKbps= (int) (mCurrentCount*1000/1024/total);
                lastTimeGet=currentTextTime;
                mCurrentCount=0;
            }else{
                mCurrentCount+=readBufferLen;
            }
            frametype=cur.frametype;
            Logger.warn("core_","doVideoData frameNo:"+cur.frameno+"frameType:"+cur.frametype+"codec:"+cur.codec_id);
            if(cur.codec_id==78){
                // After a failure only a frametype 1 frame resumes decoding.
                if (needResync&&frametype!=1)
                {
                    return;
                }
                needResync=false;
                media_length=cur.media_length;
                if(media_length>0){
                    try {
                        // The size is read from the SPS of each frametype 1 frame; if it cannot be
                        // parsed, 1920 x 1080 is assumed.
                        if(frametype==1){
                            int spsRet=HWH265_GetWidth_APIs.getSpsInfoFromFrame(readBuffer,readBufferLen,spsFrameSize,78);
                            Logger.error("core_","getSpsInfoFromFrame ret"+spsRet);
                            spsLengthObj=spsFrameSize[0];
                            spsOffsetObj=spsFrameSize[1];
                            spsFlagsObj=spsFrameSize[2];
                            if(spsRet >= 0) {
                                Arrays.fill(outSpc, 0);
                                HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(readBuffer,spsOffsetObj, outSpc, spsLengthObj);
                                m_width=  outSpc[0];
                                m_height= outSpc[1];
                            }

                            // On the first frame the decode clock starts now, so the first
                            // time-used value stays small.
                            if (m_nBeforeFrameTime==0) {
                                lastDecodeTime=System.currentTimeMillis();
                            }
                            if (m_width <= 0 || m_height <= 0) {
                                m_width =1920;
                                m_height =1080;
                            }
                            Logger.error("core_","m_width:" + m_width +" m_height:"+m_height);
                        }
                        // Without a size no buffer can be sized, so frames before any usable key
                        // frame are skipped.
                        if (m_width <= 0 || m_height <= 0) {
                            return;
                        }
                        // YUV 4:2:0 takes 1.5 bytes per pixel, so 1920 x 1080 gives 3110400 bytes;
                        // the buffer is reallocated only when that length changes.
                        frameBufLen = m_width * m_height * 3 / 2;

                        if (yuvBuffer.length != frameBufLen) {
                            yuvBuffer = new byte[frameBufLen];
                        }
                        retH264 = FfmpegIF.DecodingNewYUVWithStringChannel(channelName, yuvBuffer, frameBufLen, readBuffer, media_length, outInfo);
                        Logger.info("core_","retH264:"+retH264);
                        // A positive result means a picture was produced; outInfo[0] and
                        // outInfo[1] then hold its width and height, which replace the current
                        // size.
                        if (retH264>0){
                            decodeFailCount=0;
                            if ((m_width != outInfo[0]) || (m_height != outInfo[1])) {
                                m_width = outInfo[0];
                                m_height = outInfo[1];
                            }
                            m_nCurrenyFrameMsCount=System.currentTimeMillis();
                            // The expected gap is the timestamp difference to the previous frame;
                            // a zero or negative gap, a first frame or a gap over 1000 ms falls
                            // back to 40 ms.
                            if((0 != m_nBeforeFrameTime)&&((m_nSleepTime = (int)(timeMs - m_nBeforeFrameTime)) <= 0))
                                m_nSleepTime = 40;
                            if((0 == m_nBeforeFrameTime)||(m_nSleepTime > 1000))
                                m_nSleepTime =40;
                            // A break in frame numbers clears both the wait and the carried
                            // overrun, so this frame gets no sleep.
                            if (cur.getFrameno() != (frameno+1)) {//丢帧失败了 需要安全时间
                                m_nSleepTime = 0;
                                m_nRemainTime = 0;
                            }
                            frameno=cur.frameno;
                            m_nBeforeFrameTime = timeMs;

                            // Time used is the wall time since the last decode minus the sleep
                            // taken then; values over 1000 ms become 40.
                            if ((m_nTimeUsed = (int) (m_nCurrenyFrameMsCount - lastDecodeTime -m_nReSleepTime)) > 1000)//异常大值抛弃
                                m_nTimeUsed = 40;
                            // The decode clock is stamped before any sleep, which is why the next
                            // time-used value subtracts m_nReSleepTime.
                            lastDecodeTime = System.currentTimeMillis();
                            // Sleeps only for the part of the gap not already spent. Example: gap
                            // 40, used 15, overrun 0 sleeps 25. With used 55 there is no sleep and
                            // 15 ms of overrun is kept; if the next frame uses 30, the overrun
                            // becomes 15 + 30 - 40 = 5. Overruns above 1000 are dropped.
                            if (m_nSleepTime > m_nTimeUsed + m_nRemainTime) {
                                m_nReSleepTime=m_nSleepTime - m_nTimeUsed - m_nRemainTime;
                                Thread.sleep(m_nReSleepTime);
                                Logger.warn("core_","ts_playback_"+"m_nReSleepTime"+m_nReSleepTime+" m_nSleepTime:"+m_nSleepTime+" nTimeUsed:"+m_nTimeUsed+" m_nRemainTime:"+m_nRemainTime);
                                m_nRemainTime = 0;
                            } else {//比较剩余多少不比较时间
                                m_nRemainTime = m_nRemainTime + m_nTimeUsed - m_nSleepTime;
                                m_nReSleepTime=0;//sleep time
                                Logger.warn("core_","ts_playback_"+"m_nRemainTime"+m_nRemainTime+" nTimeUsed:"+m_nTimeUsed+" m_nRemainTime:"+m_nRemainTime+" m_nSleepTime:"+m_nSleepTime);
                                if (m_nRemainTime > 1000) {
                                    m_nRemainTime = 0;
                                }
                            }
                            if(tsListener!=null){
                                tsListener.updateMoreDataAVInfoDate(timeMs);
                            }
                            // Only successfully decoded frames reach the listeners.
                            notifyAVListeners(deviceId,channelNo, readBuffer, media_length, cur.frametype, m_width,m_height, DEFAULT_PIECE_NO, 78, frameSec, DEFAULT_CHANNEL,bitrateKbps,yuvBuffer);
                        }else{
                            // A failure sets needResync; from the fifth consecutive failure on,
                            // each further failure releases and re-creates the FfmpegIF channel
                            // decoder, because only a success resets the count.
                            media_length=0;
                            needResync=true;
                            ++decodeFailCount;
                            if (decodeFailCount >= 5){
                                FfmpegIF.DecodeReleaseWithStringChannel(channelName);
                                ConstantsCore.m_nInitH264DecoderMore[location]=FfmpegIF.DecodeInitWithStringChannel(channelName, 640, 360, 28);
                            }
                        }
                    }catch (Exception e){
                        Log.e(TAG,e.toString(),e);
                    }
                }
            } else if(cur.codec_id==80){
                // -1 in m_nInitH265DecoderMore means no decoder for this slot; until one exists
                // only frametype 1 frames are accepted, since they create it.
                if(ConstantsCore.m_nInitH265DecoderMore[location] == -1){
                    if(frametype != 1){
                        Log.e(TAG,"clear not I frame data key="+key+",framteType="+frametype);
                        return;//继续丢帧
                    }
                }else if (needResync && frametype != 1)
                {
                    return;
                }
                needResync=false;
                // Each key frame's SPS gives the size; the decoder is created if missing, or
                // deleted and re-created when the size differs from the current one.
                if(cur.frametype==1) {
                    HWH265_GetWidth_APIs.getSpsInfoFromFrame(readBuffer, readBufferLen, spsFrameSize, 80);
                    spsLengthObj = spsFrameSize[0];
                    spsOffsetObj = spsFrameSize[1];
                    spsFlagsObj = spsFrameSize[2];
                    Arrays.fill(outSpc, 0);
                    HWH265_GetWidth_APIs.h265ParseSequenceParameterSet(readBuffer, spsOffsetObj, outSpc, spsLengthObj);
                    if (ConstantsCore.m_nInitH265DecoderMore[location] == -1) {
                        ConstantsCore.m_nInitH265DecoderMore[location] = HWH265_APIs.createWithChannel(location, outSpc[0], outSpc[1]);
                        m_width = outSpc[0];
                        m_height = outSpc[1];
                    } else if (outSpc[0] != m_width || outSpc[1] != m_height) {
                        HWH265_APIs.delete(location);
                        ConstantsCore.m_nInitH265DecoderMore[location] = -1;
                        ConstantsCore.m_nInitH265DecoderMore[location] = HWH265_APIs.createWithChannel(location, outSpc[0], outSpc[1]);
                        m_width = outSpc[0];
                        m_height = outSpc[1];
                    }
                    if (0 == m_nBeforeFrameTime) {
                        lastDecodeTime = System.currentTimeMillis();
                    }
                    Logger.error("core_","m_width:" + m_width +" m_height:"+m_height);
                }
                media_length = cur.media_length;
                // The loop body runs at most once, since media_length is zeroed at the end of each
                // pass and on failure.
                while (media_length > 0) {
                    try {
                        if (m_width <= 0 || m_height <= 0) {
                            return;
                        }
                        frameBufLen = m_width * m_height * 3 / 2;

                        if (yuvBuffer.length != frameBufLen) {
                            yuvBuffer = new byte[frameBufLen];
                        }
                        // The frame's media_length bytes go to this slot's decoder, and the
                        // picture is written into yuvBuffer.
                        retH265 = HWH265_APIs.decodeAU(location, readBuffer, media_length, yuvBuffer, frameBufLen, outInfo);
                        Logger.info("core_","HWH265_APIs retH265:"+retH265);
                        if (retH265 > 0) {
                            // The size is updated only when the decoder reports a positive width
                            // that differs.
                            if (outInfo[0] > 0 && ((m_width != outInfo[0]) || (m_height != outInfo[1]))) {
                                m_width = outInfo[0];
                                m_height = outInfo[1];
                                Log.e(TAG,"bmp width and height,change w" + outInfo[0] + " h:" + outInfo[1]);
                            }
                            m_nCurrenyFrameMsCount=System.currentTimeMillis();
                            if((0 != m_nBeforeFrameTime)&&((m_nSleepTime = (int)(timeMs - m_nBeforeFrameTime)) <= 0))
                                m_nSleepTime = 40;
                            if((0 == m_nBeforeFrameTime)||(m_nSleepTime > 1000))
                                m_nSleepTime =40;
                            if (cur.getFrameno() != (frameno+1)) {//丢帧失败了 需要安全时间
                                m_nSleepTime = 0;
                                m_nRemainTime = 0;
                            }
                            frameno=cur.getFrameno();
                            m_nBeforeFrameTime = timeMs;

                            if ((m_nTimeUsed = (int) (m_nCurrenyFrameMsCount - lastDecodeTime-m_nReSleepTime)) > 1000)//异常大值抛弃
                                m_nTimeUsed = 40;
                            lastDecodeTime = m_nCurrenyFrameMsCount;
                            if (m_nSleepTime > m_nTimeUsed + m_nRemainTime) {
                                m_nReSleepTime=m_nSleepTime - m_nTimeUsed - m_nRemainTime;
                                Thread.sleep(m_nReSleepTime);
                                Logger.warn("core_","obs sleepTime:"+m_nReSleepTime);
                                m_nRemainTime = 0;
                            } else {//比较剩余多少不比较时间
                                m_nRemainTime = m_nRemainTime + m_nTimeUsed - m_nSleepTime;
                                m_nReSleepTime=0;//sleep time
                                if (m_nRemainTime > 1000) {
                                    m_nRemainTime = 0;
                                }
                            }
                            if(tsListener!=null){
                                tsListener.updateMoreDataAVInfoDate(timeMs);
                            }
                            notifyAVListeners(deviceId,channelNo, readBuffer, media_length, cur.frametype, m_width, m_height, DEFAULT_PIECE_NO, 80, frameSec, DEFAULT_CHANNEL,bitrateKbps,yuvBuffer);
                        } else {
                            // A failed decode marks resync and returns, so frames are skipped
                            // until the next key frame; the decoder itself is kept.
                            media_length=0;
                            Log.e("test_decode", "retH265 no decode data");
                            needResync=true;
                            return;
                        }
                    } catch (Exception e) {
                        Log.e(TAG,e.toString(),e);
                    }
                    media_length=0;
                }
            }
        }

        /**
         * Sends the frame time and YUV picture to the listener stored under the stream key and to
         * the one under channelKey; both calls pass the stream key.
         */
        public void notifyAVListeners(String strDeviceId,int nChannelNo, byte[] readBuffer, int readBufferLen, int frametype, int m_width, int m_height, int pieceNo, int codec_id, int tv_sec, byte channel,int nKBitrate, byte[] yuvBuffer) {
            avListener = avListeners.get(key);
            if (avListener != null) {
                avListener.updateMoreDataAVInfoDate(strDeviceId,nChannelNo,tv_sec,channel);
                avListener.updateMoreYUVFrame(strDeviceId,nChannelNo, yuvBuffer, m_width, m_height, nKBitrate, key);
            }

            avListener = avListeners.get(channelKey);
            if (avListener != null) {
                avListener.updateMoreDataAVInfoDate(strDeviceId,nChannelNo,tv_sec, channel);
                avListener.updateMoreYUVFrame(strDeviceId,nChannelNo, yuvBuffer, m_width, m_height, nKBitrate, key);
            }
        }
    }

    /**
     * Shared audio queue, filled by decode threads and drained by AudioPlayThread; its capacity is
     * 10 as passed to FrameFifo.
     */
    private FrameFifo m_fifoAudio = new FrameFifo(10);
    private boolean audioThreadRun = false;
    private AudioPlayThread audioThread = null;
    /**
     * Set by audioControl; decides whether queued audio frames are played or discarded.
     */
    public boolean audioPlayControl = false;
    /**
     * While false, readStream creates no decode thread.
     */
    public boolean enableDecodeThread = true;

    /**
     * Drains m_fifoAudio, opens the AudioTrack when it first plays a frame, and turns each frame
     * into PCM according to its codec.
     */
    class AudioPlayThread implements Runnable {
        /**
         * bufPCM is 320 * 16 = 5120 bytes; each 320-byte G711 frame decodes into 640 PCM bytes in
         * bufSrc.
         */
        public static final int PCM_BUFFER_SIZE = 5120;
        public static final int G711_FRAME_SIZE = 320;
        public static final int PCM_FRAME_SIZE = 640;
        private int ret;
        private int frameCount;
        byte[] bufPCM = new byte[320 * 16];
        byte[] bufSrc = new byte[320 * 2];
        private byte[] strAVData = new byte[1];
        private int[] state = new int[1];
        private int index = 0;
        private long audioCurrentMillis = 0, audioBeforeMillis = 0, audioStartMillis = 0, audioPlayedMillis = 0;
        private int playCount = 0;
        private long audioTotalMillis = 0;
        ArrayList<byte[]> listFrames = new ArrayList<byte[]>();

        public void resetTiming() {
            audioCurrentMillis = 0;
            audioBeforeMillis = 0;
            audioStartMillis = 0;
            audioPlayedMillis = 0;
            playCount = 0;
            audioTotalMillis = 0;
        }

        public void run() {
            m_fifoAudio.clear();
            Logger.info("core_", "ThreadPlayAudio is run");
            boolean initAudio = true;
            int sleepCount = 0;
            // The identity check lets restartAudioPlayBySample and releasePlayback end this thread
            // by replacing or clearing audioThread.
            while (audioThreadRun && audioThread == this) {
                if (!m_fifoAudio.isEmpty()) {
                    // While paused, the frame stays queued and the loop checks again without
                    // sleeping.
                    if(isPlaybackPauseByUser)
                        continue;
                    Logger.info("core_","audio size:"+m_fifoAudio.size());
                    VideoNodeByProtocol node = m_fifoAudio.poll();
                    sleepCount = 0;
                    if(null==node)
                        continue;
                    // With audio switched off, the frame has already been taken and is discarded.
                    if(!audioPlayControl){
                        continue;
                    }
                    // The AudioTrack is opened at mSampleRate when the first frame is played;
                    // initAudio stays true while initAudioDev returns false, so opening is tried
                    // again with each frame.
                    if (initAudio) {
                        if (initAudioDev(mSampleRate, 0, 1)) {
                            initAudio = false;
                            audioTrack.play();
                        }
                    }
                    int audioSize = node.nAVDataSize;
                    if( strAVData.length != audioSize){
                        strAVData= new byte[audioSize];
                    }
                    // strAVData ends up pointing at the node's own array, so decodeAndPlay works
                    // on the frame data itself.
                    strAVData = node.pAVData;
                    decodeAndPlay(node.m_header.codec_id, strAVData,audioSize);
                }else{
                    try {
                        // Idle back-off: 5 ms sleeps for the first 101 empty checks, then 1 s
                        // sleeps until a frame arrives.
                        if(sleepCount>100){
                            Thread.sleep(1000);
                        }else{
                            sleepCount++;
                            Thread.sleep(5);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Only a thread that opened the AudioTrack closes it.
            if (!initAudio) {
                deinitAudioDev();
            }
            Log.e(TAG,"---ThreadPlayAudio is exit.");
        }

        // Each 348-byte block starts with a 320-byte frame; collects those frames into one buffer.
        private byte[] splitFrames(byte[] data, int dataLen) {
            // Example: dataLen 700 takes frames at offsets 0 and 348; offset 696 would end past
            // 700, so 640 bytes come back. Data of 320 bytes or less is returned unchanged.
            if (dataLen > G711_FRAME_SIZE) {
                listFrames.clear();
                index = 0;
                int available = Math.min(dataLen, data.length);
                while (index + G711_FRAME_SIZE <= available) {
                    byte[] frame = new byte[G711_FRAME_SIZE];
                    System.arraycopy(data, index, frame, 0, G711_FRAME_SIZE);
                    listFrames.add(frame);
                    index += 348;
                }
                frameCount = listFrames.size();
                data = new byte[frameCount * G711_FRAME_SIZE];
                int pos = 0;
                for (byte[] frame : listFrames) {
                    System.arraycopy(frame, 0, data, pos * G711_FRAME_SIZE, G711_FRAME_SIZE);
                    pos++;
                }
                return data;
            }
            return data;
        }

        private void decodeAndPlay(int codecType, byte[] framedata,int dataLen) {
            byte[] strData = framedata;

            // G711 path: the array is cut into 320-byte pieces counted from its length, not
            // dataLen, and a remainder is ignored; each piece gives 640 PCM bytes and up to eight
            // are gathered before a write. Example: 1280 bytes give 4 pieces and one 2560-byte
            // write.
            if (codecType == 138 || codecType == 137) {
                int audioSize=framedata.length;
                Logger.info("core_","nAudioDataSize:"+audioSize);
                ret=0;
                Arrays.fill(state,0);
                int audioPieces = audioSize / G711_FRAME_SIZE;
                for (int piece = 0; piece < audioPieces; piece++) {
                    // Each piece is moved to the front of the input array before decoding, so the
                    // frame's data is overwritten in place.
                    System.arraycopy(strData, piece * G711_FRAME_SIZE, strData, 0, G711_FRAME_SIZE);
                    if (codecType == 138) {
                        AdpcmCodec.G711A_AudioDecode(bufSrc, state, strData, G711_FRAME_SIZE);
                    } else if (codecType == 137) {
                        AdpcmCodec.G711U_AudioDecode(bufSrc, state, strData, G711_FRAME_SIZE);
                    }
                    // Flushes when the next 640 bytes would not fit in the 5120-byte buffer.
                    if (ret + PCM_FRAME_SIZE > bufPCM.length) {
                        audioTrack.write(bufPCM, 0, ret);
                        ret = 0;
                    }
                    System.arraycopy(bufSrc, 0, bufPCM, ret, PCM_FRAME_SIZE);
                    ret += PCM_FRAME_SIZE;
                }
                audioTrack.write(bufPCM, 0, ret);

            } else if(codecType == 140){
                // Codec 140 is written unchanged in chunks of at most 5120 bytes; 6000 bytes go
                // out as 5120 then 880.
                int len = Math.min(dataLen, strData.length);
                int offset = 0;
                while (offset < len) {
                    int chunk = Math.min(len - offset, bufPCM.length);
                    System.arraycopy(strData, offset, bufPCM, 0, chunk);
                    audioTrack.write(bufPCM, 0, chunk);
                    offset += chunk;
                }
            }
        }

    }

    /**
     * 音频播放对象
     */
    private AudioTrack audioTrack = null;
    /**
     * Guards initAudioDev and deinitAudioDev so the track is opened and released once per cycle.
     */
    private boolean audioTrackInit = false;
    /**
     * Rate for the next AudioTrack; convertPrv2Mp4 also passes it to the MP4 converter.
     */
    private int mSampleRate = 8000;

    /**
     * Returns false without change if a track is already open. channel == 1 selects 16-bit samples
     * and byteOrder == 1 selects stereo; otherwise 8-bit and mono are used.
     */
    public synchronized boolean initAudioDev(int samplerate, int byteOrder,int channel) {
        if (audioTrackInit)
            return false;
        Logger.error("core_","initAudioDev start");
        // 此处需要小机确定上层使用的是双声道还是单声道（默认为单声道）
        int audioFormat = (channel == 1) ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        int channelConfiguration = byteOrder == 1 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
        // 获取缓冲区的大小
        int bufferSize = AudioTrack.getMinBufferSize(samplerate, channelConfiguration, audioFormat);
        // getMinBufferSize reports unsupported parameters with these codes, and then no track is
        // created.
        if ((bufferSize == AudioTrack.ERROR_BAD_VALUE) || (bufferSize == AudioTrack.ERROR)) {
            return false;
        }
        // 取系统媒体音量
        try {
            int streamType = AudioManager.STREAM_MUSIC;
            // A streaming track on the music stream, sized to the minimum buffer.
            audioTrack = new AudioTrack(streamType, samplerate, channelConfiguration, audioFormat, bufferSize,
                    AudioTrack.MODE_STREAM);
        } catch ( IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
        audioTrack.play();
        audioTrackInit = true;
        Logger.error("core_","initAudioDev stop");
        return true;
    }

    /**
     * Does nothing unless a track was opened.
     */
    public synchronized void deinitAudioDev() {
        if (!audioTrackInit) {
            return;
        }
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
        audioTrackInit = false;
    }

    /**
     * Receives loading state, parse enable and disable, and per-frame times from the decode
     * thread; may be null.
     */
    private OnTsParseListener tsListener;
    public void setTsListener(OnTsParseListener listener){
        tsListener=listener;
    }

    /**
     * Record file stream shared by the decode thread and readStreamByRecord; the easy* stamps
     * belong to readStreamByRecord only.
     */
    private BufferedOutputStream easyCamRecordBuffer;
    private int easyTimeShow,easyAudioTimeShow;
    private long easyLastTimeShow, easyLastAudioTimeShow;
    /**
     * Set once the record file is opened at the first key frame; stopRecord uses it to tell
     * whether there is a file to close and convert.
     */
    public boolean isRecordPrepare=false;
    byte[] easyFrameHead;

    /**
     * Only arms recording; the file itself is opened by the decode thread at the next frametype 1
     * frame.
     */
    public void startRecord(String path){
        isRecording=true;
        recordFileName=path;

    }

    /**
     * Closing and conversion run only if a file was actually opened.
     */
    public void stopRecord(){
        isRecording=false;
        if(isRecordPrepare) {
            RecordFileWriter.closeRecordFile(easyCamRecordBuffer);
            isRecordPrepare=false;
            convertPrv2Mp4(recordFileName);
        }
    }

    /**
     * Handles from Mp4V2Converter.createFile for conversions started here; progress for other
     * handles is ignored.
     */
    Set<Integer> mp4ConvertIndexSet;
    public void convertPrv2Mp4(String sourFilePath){
        // The MP4 path replaces the last extension, so /x/rec.prv becomes /x/rec.mp4.
        int index = sourFilePath.lastIndexOf(".");
        String suffix = sourFilePath.substring(0, index);
        String mp4FilePath=suffix+".mp4";
        File file = new File(sourFilePath);
        long len = file.length();
        // A missing or empty file has length 0 and reports failure at once.
        if(len==0){
            if(mp4OverListener != null){
                mp4OverListener.onFail();
            }
            return;
        }
        // ret[0] is the status, with 0 meaning the conversion started, and ret[1] its handle;
        // mSampleRate is passed as the audio rate.
        int [] ret=Mp4V2Converter.createFile(0, sourFilePath, mp4FilePath, 1,mSampleRate, 0);
        Logger.error("core_","mp4 array:"+ret[0]+"/"+ret[1]);
        int key=ret[1];
        if(ret!=null&&ret[0] == 0) {
            if(mp4ConvertIndexSet==null){
                mp4ConvertIndexSet=new HashSet<Integer>();
            }
            mp4ConvertIndexSet.add(key);
            Mp4V2Converter.getInstance().setSrcPath(key,sourFilePath);
            Mp4V2Converter.getInstance().setDesPath(key,mp4FilePath);
        }else{
            // On failure the handle is destroyed and removed from the set before onFail is called.
            Logger.error("core_","mp4 createFile error:"+ret[0]);
            int retCode=Mp4V2Converter.destroy(key);
            if(mp4ConvertIndexSet!=null){
                mp4ConvertIndexSet.remove(key);
            }
            if(mp4OverListener != null){
                mp4OverListener.onFail();
            }
            Logger.error("core_","mp4 createFile error destroy:"+retCode);
        }
    }

    /**
     * Forwards progress for known handles as an int; at exactly 100 with both paths present, an
     * Mp4ProgressTask runs on the shared thread pool.
     */
    public void onMp4ConvertProgress(int index, double progress,String strSrcPath,String strDesPath){
        Logger.warn("onProgress_","index:"+index+" progress:"+progress);
        if(mp4ConvertIndexSet==null)
            return;
        if(!mp4ConvertIndexSet.contains(index)){
            return;
        }
        if(mp4OverListener != null){
            mp4OverListener.onProgress((int)progress);
        }
        if(progress==100&&strSrcPath!=null&&strDesPath!=null){
            DevicesManage.getInstance().cachedThreadPool.execute(new Mp4ProgressTask(this,index,strDesPath,strSrcPath));
        }
    }

    OnMp4ConvertOver mp4OverListener;

    public void setMp4OverListener(OnMp4ConvertOver onMp4Listener){
        mp4OverListener=onMp4Listener;
    }

    private BufferedOutputStream bufferedOutputStream;
    private int audioFrameNo,videoFrameNo;
    private TsReaderThread mTsReaderThread;
    private String tsCloudRecordPath;
    private OnTsConvert convertListener;
    /**
     * Starts a reader thread for queued TS files, zeroes the frame counters and stamps used by
     * readStreamByRecord, and arms recording to cloudTsPath.
     */
    public void startRecordConvert(String cloudTsPath, OnTsConvert convertListener) {
        mTsReaderThread =new TsReaderThread();
        mTsReaderThread.start();
        audioFrameNo=0;videoFrameNo=0;easyLastTimeShow=0;easyTimeShow=0;easyLastAudioTimeShow=0;easyAudioTimeShow=0;
        tsCloudRecordPath=cloudTsPath;
        this.convertListener=convertListener;
        isRecording=true;
    }

    /**
     * Stops the reader after its current pass, closes the record file and converts it, reporting
     * through the given listener.
     */
    public void stopRecordConvert(OnMp4ConvertOver over){
        mTsReaderThread.running=false;
        isRecording=false;
        isRecordPrepare=false;
        TsPlayManager.getInstance().setMp4OverListener(over);
        RecordFileWriter.closeRecordFile(easyCamRecordBuffer);
        convertPrv2Mp4(tsCloudRecordPath);
    }

    /**
     * Queues a TS file for the reader thread; startRecordConvert must have run first.
     */
    public void addRecordConvertFile(TsNode node){
        mTsReaderThread.recordQueue.add(node);
    }

    /**
     * Handles queued TS files one at a time, checking the queue once a second while it is empty.
     */
    class TsReaderThread extends Thread{
        public boolean running=false;
        private PlaybackController recordQueue;
        public TsReaderThread(){
            Logger.error("ts_","TsReaderThread create");
            recordQueue=new PlaybackController();
            running=true;
        }

        @Override
        public void run() {
            super.run();
            while(running) {
                if(recordQueue.isEmpty()) {
                    try {
                        Thread.sleep(1000);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                TsNode node=recordQueue.poll();
                // Entries without a path are skipped; convertSuccess is called after
                // parseTSByRecord returns, whatever its result.
                if((node!=null)&&(!TextUtils.isEmpty(node.filePath))){
                    Logger.error("ts_","parseTSByRecord:"+node.filePath);
                    int ret=FfmpegIF.parseTSByRecord("did",0,node.filePath,node.timeMills);
                    if(convertListener!=null){
                        convertListener.convertSuccess(node.filePath);
                    }
                    Logger.error("ts_","parseTSByRecord ret:"+ret);
                }

            }
            Logger.error("ts_","TsReaderThread stop");
        }
    }

    /**
     * Records frames without decoding them: timestamps are split as in readStream, video and audio
     * frames are counted, and frames from the first frametype 1 onward are written to
     * tsCloudRecordPath.
     */
    public void readStreamByRecord(byte[] rawData,int nSize,String strNo,int frameType,long tv_sec,long tv_msec,int codec_id,int frametype, int frameno,int nSampleRate){
        long currentTimeMillis = tv_sec + tv_msec;
        long timeSecond = currentTimeMillis / 1000;
        int msec = (int) (currentTimeMillis - timeSecond * 1000) * 1000;
        int sec = (int) timeSecond;

        if(1==frametype||2==frametype){
            videoFrameNo++;
        }
        if(8==frametype){
            audioFrameNo++;
        }
        // restartAudioPlayBySample acts only when an audio thread exists; otherwise only
        // mSampleRate changes, which later sets the MP4 audio rate.
        if((8000==nSampleRate)||(16000==nSampleRate)) {
            if (nSampleRate != mSampleRate) {
                mSampleRate = nSampleRate;
                restartAudioPlayBySample();
            }
        }

        VideoNodeByProtocol node = new VideoNodeByProtocol(new RealMediaHeader(frametype, codec_id, Integer.parseInt(obsChannel), frameno, sec, msec, nSize), rawData, nSize, 1);
        if (isRecording) {
            // As in the decode thread, writing begins at the first frametype 1 frame after
            // recording is armed.
            if (!isRecordPrepare) {
                if(1==frametype){
                    isRecordPrepare=true;
                    easyCamRecordBuffer= RecordFileWriter.openRecordFile(tsCloudRecordPath);
                }
            }
            if(isRecordPrepare) {
                // Same 90-per-millisecond stamps as the decode thread, kept in the separate easy*
                // fields that startRecordConvert zeroes.
                long currentTime = node.m_header.tv_sec * 1000L + node.m_header.tv_msec / 1000;
                easyFrameHead = null;
                if (78 == node.m_header.codec_id) {
                    if (0 == easyLastTimeShow) {
                        easyTimeShow = 90000;
                    } else {
                        easyTimeShow += (currentTime - easyLastTimeShow) * 90;
                    }

                    easyFrameHead = FfmpegIF.P2PtoP6SHead(node.m_header.frameno, node.m_header.frametype, 0, easyTimeShow, node.m_header.tv_sec, node.m_header.tv_msec, node.m_header.resevered[0], node.nAVDataSize);
                    easyLastTimeShow = currentTime;

                } else if (80 == node.m_header.codec_id) {
                    if (0 == easyLastTimeShow) {
                        easyTimeShow = 90000;
                    } else {
                        easyTimeShow += (currentTime - easyLastTimeShow) * 90;
                    }
                    easyFrameHead = FfmpegIF.P2PtoP6SHead(node.m_header.frameno, node.m_header.frametype, 4, easyTimeShow, node.m_header.tv_sec, node.m_header.tv_msec, node.m_header.resevered[0], node.nAVDataSize);
                    easyLastTimeShow = currentTime;
                } else if (140 == node.m_header.codec_id) {
                    if (0 == easyLastAudioTimeShow) {
                        easyAudioTimeShow = 90000;
                    } else {
                        easyAudioTimeShow += (currentTime - easyLastAudioTimeShow) * 90;
                    }
                    easyFrameHead = FfmpegIF.P2PtoP6SHead(node.m_header.frameno, node.m_header.frametype, 9, easyAudioTimeShow, node.m_header.tv_sec, node.m_header.tv_msec, node.m_header.resevered[0], node.nAVDataSize);
                    easyLastAudioTimeShow = currentTime;
                }
                // Only video (1, 2) and audio (8) frames of codecs 78, 80 and 140 are written;
                // other codecs get no header and are left out.
                if (easyFrameHead != null && (1 == frametype || 2 == frametype || 8 == frametype)) {
                    RecordFileWriter.writeLocked(easyCamRecordBuffer, easyFrameHead, node.pAVData);
                }
            }

        }
    }
}
