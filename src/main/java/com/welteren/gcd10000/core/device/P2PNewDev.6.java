package com.welteren.gcd10000.core.device;

import android.media.AudioTrack;
import com.welteren.core.FfmpegIF;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.P2POfflineListener;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.VideoNodeByLocalPlayBack;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.recording.Logger;
import com.p2p.h265_api.HWH265_APIs;
import com.p2p.h265_api.HWH265_GetWidth_APIs;
import com.p2p.pppp_api.st_PPCS_Session;
import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class P2PNewDev {
    private final static String TAG = "P2PNewDev";
    private static final int STATE_IDLE = 0;
    public static final int ERR_TIMEOUT = -5000;
    private static P2PNewDev instance;
    private Class targetClass;
    private LinkedHashMap<String, Integer> keyIndexMap;
    public ConcurrentHashMap<String, AvDispatchTask> decodeTasks = new ConcurrentHashMap<>(16);
    public ConcurrentHashMap<String, EasyCamDecodeTask> audioDecoders = new ConcurrentHashMap<>(16);

    public ConcurrentHashMap<String, P2POfflineListener> offlineListeners = new ConcurrentHashMap<>(4);
    private boolean playing = false;

    private String channelKey = "0";
    private AudioTrack audioTrack = null;
    private ConcurrentHashMap<String, IAVListener> avListenersByDid;
    private boolean isReady;

    class VideoDecodeThread extends Thread
    {

        boolean running = false;
        private int width = 0;
        private int height = 0;
        public boolean firstFrame = true;

        public boolean waitingIFrame = true;
        private com.welteren.gcd10000.core.device.FrameQueue frameQueue;
        private String deviceUid;
        private String deviceKey; // key值用来区分哪个设备
        private int channelId;    // 通道
        private String decodeKey; // 解码键值

        private int decoderIndex;//解码器编号

        private String decoderKey;//H.264解码器编号

        public VideoDecodeThread(String did, String strDID, int channelId, int queue
        )
        {
            frameQueue = new com.welteren.gcd10000.core.device.FrameQueue(queue);
            this.deviceKey = new String(did);
            this.deviceUid = new String(strDID);
            this.channelId = channelId;
            this.decoderIndex = 0;
            this.decoderKey = String.valueOf(decoderIndex);
            decodeKey = strDID + "_10000";

            startRunning();
        }

        @Override
        public void run()
        {
            startTime = System.currentTimeMillis();
            while (running)
            {
                try
                {
                    if(frameQueue.isEmpty()){
                        Thread.sleep(20);
                        continue;
                    }
                    if(isReady){
                        Thread.sleep(20);
                        continue;
                    }
                    // 先等待I帧，再等缓冲足够的帧后开始连续解码
                    if(firstFrame)
                    {
                        if(waitingIFrame)
                        {
                            VideoNodeByLocalPlayBack node = frameQueue.take();
                            int nframeType =node.m_header.frametype;
                            if (nframeType == 1){
                                processFrame(node.m_header,node.pAVData,node.nAVDataSize);
                                waitingIFrame = false;
                            }
                            continue;
                        }
                        else{

                            if(frameQueue.count()<5)
                            {
                                Thread.sleep(20);
                                continue;
                            }else{
                                firstFrame = false;
                            }
                        }
                    }
                    currentNode = frameQueue.take();

                    if (currentNode != null)
                    {
                        processFrame(currentNode.m_header, currentNode.pAVData, currentNode.nAVDataSize);
                    }

                }
                catch (Exception e)
                {

                    Logger.error(TAG, e.getMessage());

                }
            }
            deleteH265Decoder();
            release();
            DevicesManage.getInstance();
            DevicesManage.mSettingListener.retLocalPlaybackFinish();

        }

        public void startRunning()
        {
            running = true;
        }

        public void stopRunning()
        {
            running = false;
        }

        public void release()
        {
            frameQueue.clear();
            frameQueue = null;
            yuvBuffer = null;
        }

        private void deleteH265Decoder()
        {
            if(ConstantsCore.m_nInitH265DecoderMore[decoderIndex]!=-1)
            {
                int ret = HWH265_APIs.delete(decoderIndex);
                if (ret == 0)
                {
                    ConstantsCore.m_nInitH265DecoderMore[decoderIndex] = -1;
                    Logger.error(TAG, "销毁H265解码器：" + deviceKey + "  " + decoderIndex);

                }
            }

        }


        private int reserved;
        private int type;
        private int tvSec;
        private int tvMsec;
        private int yuvSize;
        private int[] decodeInfo = new int[4]; // 解码输出信息
        private byte[] yuvBuffer = new byte[0];
        private boolean decodeFailed = false;
        public long prevFrameTimeMs = 0;
        private long frameTimeMs = 0;
        private long startTime = 0;
        private long lastTime = 0;
        private int sleepTime = 0;
        private int waitTime = 0;
        private int interval = 0;
        private int delay = 0;
        private int lastFrameNo = 0;
        private VideoNodeByLocalPlayBack currentNode;
        private int[] dimensions = new int[2];
        private int flag = 0;
        private int localFlags = 0;
        private int decodedLength = -1;
        private Set<Map.Entry<String, IAVListener>> entrySet;
        private String entryKey;

        private int fail = 0;

        private IAVListener entryListener;
        private Integer spsOffset = new Integer(0);
        private Integer spsLength = new Integer(0);
        private Integer spsExtra = new Integer(0);
        private int mediaLength;
        private int[] spsInfo = new int[3];


        private void processFrame(RealMediaHeader realMediaHeader, byte[] pData, int nDataLen) {
            reserved = realMediaHeader.getResevered()[0];
            tvSec = realMediaHeader.getTv_sec();
            tvMsec = realMediaHeader.getTv_msec();
            frameTimeMs = tvSec * 1000L + (tvMsec / 1000L);
            type = realMediaHeader.frametype;
            switch (realMediaHeader.codec_id) {
                case 78://H264
                    if (!decodeFailed || realMediaHeader.frametype == 1) {
                        decodeFailed = false;
                        mediaLength = realMediaHeader.getMedia_length();
                        if (mediaLength > 0) {
                            try {
                                if (realMediaHeader.frametype == 1) {
                                    int ret = HWH265_GetWidth_APIs
                                            .getSpsInfoFromFrame(pData, nDataLen, spsInfo, 78);
                                    this.spsOffset = Integer.valueOf(spsInfo[0]);
                                    this.spsLength = Integer.valueOf(spsInfo[1]);
                                    this.spsExtra = Integer.valueOf(spsInfo[2]);

                                    if (ret >= 0) {
                                        Arrays.fill(dimensions, 0);

                                        ret = HWH265_GetWidth_APIs
                                                .h264ParseSequenceParameterSet(pData, this.spsLength, dimensions, this.spsOffset);
                                        if (ret < 0) {
                                            return;
                                        }
                                        this.width = dimensions[0];
                                        this.height = dimensions[1];
                                    }
                                    if (prevFrameTimeMs == 0) {
                                        startTime = System.currentTimeMillis();
                                    }
                                    if (width <= 0 || height <= 0) {
                                        //默认值
                                        this.width = 1920;
                                        this.height = 1080;
                                    }
                                }
                                if (width <= 0 || height <= 0) {
                                    return;
                                }
                                yuvSize = width * height;
                                yuvSize = yuvSize * 3 / 2;
                                if (yuvBuffer.length != yuvSize) {
                                    yuvBuffer = new byte[yuvSize];
                                }
                                //h264解码
                                decodedLength = FfmpegIF.DecodingNewYUVWithStringChannel(decoderKey, yuvBuffer, yuvSize, pData, mediaLength, decodeInfo);
                                if (decodedLength <= 0) {
                                    decodeFailed = true;
                                    mediaLength = 0;
                                    fail++;
                                    if (fail >= 5) {
                                        FfmpegIF.DecodeReleaseWithStringChannel(decoderKey);
                                        ConstantsCore.m_nInitH264DecoderMore[decoderIndex] = FfmpegIF.DecodeInitWithStringChannel(decoderKey, 640, 360, 28);
                                    }
                                    return;
                                }
                                fail=0;
                                if(width!=decodeInfo[0]||height!=decodeInfo[1])
                                {
                                    width = decodeInfo[0];
                                    height = decodeInfo[1];
                                }


                                lastTime = System.currentTimeMillis();
                                if (prevFrameTimeMs != 0) {
                                    interval = (int) (frameTimeMs - prevFrameTimeMs);
                                    if (interval <= 0) {
                                        interval = 40;
                                    }

                                }

                                if (prevFrameTimeMs == 0 || interval > 1000) {
                                    interval = 40;
                                }

                                if (realMediaHeader.getFrameno() != lastFrameNo + 1) {
                                    interval = 0;
                                    delay = 0;
                                }

                                lastFrameNo = realMediaHeader.getFrameno();
                                prevFrameTimeMs = frameTimeMs;
                                delay = (int) (lastTime - startTime - sleepTime);
                                if (delay > 1000) {
                                    delay = 40;
                                }
                                // 重置计时器
                                startTime = System.currentTimeMillis();
                                // 按帧时间间隔控制播放节奏
                                if (interval > delay + waitTime) {
                                    sleepTime = (interval - delay - waitTime);
                                    Thread.sleep(sleepTime);
                                    waitTime = 0;
                                } else {
                                    waitTime = waitTime + delay - interval;
                                    sleepTime = 0;
                                    if (waitTime > 1000) {
                                        waitTime = 0;
                                    }
                                }
                                dispatchFrame(deviceUid, channelId, pData, mediaLength, type, width, height, flag, 78, tvSec, (byte) reserved, localFlags, yuvBuffer);

                            } catch (Exception e) {
                                Logger.error(TAG, e.toString());
                            }

                        }
                    }
                    break;
                case 80://H265
                    if (ConstantsCore.m_nInitH265DecoderMore[decoderIndex] == -1 && realMediaHeader.frametype != 1) {
                        Logger.debug(TAG, "clear not I frame data key=" + deviceKey + ",framteType=" + realMediaHeader.frametype);
                    } else {
                        if (!decodeFailed || realMediaHeader.frametype == 1) {
                            decodeFailed = false;
                            if (type == 1) {
                                HWH265_GetWidth_APIs
                                        .getSpsInfoFromFrame(pData, nDataLen, spsInfo, 80);
                                this.spsOffset = Integer.valueOf(spsInfo[0]);
                                this.spsLength = Integer.valueOf(spsInfo[1]);
                                this.spsExtra = Integer.valueOf(spsInfo[2]);

                                Arrays.fill(dimensions, 0);

                                HWH265_GetWidth_APIs.h265ParseSequenceParameterSet(pData,
                                        this.spsLength, dimensions, this.spsOffset);
                                if (ConstantsCore.m_nInitH265DecoderMore[decoderIndex] == -1) {
                                    ConstantsCore.m_nInitH265DecoderMore[decoderIndex] = HWH265_APIs.createWithChannel
                                            (decoderIndex, dimensions[0], dimensions[1]);
                                    this.width = dimensions[0];
                                    this.height = dimensions[1];
                                } else {
                                    if (dimensions[0] != width || dimensions[1] != height) {
                                        HWH265_APIs.delete(decoderIndex);
                                        ConstantsCore.m_nInitH265DecoderMore[decoderIndex] = -1;
                                        ConstantsCore.m_nInitH265DecoderMore[decoderIndex] = HWH265_APIs
                                                .createWithChannel(decoderIndex, dimensions[0], dimensions[1]);
                                        this.width = dimensions[0];
                                        this.height = dimensions[1];
                                    }
                                }
                                if (prevFrameTimeMs == 0) {
                                    startTime = System.currentTimeMillis();
                                }
                            }

                            // 每帧只解码一次
                            for (int frameLength = realMediaHeader.getMedia_length(); frameLength > 0; frameLength = 0) {
                                try {
                                    if (width <= 0) {
                                        return;
                                    }
                                    if (height <= 0) {
                                        return;
                                    }


                                    yuvSize = width * height;
                                    yuvSize = yuvSize * 3 / 2;

                                    if (yuvBuffer.length != yuvSize) {
                                        yuvBuffer = new byte[yuvSize];
                                    }

                                    int length = HWH265_APIs.decodeAU(decoderIndex, pData, frameLength, yuvBuffer, yuvSize, decodeInfo);

                                    if (length <= 0) {
                                        Logger.error(TAG, "no decode data");
                                        decodeFailed = true;
                                        break;
                                    }

                                    if (decodeInfo[0] > 0) {
                                        if (width != decodeInfo[0] || height != decodeInfo[1]) {
                                            Logger.error(TAG, "bmp width and height,change=" + decodeInfo[2]);
                                            break;
                                        }
                                    }

                                    lastTime = System.currentTimeMillis();
                                    if (prevFrameTimeMs != 0) {
                                        interval = (int) (frameTimeMs - prevFrameTimeMs);
                                        if (interval <= 0) {
                                            interval = 40;
                                        }
                                    }
                                    if (prevFrameTimeMs == 0 || interval > 1000) {
                                        interval = 40;
                                    }

                                    if (realMediaHeader.getFrameno() != lastFrameNo + 1) {
                                        interval = 0;
                                        delay = 0;
                                    }
                                    lastFrameNo = realMediaHeader.getFrameno();
                                    prevFrameTimeMs = frameTimeMs;
                                    delay = (int) (lastTime - startTime - sleepTime);
                                    if (delay > 1000) {
                                        delay = 40;
                                    }
                                    // 重置计时器
                                    startTime = System.currentTimeMillis();
                                    // 按帧时间间隔控制播放节奏
                                    if (interval > delay + waitTime) {
                                        sleepTime = (interval - delay - waitTime);

                                        Thread.sleep(sleepTime);
                                        waitTime = 0;
                                    } else {
                                        waitTime = waitTime + delay - interval;
                                        sleepTime = 0;
                                        if (waitTime > 1000) {
                                            waitTime = 0;
                                        }
                                    }
                                    dispatchFrame(deviceUid, channelId, pData, frameLength, type, width, height, flag, 80, tvSec, (byte) reserved, localFlags, yuvBuffer);


                                } catch (Exception e) {
                                    Logger.error(TAG, e.toString());
                                }

                            }
                        }
                    }
                    break;
            }
        }

        /**
         * 发送给回调
         */
        public void dispatchFrame(String did, int channelid,
                                  byte[] data, int datalength, int type, int width,
                                  int height, int flag, int nCodecID, int sec,
                                  byte cPlayBackFlagByte, int flags, byte[] yuvData) {

            entrySet = avListenersByDid.entrySet();
            for (Map.Entry<String, IAVListener> entry : entrySet) {
                entryKey = entry.getKey();
                if (!entryKey.contains(deviceKey)
                        && !entryKey.contains(decodeKey)) {
                    continue;
                }
                entryListener = entry.getValue();
                entryListener.updateMoreDataAVInfo(did, channelid, data,
                        datalength, type, width, height, flag, nCodecID);
                entryListener.updateMoreDataAVInfoDate(did, channelid, sec,
                        cPlayBackFlagByte);
                entryListener.updateMoreYUVFrame(did, channelid, yuvData, width, height,
                        flags, deviceKey);
            }
        }

    }


    public class DeviceSession implements Serializable {
        private static final long serialVersionUID = -4742548729710406686L;

        public st_PPCS_Session ppcsSession;

        public String did;
        public int handleSession = -1;

        public ConcurrentHashMap<String, IAVListener> avListeners = new ConcurrentHashMap<String, IAVListener>();

        public boolean isLoadThread = false;

        public void clearData() {
            handleSession = -1;
            ppcsSession = null;
            isLoadThread = false;
        }

        public  ReceiveThread receiveThread = null;


        public void clear() {
            handleSession = -1;
            ppcsSession = null;
            isLoadThread = false;
            avListeners.clear();
        }



        @Override
        public String toString() {
            return "P2PVO [did=" + did + ", handleSession=" + handleSession + ", ppcsSession=" + ppcsSession + ", avListeners=" + avListeners
                    + "]";
        }

        @Override
        public boolean equals(Object o) {
            return did != null && o != null && did.equals(((DeviceSession) o).did);
        }

    }
}
