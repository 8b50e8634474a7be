package com.welteren.gcd10000.core.device;
import com.welteren.core.FfmpegIF;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.P2POfflineListener;
import com.welteren.gcd10000.core.audio.AudioPlayThread;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.SpeakHeader;
import com.welteren.gcd10000.core.entity.VideoNodeByEasyCam;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.recording.Logger;
import com.linkwil.easycamsdk.EasyCamApi;
import com.linkwil.easycamsdk.IEasyCamStreamListener;
import com.p2p.h265_api.HWH265_APIs;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_Session;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class P2PNewDev {
    private static final String TAG;

    public static final byte DEFAULT_SEARCH_CODE = 0x02;//默认值
    public static final int ERR_TIMEOUT = -5000;

    private static P2PNewDev instance;

    public LinkedHashMap<String, DeviceSession> devices = new LinkedHashMap<String, DeviceSession>();
    private LinkedHashMap<String, IAVListener> avListener = new LinkedHashMap<String, IAVListener>();

    public ConcurrentHashMap<String, PlaybackTask> m_hmapPlaybackTask = new ConcurrentHashMap(4);
    public ConcurrentHashMap<String, P2POfflineListener> m_hmapP2POfflineListener = new ConcurrentHashMap(4);
    public ConcurrentHashMap<String, AudioTask> m_mapAudioTask = new ConcurrentHashMap(4);

    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;
    private static final byte[] KEY_TABLE;
    private static int TIMEOUT_MS;

    private Class callbackClass = null;
    private Method method = null;

    private IEasyCamStreamListener easyCamStreamListener;
    private AudioPlayThread fifoStreamTask;

    private AudioPlayThread3 audioThread2 = null;

    private boolean isEcho = false;
    private boolean isActive = false;
    private ConnectTask audioBuffer = new ConnectTask();

    private LinkedHashMap<String, Integer> channelIndexMap;
    /**
     * 是否正在录制
     */
    public boolean isRecording = false;

    public boolean m_isPlaybackPauseByUser = false;
    public boolean recording = false;
    public boolean enabled = true;
    public boolean closing = false;
    public boolean addressChanged = false;
    /**
     * easycam系统中的handle
     */
    public int easyCamHandle = -1;
    public boolean isLowPower = false;

    // P2P会话信息
    public class DeviceSession implements Serializable {
        private static final long serialVersionUID = -4742548729710406686L;

        public String did;
        public int handleSession = -1;
        public st_PPCS_Session ppcsSession;
        public ConcurrentHashMap<String, IAVListener> avListeners = new ConcurrentHashMap<String, IAVListener>();
        public boolean isLoadThread = false;
        public ReceiveThread receiveThread = null;

        /**
         * Resets the connection state but keeps the registered avListeners, unlike clear().
         */
        public void clearData() {
            handleSession = -1;
            ppcsSession = null;
            isLoadThread = false;
        }

        public void clear() {
            handleSession = -1;
            ppcsSession = null;
            isLoadThread = false;
            avListeners.clear();
        }

        @Override
        public String toString() {
            return "P2PVO [did=" + did + ", handleSession=" + handleSession + ", ppcsSession=" + ppcsSession
                    + ", avListeners=" + avListeners + "]";
        }

        @Override
        public boolean equals(Object obj) {
            // Equality depends only on did. The method assumes obj is a DeviceSession and throws
            // ClassCastException for any other type. hashCode is not overridden, so equal sessions
            // may hash differently.
            return did != null && obj != null && did.equals(((DeviceSession) obj).did);
        }
    }

    /**
     * easycam解码线程
     */
    class EasyCamDecodeTask implements Runnable {
        /**
         * 解码线程的数据缓冲池
         */
        public VideoNodeFifo fifo;
        public boolean running = true;
        public boolean syncEnabled = false;
        /**
         * 记录 YUV参数
         */
        private int[] sizeOut = new int[4];
        /**
         * 解码出来的YUV数据
         */
        private byte[] yuvBuffer = new byte[0];
        /**
         * YUV数据buffer的长度
         */
        private int yuvSize;
        private IAVListener listener;
        private String ownerId;
        private int location;
        private String key;
        private String locationKey;
        private int locationId;
        private int errorCount = 0;
        private long lastTimestamp;
        private long lastDecodeTime;
        private long decodeStartTime;
        private int lastSeq;
        private int pendingSleep;
        long sleepTime = 0;
        private VideoNodeByEasyCam currentNode;

        /**
         * The listener is looked up once, here. A listener registered in avListener after
         * construction is never seen by this task.
         */
        public EasyCamDecodeTask(String _key, String ownerId, int location, int maxFifoSize, int m_location) {
            Logger.info(TAG, "EasyCamFIFODecode create");
            key = _key;

            this.ownerId = ownerId;
            this.location = location;
            fifo = new VideoNodeFifo(easyCamHandle, maxFifoSize);
            locationId = m_location;
            locationKey = String.valueOf(m_location);
            listener = avListener.get(ownerId);
        }


        @Override
        public void run() {
            try {
                boolean isFrameFirst = true;
                while (running) {
                    if (fifo.isEmpty()) {
                        Thread.sleep(20);
                        Logger.info(TAG, "  m_fifoVideo.isEmpty()= true key=" + key);
                    } else if(m_isPlaybackPauseByUser) {
                        Thread.sleep(20);
                    } else {
                        currentNode = fifo.pop();
                        // Once the backlog drops below 100 nodes, recording is resumed on the
                        // EasyCam handle if it had been suspended for low power.
                        if (isLowPower && fifo.size() < 100) {
                            Logger.error("core", "SetRecordSuspended+handle:" + easyCamHandle + " false video");
                            isLowPower = false;
                            EasyCamApi.getInstance().SetRecordSuspended(easyCamHandle, false);
                        }
                        if (currentNode != null) {
                            int payloadType = currentNode.m_header.codec_id;
                            if(fifoStreamTask != null){
                                Logger.error("core_", "doVideoData seq:" + currentNode.seq + " fifo_size:" + fifo.size() + " payloadType:" + payloadType + " frameType:" + currentNode.m_header.frametype + " a_size:" + fifoStreamTask.frameBuffer.size() + " easyCamPBEnd:" + addressChanged);
                            }else{
                                Logger.error("core_", "doVideoData seq:" + currentNode.seq + " fifo_size:" + fifo.size() + " payloadType:" + payloadType + " frameType:" + currentNode.m_header.frametype + " easyCamPBEnd:" + addressChanged);
                            }
                            if ((0 == payloadType || 1 == payloadType)) {//视频帧
                                // The frame is flagged as last only when the fifo has drained and
                                // addressChanged is set.
                                if (fifo.isEmpty() && addressChanged) {
                                    sendCallback(currentNode, true);
                                } else {
                                    sendCallback(currentNode, false);
                                }
                                // Decoding waits for the first frame whose frametype is 1, and
                                // every frame before it is skipped. Frames are still passed to
                                // sendCallback regardless.
                                if (isFrameFirst) {
                                    if (currentNode.m_header.frametype == 1) {
                                        decodeFrame(currentNode);
                                        isFrameFirst = false;
                                    }
                                } else {
                                    decodeFrame(currentNode);
                                }
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                Logger.error(TAG, "InterruptedException " + key + " " + e.getMessage());
            }
            // The fifo is cleared and nulled when the loop ends. Anything still holding this task
            // must not push to fifo afterwards.
            release();
            Logger.error("FIFODecode", "\u9500\u6bc1\u89e3\u7801\u7ebf\u7a0b\uff1a" + key + "  m_location=" + locationId);
        }

        /**
         * 释放内存，清空数据缓冲池
         */
        public void release() {
            if (fifo != null) {
                fifo.clear();
                fifo = null;
            }
            if (listener != null) {
                listener = null;
            }
        }

        private void decodeFrame(VideoNodeByEasyCam videoNodeByEasyCam) {
            byte[] avData = videoNodeByEasyCam.pAVData;
            int dataSize = videoNodeByEasyCam.nAVDataSize;
            RealMediaHeader realMediaHeader = videoNodeByEasyCam.m_header;
            if (dataSize > 0) {
                int type = realMediaHeader.frametype;
                int codec_id = realMediaHeader.codec_id;
                int width = videoNodeByEasyCam.width;
                int height = videoNodeByEasyCam.height;
                if (width > 0 && height > 0) {
                    // Sizes the buffer for YUV 4:2:0, which is width*height*3/2. For example,
                    // 640x360 needs 345600 bytes. The buffer is reallocated only when the size
                    // changes.
                    yuvSize = width * height * 3 / 2;
                    if (yuvBuffer.length != yuvSize) {
                        yuvBuffer = new byte[yuvSize];
                    }
                    int retH264 = 0;
                    if (codec_id == 0) {//H264编码
                        retH264 = FfmpegIF.DecodingNewYUVWithStringChannel(locationKey, yuvBuffer, yuvSize, avData, dataSize, sizeOut);
                        if (retH264 == 1) {// 成功
                            errorCount = 0;
                        } else {// 重新初始化解码器
                            Logger.error("core_", "doVideoData decodeAU 264_ Ret:" + retH264);
                            errorCount++;
                            // After 5 consecutive H264 failures the channel's decoder is released
                            // and re-created at 640x360. The counter is not reset here, so every
                            // later failure also triggers a re-init until a decode succeeds.
                            if (errorCount >= 5) {
                                FfmpegIF.DecodeReleaseWithStringChannel(locationKey);
                                ConstantsCore.m_nInitH264DecoderMore[locationId] = FfmpegIF.DecodeInitWithStringChannel(locationKey, 640, 360, 28);
                                Logger.error("doVideoData", "\u9500\u6bc1\u89e3\u7801\u5668  m_location=" + locationId + " key=" + key);
                            }
                            return;
                        }
                    } else if (codec_id == 1) {//H265编码
                        // This loop runs its body exactly once, because dataSize is set to 0 after
                        // the first pass.
                        for (; dataSize > 0; dataSize = 0) {
                            try {
                                retH264 = HWH265_APIs.decodeAU(locationId, avData, dataSize, yuvBuffer, yuvSize, sizeOut);
                                if (retH264 <= 0) {
                                    Logger.error("core_", "decodeAU 265_ Ret:" + retH264);
                                    return;
                                }
                                // The decoder's reported size overrides the node's size. The
                                // buffer itself was sized from the node's dimensions.
                                if (width != sizeOut[0] || height != sizeOut[1]) {
                                    Logger.error(TAG, "retH265 yuv width or height is chang: " + width + " " + height + " " + sizeOut[0]
                                            + " " + sizeOut[1] + " " + key);
                                    width = sizeOut[0];
                                    height = sizeOut[1];
                                }
                                // 将解码后的YUV流投递给监听者
                                if (syncEnabled) {
                                    syncFrame(videoNodeByEasyCam.timestamp, videoNodeByEasyCam.seq);
                                }
                                dispatchYuv(ownerId, location, width, height, 0, 0, yuvBuffer);
                            } catch (Exception e) {
                                Logger.error(TAG, e.toString());
                            }
                        }
                        return;
                    } else {
                        return;
                    }

                    if (width != sizeOut[0] || height != sizeOut[1]) {
                        Logger.error("doVideoData", "yuv width and height is change: " + width + " " + height + " "
                                + sizeOut[0] + " " + sizeOut[1] + " " + key);
                        width = sizeOut[0];
                        height = sizeOut[1];
                    }
                    // 将解码后的YUV流投递给监听者
                    if (syncEnabled) {
                        syncFrame(videoNodeByEasyCam.timestamp, videoNodeByEasyCam.seq);
                    }
                    dispatchYuv(ownerId, location, width, height, 0, 0, yuvBuffer);
                }
            }
        }

        //同步帧率
        public void syncFrame(long timestamp, int seq){
            decodeStartTime = System.currentTimeMillis();
            int needSleepTime = 0;
            int decodeTime = 0;
            // The first frame, and any frame whose timestamp does not move forward, falls back to
            // a 40 ms gap. Gaps are capped at 1000 ms.
            if(lastTimestamp != 0){
                needSleepTime = (int)(timestamp - lastTimestamp);
                needSleepTime = needSleepTime > 0 ? needSleepTime : 40;
            }
            if(lastTimestamp == 0){
                needSleepTime = 40;
            }
            needSleepTime = needSleepTime > 1000 ? 1000 : needSleepTime;
            // Decode time is measured as the wall time since the previous call minus the sleep
            // taken then. Values outside 0 to 1000 ms fall back to 40.
            decodeTime = (int)(decodeStartTime - lastDecodeTime - sleepTime);
            decodeTime = decodeTime > 1000 || decodeTime < 0 ? 40 : decodeTime;
            // The task sleeps only for the part of the timestamp gap that decoding has not already
            // used. For example, a 40 ms gap with 15 ms of decoding gives a 25 ms sleep. When
            // decoding is slower than the stream, no sleep is taken, so playback catches up.
            if(needSleepTime > decodeTime + pendingSleep){//解码时间 + 等待时间 <  按照时间戳计算出来的 needSleepTime
                sleepTime = needSleepTime - decodeTime - pendingSleep;
                Logger.debug("core_","frameSync_seq:" + seq + " needSleepTime:" + needSleepTime +" decodeTime:" + decodeTime + " sleepTime:" + sleepTime);
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                pendingSleep = 0;
            }else{
                sleepTime = 0;

                Logger.debug("core_","frameSync_quickseq:" + seq + " needSleepTime:" + needSleepTime +" decodeTime:" + decodeTime + " sleepTime:" + sleepTime);
            }
            lastDecodeTime = decodeStartTime;
            lastTimestamp = timestamp;
            lastSeq = seq;
        }

        public final void sendCallback(VideoNodeByEasyCam videoNode, boolean isLastFrame){
            if(easyCamStreamListener != null){
                easyCamStreamListener.callback(videoNode.handle, videoNode.pAVData, videoNode.nAVDataSize, videoNode.m_header.codec_id, videoNode.timestamp,
                        videoNode.seq, videoNode.width, videoNode.height, videoNode.wifiQuality, videoNode.ivpType, videoNode.ivpRectNum, videoNode.ivpRects,
                        videoNode.uid, videoNode.pbSessionNo, isLastFrame);
            }
        }

        /**
         * 通过数据监听者来发送解码后的YUV流
         *
         * @param yuvBuffer 解码后的YUV流
         */
        public final void dispatchYuv(String did, int chnid, int h264Width, int h264Height, int tmp_nPlaybackTimeStamp,
                                 int tmp_iPrimary, byte[] yuvBuffer) {
            // 将解码后的YUV流投递给监听者
            if (running) {
                if (null != listener) {
                    listener.updateMoreYUVFrame(did, chnid, yuvBuffer, h264Width, h264Height,
                            tmp_iPrimary, key);
                } else {
                    Logger.error(TAG, "listener = null");
                }
            } else {
                Logger.error("core_", "\u7ebf\u7a0b\u9500\u6bc1 updateAllDate\u4e0d\u518d\u6267\u884c");
            }
        }
    }



    /**
     * 音视频数据分发
     */
    class AvDispatchTask implements Runnable {
        /**
         * 线程是否继续执行，true：执行
         */
        public boolean running = true;
        private int retryCount = 0;
        public FrameSink decoder;
        private String keyFive, deviceKey, keyTwo, audioKey, channelId;
        /**
         * 数据类型，默认 -1
         */
        private byte dataType = (byte) 0xFF;
        private long curFrameTime = 0;
        private ConcurrentHashMap<String, IAVListener> avListener;
        private IAVListener listener,
                listenerFake1, listenerFake2, listenerFake3, listenerFake4,
                lastListener;

        /**
         * 把一帧数据分发给所有监听者
         *
         * @param chnid 通道id
         */
        public final void dispatchAvData(String did, int chnid, int h264Width, int h264Height, int type, int cmd, byte[] pData) {
            if (!running) {
                Logger.error("core_", "\u7ebf\u7a0b\u9500\u6bc1 updateAllDate\u4e0d\u518d\u6267\u884c");
                return;
            }
            // Listeners are looked up again for every frame, so adding or removing one in
            // avListener takes effect from the next frame. Every listener receives deviceKey as
            // its key, not the key it was found under.
            listener = avListener.get(deviceKey);
            listenerFake1 = avListener.get(keyTwo);
            listenerFake2 = avListener.get(audioKey);
            listenerFake3 = avListener.get(channelId);
            listenerFake4 = avListener.get(keyFive);
            if (listener != null) {
                //正常数据
                Logger.verbose("core_", "sync updateAllDate channel:" + chnid + " time:" + P2PNewDev.formatFrameTime(curFrameTime));
                listener.updateMoreDataAVInfoDate(did, chnid, type, dataType);
                listener.updateMoreYUVFrame(did, chnid, pData, h264Width, h264Height, cmd, deviceKey);
            } else {
                Logger.error("core_", "listener null" + deviceKey);
            }

            if (null != listenerFake1) {
                listenerFake1.updateMoreDataAVInfoDate(did, chnid, type, dataType);
                listenerFake1.updateMoreYUVFrame(did, chnid, pData, h264Width, h264Height, cmd, deviceKey);
            } else {
                Logger.verbose("core_", "listenerFake1 null:");
            }

            if (null != listenerFake2) {
                listenerFake2.updateMoreDataAVInfoDate(did, chnid, type, dataType);
                listenerFake2.updateMoreYUVFrame(did, chnid, pData, h264Width, h264Height, cmd, deviceKey);
            } else {
                Logger.verbose("core_", "listenerFake2 null:");
            }

            if (null != listenerFake3) {
                listenerFake3.updateMoreDataAVInfoDate(did, chnid, type, dataType);
                listenerFake3.updateMoreYUVFrame(did, chnid, pData, h264Width, h264Height, cmd, deviceKey);
            } else {
                Logger.verbose("core_", "listenerFake3 null:");
            }

            if (null != listenerFake4) {
                listenerFake4.updateMoreDataAVInfoDate(did, chnid, type, dataType);
                listenerFake4.updateMoreYUVFrame(did, chnid, pData, h264Width, h264Height, cmd, deviceKey);
            } else {
                Logger.verbose("core_", "listenerFake4 null:");
            }
            if (null != lastListener) {
                lastListener.updateMoreDataAVInfoDate(did, chnid, type, dataType);
                lastListener.updateMoreYUVFrame(did, chnid, pData, h264Width, h264Height, cmd, deviceKey);
            }
        }

        protected void onEvent(String did) {
        }
    }

    // 读取P2P通道3的对讲数据并投递到缓冲区
    class AudioTask implements Runnable {
        // 线程是否继续执行
        public boolean running = true;

        private String deviceId;
        private boolean forwardEnabled;
        private int lastRet;
        private int readLength;
        private int receivedLength;
        private int emptyReads;
        private int[] remaining = new int[1];

        public AudioTask(String did, boolean forwardToP2P) {
            deviceId = did;
            forwardEnabled = forwardToP2P;
        }

        @Override
        public void run() {
            // 根据did来确定取哪个会话的数据
            DeviceSession vo = P2PNewDev.this.devices.get(deviceId);
            // Without a session there is nothing to read, so the task unregisters itself and
            // exits.
            if (null == vo) {
                running = false;
                P2PNewDev.this.m_mapAudioTask.remove(deviceId);
                return;
            }

            // 取出对应did的P2P通道handle
            int sessionHandle = P2PNewDev.this.devices.get(deviceId).handleSession;
            if (sessionHandle == -1) {
                running = false;
                P2PNewDev.this.m_mapAudioTask.remove(deviceId);
                return;
            }

            // 每次读取时最大取得内容
            int maxReadBuffer = ConstantsCore.lMaxVideoBuff;
            // 读到的长度
            int[] nRecvLen = new int[1];
            byte[] mDestBuff = new byte[ConstantsCore.lMaxMemory];
            byte[] mReadBuff = new byte[maxReadBuffer];
            while (running) {
                // Every packet begins with a fixed 76-byte SpeakHeader, which is read first with a
                // short 20 ms timeout.
                nRecvLen[0] = 76;
                int err = readPPCSData(sessionHandle, (byte) 0x03, mReadBuff, 0, mDestBuff, nRecvLen, 20);
                Logger.warn("core_", "readP2PData ret = " + err);
                if (err == 0) {
                    SpeakHeader msgHeader = new SpeakHeader();
                    Logger.warn("core_", "readP2PData mDestBuff = " + maxReadBuffer);
                    msgHeader.setData(mReadBuff);
                    String hexString = Integer.toHexString(msgHeader.sync_code);
                    // Only headers carrying this sync code are accepted. Any other data is skipped
                    // and the next 76 bytes are read as a fresh header.
                    if ("ff0001a7".equalsIgnoreCase(hexString)) {
                        nRecvLen[0] = msgHeader.media_length;
                    } else {
                        continue;
                    }
                    // The body is written right after the header at offset 76, so mReadBuff ends
                    // up holding header plus payload contiguously.
                    err = readPPCSData(sessionHandle, (byte) 0x03, mReadBuff, 76, mDestBuff, nRecvLen, 150);
                    Logger.warn("core_", "readP2PData2 ret = " + err + " tmp_iReadLength[0]" + nRecvLen[0]);
                    if (err == 0) {
                        //P2P数据投递
                        if (nRecvLen[0] > 0 && nRecvLen[0] < ConstantsCore.lMaxVideoBuff) {
                            if (forwardEnabled) {
                                // The length passed on is the body length plus 76, so the header
                                // bytes travel with the data.
                                P2PNewDev.this.audioBuffer.putData(mReadBuff, nRecvLen[0] + 76);
                            }
                        }
                    }
                }
            }
            // The task removes its own map entry when it stops, so a new AudioTask for the same
            // did can be registered.
            P2PNewDev.this.m_mapAudioTask.remove(deviceId);
        }

        /**
         * Reads exactly nRecvLen[0] bytes from the channel into destBuff at the given offset, in
         * chunks of at most lMaxMemory, using magBuff as the scratch buffer for each PPCS_Read.
         * Returns 0 on success and leaves the byte count in nRecvLen[0]. On a hard error it
         * returns that error, and on overflow it returns ERR_TIMEOUT.
         */
        private int readPPCSData(int ppcstHandle, byte chanIndex, byte[] destBuff, int offset, byte[] magBuff, int[] nRecvLen, int timeout_tmp) {
            int nRet = 0;
            readLength = nRecvLen[0];
            remaining[0] = readLength;
            receivedLength = 0;
            emptyReads = 0;
            // A request of 0 bytes never enters the loop and returns 0 at once with nRecvLen[0] =
            // 0.
            while (receivedLength < readLength) {
                // PPCS_Read writes into magBuff, which is lMaxMemory long, so each chunk request
                // is capped at that size.
                if (remaining[0] > ConstantsCore.lMaxMemory) {
                    remaining[0] = ConstantsCore.lMaxMemory;
                    Logger.error(TAG, "readP2PVideoData:  " + remaining[0] + "  " + ConstantsCore.lMaxMemory + " nRet=" + lastRet + " in_iTimeOut_ms=" + timeout_tmp);
                    if (!running) {
                        Logger.error("test_location", "readP2PVideoData is Run isReadRun=" + running);
                        return lastRet;
                    }
                }
                nRet = PPCS_APIs.PPCS_Read(ppcstHandle, (byte) chanIndex, magBuff, remaining, timeout_tmp);
                lastRet = nRet;
                // A timeout is not treated as failure, because a partial or empty read simply
                // retries. Any other negative code ends the read and reports how many bytes
                // arrived before it.
                if (nRet < 0 && PPCS_APIs.ERROR_PPCS_TIME_OUT != nRet) {
                    nRecvLen[0] = receivedLength;
                    return nRet;
                } else {
                    // Each empty timeout counts toward a limit of 400. With the 20 ms header read
                    // that is roughly 8 s of silence before giving up.
                    if (remaining[0] == 0 && PPCS_APIs.ERROR_PPCS_TIME_OUT == nRet) {
                        if (++emptyReads > 400) {
                            nRecvLen[0] = receivedLength;
                            return nRet;
                        }
                        //如果线程终止，则直接跳出接受循环
                        if (!running) {
                            return nRet;
                        }
                    }
                    if (remaining[0] > 0) {
                        // This guards destBuff against overflow. With offset 76, the header plus
                        // the bytes received so far must stay within lMaxVideoBuff.
                        if (receivedLength + remaining[0] + offset > ConstantsCore.lMaxVideoBuff) {
                            Logger.error(TAG, "====nRecvSize>1024000");
                            return ERR_TIMEOUT;
                        }
                        System.arraycopy(magBuff, 0, destBuff, receivedLength + offset, remaining[0]);
                        receivedLength += remaining[0];
                        // The next request asks only for what is still missing. For example, with
                        // readLength 500 and 300 bytes received, it asks for 200.
                        remaining[0] = readLength - receivedLength;
                    } else {
                        // After an empty read, remaining[0] was overwritten by PPCS_Read, so the
                        // outstanding size is restored before retrying.
                        remaining[0] = readLength - receivedLength;
                        continue;
                    }

                }
            }
            nRecvLen[0] = receivedLength;
            return 0;
        }
    }



}
