package com.welteren.gcd10000.core.device;

import android.text.TextUtils;
import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.P2PInterface.P2POfflineListener;
import com.welteren.gcd10000.core.entity.CodeRate;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.VideoNode;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.recording.Logger;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_Session;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class P2PNewDev {

    private static final String logTag;

    public static final int ERR_TIMEOUT = -5000;

    /** 查询的搜索码 */
    public static final byte DEFAULT_SEARCH_CODE = 0x02;

    private static P2PNewDev instance;

    private static final int DEFAULT_STATE = 0;

    private static int sharedCount;

    private Class callbackClass;

    private Method dataCallbackMethod;

    private Method receiverMethod;

    public String recordPath;

    OnMp4ConvertOver mp4ConvertListener;

    public LinkedHashMap<String, DeviceSession> devices = new LinkedHashMap<>();

    public ConcurrentHashMap<String, AvDispatchTask> decodeTasks = new ConcurrentHashMap<>(16);

    public ConcurrentHashMap<String, SessionEntry> sessionEntries = new ConcurrentHashMap<>(16);

    public ConcurrentHashMap<String, PlaybackTask> commandTasks = new ConcurrentHashMap<>(4);

    public ConcurrentHashMap<String, P2POfflineListener> offlineListeners = new ConcurrentHashMap<>(4);

    public ConcurrentHashMap<String, PendingTask> pendingTasks = new ConcurrentHashMap<>(4);

    private String playbackChannel = "0";

    private FrameBuffer videoBuffer = new FrameBuffer();

    private int playMode = 0;

    public boolean closing = false;

    public ConcurrentHashMap<String, Integer> channelIds = new ConcurrentHashMap<>(16);

    public int playbackSpeed = 1;

    private int currentPlaybackSpeed = 1;

    /** 设备连接信息 */
    public class DeviceSession implements Serializable{
        private static final long serialVersionUID = -4742548729710406686L;
        /** 设备连接的传递句柄 */
        public int handleSession = -1;
        /** 设备号唯一标识 */
        public String did;
        /** 是否启动读线程 */
        public boolean isLoadThread = false;
        /** 设备会话信息 */
        public st_PPCS_Session ppcsSession = null;
        /** 设备连接的接收线程 */
        public ReceiveThread receiveThread = null;
        /** 视频通道监听对象集合 */
        public ConcurrentHashMap<String, IAVListener> avListeners = new ConcurrentHashMap<>();

        /**
         * clearData resets only the connection state and keeps the registered listeners. clear
         * also removes the listeners.
         */
        public void clearData() {
            this.handleSession = -1;
            this.ppcsSession = null;
            this.isLoadThread = false;
        }
		
		public void clear() {
            this.handleSession = -1;
            this.ppcsSession = null;
            this.isLoadThread = false;
			this.avListeners.clear();
        }

        @Override
        public String toString() {
            return "P2PVO [did=" + did + ", handleSession="
                    + handleSession + ", ppcsSession=" + ppcsSession
                    + ", avListeners=" + avListeners + "]";
        }

        @Override
        public boolean equals(Object obj) {
            // Two sessions are equal only when both have a did and the two dids are equal.
            return null != did && null != obj && did.equals(((DeviceSession) obj).did);
        }
    }

    /**
     * 接收设备端返回的最原始的数据
     */
    class ReceiveThread implements Runnable {

        private String did;

        private static final int BUFFER_SIZE = 256000;

        private int lastReadResult;

        private int expectedSize;

        private int receivedSize;

        private int timeoutCount;	// 超时的次数

        private Object callbackArgs[] = new Object[2];

        private int[] lengthHolder = new int[1];

        private DeviceSession device;

        public ReceiveThread(String did) {
            Logger.error(logTag, "---ThreadReceive create.  "+did);
            this.did = did;
        }

        @Override
        public void run() {
            // The session handle is read once when the thread starts. If the device is missing or
            // has no handle (-1), the thread exits without reading.
            device = devices.get(this.did);
            if(device == null){
                return;
            }
            final int sID = device.handleSession;
            if(sID == -1){
                return;
            }

            int[] pRead = new int[1];

            byte[] mData = new byte[BUFFER_SIZE];

            byte[] btSessionData = new byte[BUFFER_SIZE];

            // The 40 ms pause between packets limits how fast the command channel is polled.
            while (device.isLoadThread) {
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // 读取16字节的包头，偏移12处的4个字节为数据包长度
                pRead[0] = 16;
                byte chMedia = 0;
                int nRet = readP2PVideoData(sID, chMedia, mData, 0, btSessionData, pRead, 20);
                if (nRet == 0) {
                    pRead[0] = PublicFunction.byteToInt(mData, 12);
                    nRet = readP2PVideoData(sID, chMedia, mData, 16, btSessionData, pRead,20);
                    if (nRet == 0) {
                        // 全部数据读取完毕，调用回调接口
                        invokeDataCallback(device.did, mData);
                    }else{
                        // Error codes -12 and -13 refresh the cached search code for this device
                        // before the error is handled.
                        if (-12 == nRet || -13 == nRet) {
                            SearchCodeCache.getInstance().updateSearchCodeWhenTimeout(did);
                        }

                        if(handleCommandError(nRet)){
                            break;
                        }
                    }
                }else{
					if (-12 == nRet || -13 == nRet) {
						SearchCodeCache.getInstance().updateSearchCodeWhenTimeout(did);
					}

                    if(handleCommandError(nRet)){
                        break;
                    }
                }
            }

            Logger.error(logTag, "---ThreadReceive is exit.  " + did);

            // 删除离线接口
            if (offlineListeners.containsKey(did)) {
                offlineListeners.remove(did);
            }
        }

        /**
         * 处理命令通道返回错误信息
         * @param errorCode 错误码
         * @return 是否需要退出命令通道
         */
        private boolean handleCommandError(int errorCode){
            // -3 为读取超时
            if (errorCode != -3) {
                synchronized (instance) {
                    notifyReceiver("命令线程 " + "连接断开 did:" + did + " 错误码：" + errorCode);

                    if (offlineListeners.containsKey(did)) {
                        // 调用离线通知接口
                        Logger.error("core_", "offlineCallbackByError : " + errorCode);
                        offlineListeners.get(did).onOffline(errorCode);
                        offlineListeners.remove(did);
                    }else{
                        Logger.error("core_", "offlineCallbackByError null ");
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * 数据回调
         */
        protected void invokeDataCallback(String did, byte[] mData) {
            callbackArgs[0] = did;
            callbackArgs[1] = mData;
            try {
                dataCallbackMethod.invoke(callbackClass, callbackArgs);
            } catch (IllegalAccessException e) {
                Logger.error(logTag, "---ThreadReceive is IllegalAccessException.");
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                Logger.error(logTag, "---ThreadReceive is InvocationTargetException.");
                e.printStackTrace();
            }
        }

        /**
         * 读取数据
         */
        int readP2PVideoData(int sID, byte btMode, byte[] mData, int nOffset, byte[] btSessionData, int[] pRead, int in_iTimeOut_ms) {
            // pRead is both input and output. It carries in the number of bytes wanted and carries
            // back the number received, including on early error returns.
            expectedSize = pRead[0];
            lengthHolder[0] = pRead[0];
            receivedSize = 0;
            timeoutCount = 0;

            while (true) {
                if (receivedSize >= expectedSize){
                    break;
                }

                // Each single read is capped at lMaxMemory and at the size of the scratch buffer.
                // Larger packets are built up over several PPCS_Read calls.
                if (lengthHolder[0] > ConstantsCore.lMaxMemory) {
                    lengthHolder[0] = ConstantsCore.lMaxMemory;
                }
                if (lengthHolder[0] > btSessionData.length) {
                    lengthHolder[0] = btSessionData.length;
                }

                lastReadResult = PPCS_APIs.PPCS_Read(sID, btMode, btSessionData, lengthHolder, in_iTimeOut_ms);
                if (lastReadResult < 0 && lastReadResult != -3) {
                    pRead[0] = receivedSize;
                    return lastReadResult;
                }
                // Only a timeout that returned no bytes counts as idle. After 400 idle reads
                // (about 8 s at a 20 ms timeout), the partial count is returned.
                if (lengthHolder[0] == 0 && -3 == lastReadResult) {
                    ++timeoutCount;
                    if (timeoutCount > 400) {
                        pRead[0] = receivedSize;
                        return lastReadResult;
                    }
                    // Clearing isLoadThread stops the thread while it is waiting on an idle read,
                    // without waiting out the full 400 retries.
                    if (!device.isLoadThread) {
                        Logger.error("ThreadReceiveAction", "readP2PVideoData is Run isReadRun=" + device.isLoadThread + " in_iTimeOut_ms=" + in_iTimeOut_ms);
                        return lastReadResult;
                    }
                }

                final int nRecvSize = lengthHolder[0];
                if (nRecvSize > 0) {
                    int pos = nRecvSize + receivedSize + nOffset;
                    // A chunk that would overflow the destination buffer stops the read with
                    // ERR_TIMEOUT, not with a PPCS error code.
                    if (pos > ConstantsCore.lMaxVideoBuff || pos > mData.length || nRecvSize > btSessionData.length) {
                        Logger.error(logTag, "====nRecvSize>1024000");
                        return ERR_TIMEOUT;
                    }
                    System.arraycopy(btSessionData, 0, mData, pos - nRecvSize, lengthHolder[0]);
                    receivedSize += lengthHolder[0];
                    // The next read asks only for the bytes still missing, so the read stops
                    // exactly at the packet boundary.
                    lengthHolder[0] = expectedSize - receivedSize;
                } else {
                    lengthHolder[0] = expectedSize - receivedSize;
                }
            }
            pRead[0] = receivedSize;

            return 0;
        }
    }

    class PlaybackTask implements Runnable {
        private String did;
        private String cacheKey;
        public boolean isReadRun = true;
        private byte[] btSessionData;
        private int[] lengthHolder = new int[1];
        private long startTime = 0;
        private long connectTime = 0;
        private int frameIndex = 0;
        private int lastChannel = 0;
        private long lastSizeTime = 0;;
        private long lastTime = 0;
        private int nRet;
        private Object callbackArgs[] = new Object[1];
        public boolean playbackSynced = false;
        private int nRevSize;
        private int pReadLen;
        private BufferedOutputStream bufferedOutputStream;
        private int pReadLen_count;
        public Map<Integer, CodeRate> rateByChannel;

        public PlaybackTask(String did) {
            this.did = did;
            // The playback cache key is the device id with the fixed suffix _10000.
            cacheKey = did + "_" + 10000;
            rateByChannel = new HashMap<Integer, CodeRate>();
        }

        /**
         * Stream diagnostics are sent only when the Logger is configured and a receiver method is
         * set.
         */
        protected void invokeStreamCallback(String msg) {
            if (!Logger.isConfigured()) {
                return;
            }

            callbackArgs[0] = "readstream_ " + did + " " + msg;
            try {
                if (receiverMethod != null) {
                    receiverMethod.invoke(callbackClass, callbackArgs);
                }
            } catch (IllegalAccessException e) {
                Logger.error(logTag, "---ThreadReceive is IllegalAccessException.");
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                Logger.error(logTag, "---ThreadReceive is InvocationTargetException.");
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
			Logger.error("ThreadReadStream", "test_location 创建了码流接收线程: "+did);
            if (devices.get(did) == null) {
                Logger.error(logTag, "test_location ThreadReadStream P2PVO is null,0006,DID=" + did);
                isReadRun = false;
                commandTasks.remove(did);
                return;
            }

            // The session handle is taken once at startup. A missing device or an unconnected
            // handle (-1) removes this task from commandTasks straight away.
            final int sID = devices.get(did).handleSession;
            if(sID  == -1){
                Logger.error(logTag, "test_location ThreadReadStream handleSession is -1 "+did);
                isReadRun = false;
                commandTasks.remove(did);
                return;
            }

            int[] nRev = new int[1];
            byte[] btSessionData = new byte[ConstantsCore.lMaxMemory];
            byte[] mData = new byte[ConstantsCore.lMaxVideoBuff];

            Map<Integer, String> channelMap = new HashMap<Integer, String>();
            while (isReadRun) {
                int optionId = 1;
                nRev[0] = 32;
                int nRet = readP2PVideoData(sID, (byte) optionId, mData, 0, btSessionData, nRev, 20);
                if (nRet == 0) {
                    RealMediaHeader item = new RealMediaHeader();
                    item.setData(mData);// 设置帧头信息
                    if ((item.resevered[2] & 0x01) != 0) {
                        item.frameTypeSmartP = true;
                    }
                    if ((item.resevered[2] & 0x02) != 0) {
                        item.frameTypeIgnore = true;
                    }
                    String head = Integer.toHexString(item.sync_code);
                    // A header whose sync word is neither the live marker (ff0001a5) nor the
                    // playback marker (ff0001a6) means the stream is misaligned. In that case the
                    // header bytes are searched for a sync word to realign on.
                    if (!"ff0001a5".equalsIgnoreCase(head) && !"ff0001a6".equalsIgnoreCase(head)) {
                        int index = findHeaderOffset(mData);
                        // An offset of 0 means no usable sync word was found in the header, so
                        // these 32 bytes are dropped and the next header is read.
                        if (index == 0) {
                            continue;
                        }
                        nRev[0] = index;
                        byte[] tmp = new byte[ConstantsCore.lMaxVideoBuff];
                        // The 32-byte header read is assumed to hold the sync word at index, so
                        // the bytes from index to the end of that header are kept and moved to the
                        // front. For example, with index 10, 22 bytes are kept and index (10) more
                        // bytes are read after them, which makes 32 header bytes again.
                        int count = 32 - index - 4 + 4;
                        System.arraycopy(mData, index, tmp, 0, count);
                        System.arraycopy(tmp, 0, mData, 0, ConstantsCore.lMaxVideoBuff);
                        // nRev[0] was set to index just above, so this read tops the shifted
                        // header back up to 32 bytes, starting at offset count.
                        nRet = readP2PVideoData(sID, (byte) optionId, mData, count, btSessionData, nRev, 20);
                        if (nRet != 0) {
                            invokeStreamCallback("head error:" + nRet);
                            if(handleReadError(nRet)){
                                break;
                            }
                            continue;
                        }
                        item.setData(mData);
                    }
                    nRev[0] = item.media_length;
                    // The body goes straight after the 32-byte header, so mData ends up holding
                    // header plus payload. That is why frames are queued or buffered with length
                    // nNum + 32. The longer 150 ms timeout applies only to the body.
                    nRet = readP2PVideoData(sID, (byte) optionId, mData, 32, btSessionData, nRev, 150);
                    if(handleReadError(nRet)){
                        break;
                    }

                    String channelKey = channelMap.get(item.channel);
                    if (channelKey == null) {
                        channelKey = did + "_" + item.channel;
                        channelMap.put(item.channel, channelKey);
                    }
                    // Frames are handled only for channels registered in channelIds. Frames for
                    // any other channel are read to keep the stream aligned and then thrown away.
                    if (channelIds.get(channelKey) != null) {
                        if (nRet != 0) {
                            invokeStreamCallback("body error:" + nRet);
                        } else {
                            int nNum = nRev[0];
                            int validSize = 0;

                            // The payload length comes from the device. A value of 0, a negative
                            // value, or one too large to fit the video buffer skips the frame
                            // without stopping the thread.
                            if (nNum <= 0 || nNum >= ConstantsCore.lMaxVideoBuff) {
                                continue;
                            }


                            if (channelKey != null) {
                                AvDispatchTask task = decodeTasks.get(channelKey);
                                // After a playback seek or sync, frames already queued are stale.
                                // The queue is cleared once, and the pending speed is applied and
                                // then reset to 1, so the next frames do not clear it again.
                                if (task != null && 1 == playMode && playbackSynced) {
                                    task.decoder.removeAll();
                                    playbackSynced = false;
                                    updateCurPlayB(playbackSpeed);
                                    playbackSpeed = 1;
                                    Logger.error(logTag,
                                            "m_fifoVideo.removeAll() and playbackSpeed:" + currentPlaybackSpeed);
                                }
                            }

                            switch (item.frametype) {
                                case 8:// 音频帧
                                    if (1 == playMode) {
                                        // In playback, only audio from the selected
                                        // playbackChannel is buffered. A channel string that
                                        // cannot be parsed means no audio is buffered.
                                        if (!TextUtils.isEmpty(playbackChannel)) {
                                            try {
                                                int channelId = Integer.parseInt(playbackChannel);
                                                if (channelId == item.channel) {
                                                    videoBuffer.put(mData, nNum + 32);
                                                }
                                            } catch (Exception e) {

                                            }
                                        }
                                    } else {
                                        videoBuffer.put(mData, nNum + 32);
                                    }
                                    validSize = nNum + 32;
                                    // 多发音频播放
                                    if (closing) {
                                        dispatchAudioFrame(mData, nRev);
                                    }
                                    break;
                                case 1:// 关键帧
                                case 2:// 视频帧
                                    // One dispatch task is created per channel key when its first
                                    // video frame arrives. Playback uses a queue size of 300 and
                                    // live uses 60. If channelIds.get returns null, unboxing it
                                    // throws, and the exception is caught and logged.
                                    if (null == decodeTasks.get(channelKey)) {
                                        try {
                                            if (1 == playMode) {
                                                decodeTasks.put(channelKey,
                                                        new AvDispatchTask(channelKey, did, item.channel, 300, channelIds.get(channelKey), cacheKey));
                                            } else {
                                                Logger.error("core_", "FIFODecode create");
                                                decodeTasks.put(channelKey,
                                                        new AvDispatchTask(channelKey, did, item.channel, 60, channelIds.get(channelKey), cacheKey));
                                            }
                                            DevicesManage.getInstance().cachedThreadPool.execute(decodeTasks.get(channelKey));
                                        } catch (Exception e) {
                                            Logger.error("core_", "FIFODecode Integer.intvalue error");
                                        }
                                    }
                                    AvDispatchTask decodeTask = decodeTasks.get(channelKey);
                                    if (decodeTask != null) {
                                        // The first key frame on channel 0 in live mode reports
                                        // how long the stream took to open. It uses the timestamps
                                        // in cmdMap and connMap and then removes them, so the time
                                        // is reported only once per open.
                                        if (0 == playMode && item.frametype == 0x01) {
                                            if (null != DevicesManage.getInstance().cmdMap.get(did)) {
                                                if (item.channel == 0 && Logger.isConfigured()) {
                                                    long currentTimeMillis = System.currentTimeMillis();
                                                    long firstFrameDiff = currentTimeMillis - DevicesManage.getInstance().cmdMap.get(did);
                                                    invokeStreamCallback(" IFrame 开流耗时" + firstFrameDiff);
                                                    DevicesManage.getInstance().cmdMap.remove(did);

                                                    if (null != DevicesManage.getInstance().connMap.get(did)) {
                                                        long connDiff = currentTimeMillis - DevicesManage.getInstance().connMap.get(did);
                                                        invokeStreamCallback(" 连接开流总耗时" + connDiff);
                                                        DevicesManage.getInstance().connMap.remove(did);
                                                    }
                                                }
                                            }
                                        }

                                        // Each frame goes to the decoder only when its sync marker
                                        // matches the current mode: a5 for live (playMode 0) and
                                        // a6 for playback (playMode 1). Frames left over from the
                                        // other mode are logged and dropped.
                                        if (0 == playMode && "ff0001a5".equalsIgnoreCase(head)
                                                || 1 == playMode && "ff0001a6".equalsIgnoreCase(head)) {
                                            decodeTask.decoder.add(new VideoNode(item, mData, nNum));
                                        } else {
                                            Logger.error("core_", "receive sync not match cur playback:" + playMode);
                                        }
                                    }
                                    validSize = nNum + 32;
                                    // 多发音视频播放
                                    if (closing) {
                                        dispatchVideoFrame(item, mData, nRev);
                                    }
                                    break;
                            }

                            CodeRate rate = rateByChannel.get(item.channel);
                            if (rate == null) {
                                rate = new CodeRate();
                                // A new entry records its start time when it is created. Later
                                // frames only add to the byte total, so the rate is measured over
                                // the time since the first frame.
                                rate.setSumSize(validSize);
                                rate.setLastLong(System.currentTimeMillis());
                                rateByChannel.put(item.channel, rate);
                            } else {
                                rate.setSumSize(rate.getSumSize() + validSize);
                            }
                            // 通道1的码率另计入10003
                            if (item.channel == 1) {
                                rate = rateByChannel.get(10003);
                                if (rate == null) {
                                    rate = new CodeRate();
                                    rate.setSumSize(validSize);
                                    rate.setLastLong(System.currentTimeMillis());
                                    rateByChannel.put(10003, rate);
                                } else {
                                    rate.setSumSize(rate.getSumSize() + validSize);
                                }
                            }
                        }
                    }
                } else {
                    if(handleReadError(nRet)){
                        break;
                    }
					invokeStreamCallback("head error:" + nRet);
                }
            }

            // 删除离线接口
            if (offlineListeners.contains(did)) {
                offlineListeners.remove(did);
            }

            // The task always removes itself from commandTasks on exit, so a new stream task can
            // be started for the same device.
            commandTasks.remove(did);
			Logger.error("ThreadReadStream", "test_location 码流接收线程销毁了: "+did);
        }

        /**
         * 处理读取码流出错信息
         * @param errorCode 错误码
         * @return 是否需要退出码流通道
         */
        private boolean handleReadError(int errorCode){
            // -3 为读取超时
            if(-3 == errorCode || 0 == errorCode){
                return false;
            }
            // Both the command thread and the stream thread lock on the singleton. This makes sure
            // only one of them calls and removes a device's offline listener.
            synchronized (instance) {
                invokeStreamCallback("码流线程 " + "连接断开 did:" + did + " 错误码：" + errorCode);

                if (offlineListeners.containsKey(did)) {
                    // 调用离线通知接口
                    Logger.error("core_", "offlineCallbackByError : " + errorCode);
                    offlineListeners.get(did).onOffline(errorCode);
                    offlineListeners.remove(did);
                }
                return true;
            }
        }

        private void startRecording(){
            try {
                Logger.debug("core_", "recorePrepare");
                // The file is opened in append mode, and the local file header is written first.
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(recordPath, true));
                bufferedOutputStream.write(ConstantsCore.LOCAL_FILE_HEAD);
                bufferedOutputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void saveRecord(byte[] mData, int offset, int imageLength){
            if (recordPath != null) {
                Logger.debug("core_", "saveRecord");
                try {
                    bufferedOutputStream.write(mData, offset, imageLength);
                    bufferedOutputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        private void stopRecording(){
            if (bufferedOutputStream != null) {
                Logger.debug("core_", "saveRecordOver");
                try {
                    bufferedOutputStream.close();
                    // After the record file is closed, it is handed off to be converted to MP4.
                    convertPreviewToMp4(recordPath, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // Stopping with no open stream reports failure to the MP4 listener, if one is set.
                Logger.error("core_", "saveRecordOver mp4OverListener onFail");
                if (mp4ConvertListener != null) {
                    mp4ConvertListener.onFail();
                }
            }
        }

        /**
         * 读取视频数据
         * @param sID 会话ID
         * @param btMode 通道类型
         * @param mData 读取到的数据
         * @param nOffset 偏移量
         * @param btSessionData 会话数据
         * @param pRead 接收的数据长度 作为 传入参数:期望读取的字节数，作为传出参数：实际成功接收到的字节个数
         * @param in_iTimeOut_ms 超时时间
         * @return 读取的结果
         */
        private int readP2PVideoData(int sID, byte btMode, byte[] mData,
                                   int nOffset, byte[] btSessionData, int[] pRead, int in_iTimeOut_ms) {
            pReadLen = pRead[0];

            // 接收数据长度
            lengthHolder[0] = pReadLen;

            nRevSize = 0;
            pReadLen_count = 0;

            while (true) {
                if (nRevSize >= pReadLen){
                    break;
                }

                // Requests larger than lMaxMemory are trimmed to fit the scratch buffer. The rest
                // is fetched in later passes of the loop.
                if (lengthHolder[0] > ConstantsCore.lMaxMemory) {
                    lengthHolder[0] = ConstantsCore.lMaxMemory;
                    Logger.error(logTag, "readP2PVideoData:  " + lengthHolder[0] + "  " + ConstantsCore.lMaxMemory
                            + " nRet=" + nRet + " in_iTimeOut_ms=" + in_iTimeOut_ms);
                    if (!isReadRun) {
                        Logger.warn("test_location", "readP2PVideoData is Run isReadRun="+isReadRun);
                        return nRet;
                    }
                }

                nRet = PPCS_APIs.PPCS_Read(sID, btMode, btSessionData, lengthHolder, in_iTimeOut_ms);
                if (nRet < 0 && nRet != -3) {
                    pRead[0] = nRevSize;
                    Logger.warn("test_location", "readP2PVideoData nRet="+nRet);
                    return nRet;
                }
                if (lengthHolder[0] == 0 && -3 == nRet) {
                    ++pReadLen_count;
                    // After 400 empty timeouts the read gives up, and pRead reports how much data
                    // arrived.
                    if (pReadLen_count > 400) {
                        pRead[0] = nRevSize;
                        Logger.warn("test_location", "readP2PVideoData ERROR_PPCS_TIME_OUT 400");
                        return nRet;
                    }
                    if (!isReadRun) {
                        Logger.warn("test_location", "readP2PVideoData is Run isReadRun="+isReadRun+" in_iTimeOut_ms="+in_iTimeOut_ms);
                        return nRet;
                    }
                }
                int nRecvSize = lengthHolder[0];
                if (nRecvSize > 0) {
                    // Data past lMaxVideoBuff would overflow mData, so the read returns
                    // ERR_TIMEOUT instead of copying it.
                    if (nRecvSize + nRevSize + nOffset > ConstantsCore.lMaxVideoBuff) {
                        Logger.error(logTag, "====nRecvSize>1024000");
                        return ERR_TIMEOUT;
                    }
                    System.arraycopy(btSessionData, 0, mData, (nRecvSize + nRevSize + nOffset) - nRecvSize, lengthHolder[0]);
                    nRevSize += lengthHolder[0];

                    // 设置每次读取的数据长度
                    lengthHolder[0] = pReadLen - nRevSize;
                } else {
                    lengthHolder[0] = pReadLen - nRevSize;
                }
            }
            pRead[0] = nRevSize;

            return 0;
        }
    }
}
