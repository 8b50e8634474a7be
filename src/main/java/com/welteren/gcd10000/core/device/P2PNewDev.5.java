package com.welteren.gcd10000.core.device;
import android.media.AudioTrack;
import android.text.TextUtils;

import com.welteren.core.AdpcmCodec;
import com.welteren.core.Mp4V2Converter;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.IFileDownloadListener;
import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.P2PInterface.OnRecordingListener;
import com.welteren.gcd10000.core.P2PInterface.P2POfflineListener;
import com.welteren.gcd10000.core.entity.LocalAudioNode;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.recording.Logger;
import com.linkwil.easycamsdk.IEasyCamMp4Stream;
import com.linkwil.easycamsdk.IEasyCamStreamListener;
import com.p2p.h265_api.HWH265_GetWidth_APIs;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_Session;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class P2PNewDev {
    private static final String TAG;
    public static final int ERR_BUFFER_OVERFLOW = -5000;
    public static final byte CHANNEL_2 = 2;
    private static final byte[] KEY_TABLE;
    private static P2PNewDev instance = null;
    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;
    private static int counter;
    public int channel;
    private int frameCountA = 0;
    private int errorCount = 0;
    public LinkedHashMap<String, DeviceSession> devices = new LinkedHashMap<>();
    public ConcurrentHashMap<String, P2POfflineListener> offlineListeners = new ConcurrentHashMap<>(4);
    public ConcurrentHashMap<String, IFileDownloadListener> downloadListeners;
    private FileReadTask decodeThread;
    public ConcurrentHashMap<String, EasyCamDecodeTask> audioDecoders = new ConcurrentHashMap<>(16);
    private AudioPlayThread3 audioThread2 = null;
    private OnRecordingListener recordingListener;
    private boolean audioInitSent = false;
    private BufferedOutputStream logStream;
    private AudioQueue audioPlayer;
    private int lastYuvSize = -1;
    private IEasyCamStreamListener easyCamStreamListener;
    private int audioLimitChannel = -1;
    public IEasyCamMp4Stream mp4Stream;
    Set<Integer> channelSet;
    OnMp4ConvertOver mp4ConvertListener;
    private boolean optionEnabled = false;
    private int playMode = 0;
    public boolean closing = false;
    public boolean statusFlag = false;
    public int playbackSpeed = 1;
    private int currentPlaybackSpeed = 1;
    private boolean isSeeking = false;
    private boolean isStopping = false;
    public boolean addressChanged = false;
    public String lanAddress = "";
    public boolean isBackPlayback = false;
    private boolean frameSeen = false;
    private boolean isVideoOn = false;
    private long lastActivityTime = 0L;

    /**
     * Progress is forwarded only for channels in channelSet. At exactly 100, the recorded file is
     * handed to a pooled task for deletion, but only when both names are known.
     */
    public void onMp4Progress(int nChannel, double progress, String slaveName, String recdFile) {
        Logger.debug("onProgress_", "index:" + nChannel + " progress:" + progress);
        if (this.channelSet != null && this.channelSet.contains(Integer.valueOf(nChannel))) {
            if (this.mp4ConvertListener != null) {
                this.mp4ConvertListener.onProgress((int) progress);
            }
            if (progress == 100.0d && slaveName != null && recdFile != null) {
                P2PNewDev p2pNewDev = this;
                DevicesManage.getInstance().cachedThreadPool.execute(new P2PFileDeleteTask(p2pNewDev, nChannel, recdFile, slaveName));
            }
        }
    }

    /**
     * Stream bytes are appended to logStream until addressChanged is set. That flag ends the
     * stream: the converter for the channel is destroyed, onMp4End is signalled, and the log is
     * closed.
     */
    public void onMp4Stream(int nChannel, double startTime, byte[] buf, long bufSize, long timeSize) {
        Logger.error(TAG, "onMp4Stream index:" + nChannel + " len:" + bufSize);
        try {
            if (this.logStream != null && !this.addressChanged) {
                this.logStream.write(buf, 0, buf.length);
                this.logStream.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (this.addressChanged) {
            Logger.error(TAG, "onMp4Stream index:" + nChannel + " end");
            this.lanAddress = "";
            Mp4V2Converter.destroy(nChannel);
            if (this.mp4Stream != null) {
                this.mp4Stream.onMp4End(true);
            }
            if (this.logStream != null) {
                try {
                    this.logStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class DeviceSession implements Serializable {
        public String did;
        private static final long serialVersionUID = -4742548729710406686L;
        public int handleSession = -1;
        public ConcurrentHashMap<String, IAVListener> avListeners = new ConcurrentHashMap<>();
        public st_PPCS_Session ppcsSession;
        public boolean isLoadThread = false;
        public ReceiveThread receiveThread = null;

        /**
         * Resets the connection state but keeps the registered AV listeners. clear() also removes
         * them.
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

        public String toString() {
            return "P2PVO [did=" + this.did + ", handleSession=" + this.handleSession + ", ppcsSession=" + this.ppcsSession + ", avListeners=" + this.avListeners + "]";
        }

        /**
         * Equality is by did alone. A session with a null did never equals anything. Passing a
         * non-DeviceSession throws ClassCastException.
         */
        public boolean equals(Object o) {
            return this.did != null && o != null && this.did.equals(((DeviceSession) o).did);
        }
    }

    /**
     * Frames reach the recording listener only after onVideoInit has gone out once, on a key frame
     * (type 1) of the selected channel while closing is set. Until then every frame is dropped, so
     * recording always starts on a key frame.
     */
    private void handleVideoFrame(RealMediaHeader header, byte[] streamBuf, int bufOffset) {
        int tv_sec = header.tv_sec;
        int tv_msec = header.tv_msec;
        int frameType = header.frametype;
        Integer sps_offset = 0;
        Integer sps_size = 0;
        Integer ppn_size = 0;
        // playMode 1 delivers milliseconds, otherwise the field holds microseconds
        long msec;
        if (1 == this.playMode) {
            msec = tv_msec;
        } else {
            msec = tv_msec / 1000L;
        }
        // The timestamp is in microseconds. In mode 0, tv_sec=10 and tv_msec=500000 give msec=500,
        // so the timestamp is (500+10000)*1000 = 10,500,000.
        long timestamp = (msec + tv_sec * 1000L) * 1000L;
        switch (header.codec_id) {
            case 78:
                // Empty frames are ignored before any SPS parsing is tried.
                if (header.media_length <= 0) {
                    return;
                }
                if (frameType == 1) {
                    int[] outInfo = new int[3];
                    // outInfo receives the SPS offset, the SPS size and a third size, in that
                    // order. A negative result drops the key frame without touching the stored
                    // dimensions.
                    int iRes = HWH265_GetWidth_APIs.getSpsInfoFromFrame(streamBuf, bufOffset, outInfo, 78);
                    sps_offset = Integer.valueOf(outInfo[0]);
                    sps_size = Integer.valueOf(outInfo[1]);
                    ppn_size = Integer.valueOf(outInfo[2]);
                    if (iRes >= 0) {
                        int[] h264rect = new int[2];
                        Arrays.fill(h264rect, 0);
                        HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(streamBuf, sps_size, h264rect, sps_offset);
                        this.frameCountA = h264rect[0];
                        this.errorCount = h264rect[1];
                        // If the H.264 SPS yields a non-positive width or height, 1920x1080 is
                        // assumed so later frames are not all rejected.
                        if (this.frameCountA <= 0 || this.errorCount <= 0) {
                            this.frameCountA = 1920;
                            this.errorCount = 1080;
                        }
                    } else {
                        return;
                    }
                }
                // The dimensions persist from the last key frame. Non-key frames reuse them and
                // are skipped until a key frame has set them.
                if (this.frameCountA > 0 && this.errorCount > 0) {
                    if (this.closing && this.recordingListener != null && this.channel == header.channel && !this.audioInitSent && frameType == 1) {
                        this.recordingListener.onVideoInit(header.codec_id, this.frameCountA, this.errorCount);
                        this.audioInitSent = true;
                    }
                    if (this.audioInitSent && this.recordingListener != null && this.channel == header.channel) {
                        this.recordingListener.onVideoCallback(header.codec_id, frameType, timestamp, this.frameCountA, this.errorCount, streamBuf, bufOffset, header.frameno, null);
                        return;
                    }
                    return;
                }
                return;
            case 80:
                if (frameType == 1) {
                    int[] outInfo2 = new int[3];
                    int iRes2 = HWH265_GetWidth_APIs.getSpsInfoFromFrame(streamBuf, bufOffset, outInfo2, 80);
                    sps_offset = Integer.valueOf(outInfo2[0]);
                    sps_size = Integer.valueOf(outInfo2[1]);
                    ppn_size = Integer.valueOf(outInfo2[2]);
                    if (iRes2 < 0) {
                        Logger.error("core_", "getSpsInfoFromFrame 265_I Ret:" + iRes2);
                        return;
                    }
                    int[] sps_out = new int[2];
                    Arrays.fill(sps_out, 0);
                    // Unlike the codec 78 branch, there is no 1920x1080 fallback here. A zero
                    // result makes the check below drop frames until a later key frame parses.
                    HWH265_GetWidth_APIs.h265ParseSequenceParameterSet(streamBuf, sps_size, sps_out, sps_offset);
                    this.frameCountA = sps_out[0];
                    this.errorCount = sps_out[1];
                }
                int media_length = header.media_length;
                // This loop body runs at most once, because media_length is set to 0 at the end.
                // The try keeps a listener exception from escaping the receive path.
                while (media_length > 0) {
                    try {
                        if (this.closing && this.recordingListener != null && this.channel == header.channel && !this.audioInitSent && frameType == 1) {
                            this.recordingListener.onVideoInit(header.codec_id, this.frameCountA, this.errorCount);
                            this.audioInitSent = true;
                        }
                        if (this.frameCountA > 0 && this.errorCount > 0) {
                            if (this.audioInitSent && this.recordingListener != null && this.channel == header.channel) {
                                this.recordingListener.onVideoCallback(header.codec_id, frameType, timestamp, this.frameCountA, this.errorCount, streamBuf, bufOffset, header.frameno, null);
                            }
                        } else {
                            return;
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, e.toString());
                    }
                    media_length = 0;
                }
                return;
            default:
                return;
        }
    }

    public void setOptionEnabled(boolean flag) {
        this.optionEnabled = flag;
    }

    public int getCurrentPlaybackSpeed() {
        return this.currentPlaybackSpeed;
    }

    public void setCurrentPlaybackSpeed(int speed) {
        this.currentPlaybackSpeed = speed;
    }

    /**
     * Returns both speed values to normal (1) and clears the seek and stop flags.
     */
    public void resetPlaybackState() {
        this.currentPlaybackSpeed = 1;
        this.playbackSpeed = 1;
        this.isStopping = false;
        this.isSeeking = false;
    }

    public int getLastYuvSize() {
        return this.lastYuvSize;
    }

    public void setLastYuvSize(int lastYuvSize) {
        this.lastYuvSize = lastYuvSize;
    }

    public void setEasyCamStreamListener(IEasyCamStreamListener listener) {
        this.easyCamStreamListener = listener;
    }

    public void setMp4Stream(IEasyCamMp4Stream mp4Stream) {
        this.mp4Stream = mp4Stream;
    }

    public IEasyCamStreamListener getEasyCamStreamListener() {
        return this.easyCamStreamListener;
    }

    /**
     * A null listener unregisters the device.
     */
    public void setOfflineListener(String did, P2POfflineListener listener) {
        if (listener == null) {
            this.offlineListeners.remove(did);
        } else {
            this.offlineListeners.put(did, listener);
        }
    }

    public int getAudioLimitChannel() {
        return this.audioLimitChannel;
    }

    public void setAudioLimitChannel(int audioLimitChannel) {
        this.audioLimitChannel = audioLimitChannel;
    }

    class AudioPlayThread extends Thread {
        public static final int BUF_BYTES = 5120;
        public static final int CHUNK_BYTES = 320;
        public static final int PCM_CHUNK_BYTES = 640;
        private int outPos;
        private int chunkCount;
        private AudioTrack audioTrack = null;
        private boolean audioStarted = false;
        private boolean running = true;
        byte[] pcmBuf = new byte[5120];
        byte[] decodeBuf = new byte[640];
        private int[] decodeLen = new int[1];
        private int readOffset = 0;
        ArrayList<byte[]> chunkList = new ArrayList<>();

        @Override
        public void run() {
            // The loop polls the shared audio queue every 20 ms when it is empty. The track is
            // created lazily from the first node, at 8000 Hz. Exceptions are logged so one bad
            // packet does not end playback.
            while (this.running) {
                try {
                    if (P2PNewDev.this.audioPlayer.isEmpty()) {
                        Thread.sleep(20L);
                    } else {
                        LocalAudioNode node = P2PNewDev.this.audioPlayer.poll();
                        if (node != null) {
                            if (!this.audioStarted) {
                                initPlayTrack(8000, 0, 1);
                            }
                            decodeAudio(node.codeId, node.audioData, node.nAudioDataSize);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(P2PNewDev.TAG, e.getMessage());
                }
            }
            // On stop, queued audio is discarded and the track is released on this thread.
            P2PNewDev.this.audioPlayer.clear();
            releasePlayTrack();
        }

        public void stopRunning() {
            this.running = false;
        }

        /**
         * Only G.711 codec ids 137 (mu-law) and 138 (A-law) are played. Other ids are ignored.
         * Each 320-byte block decodes to 640 bytes of PCM.
         */
        private void decodeAudio(int codecId, byte[] buf, int bufSize) {
            if (codecId == 137 || codecId == 138) {
                byte[] validBuf = repackAudio(buf, bufSize);
                int len0 = validBuf.length;
                this.outPos = 0;
                Arrays.fill(this.decodeLen, 0);
                int cnt = len0 / 320;
                for (int i = 0; i < cnt; i++) {
                    System.arraycopy(validBuf, 320 * i, validBuf, 0, 320);
                    if (codecId == 138) {
                        AdpcmCodec.G711A_AudioDecode(this.decodeBuf, this.decodeLen, validBuf, 320);
                    } else if (codecId == 137) {
                        AdpcmCodec.G711U_AudioDecode(this.decodeBuf, this.decodeLen, validBuf, 320);
                    }
                    // pcmBuf holds 5120 bytes, which is 8 decoded blocks. It is flushed to the
                    // track before it would overflow, and the remainder is written after the loop.
                    if (this.outPos + 640 > this.pcmBuf.length) {
                        this.audioTrack.write(this.pcmBuf, 0, this.outPos);
                        this.outPos = 0;
                    }
                    System.arraycopy(this.decodeBuf, 0, this.pcmBuf, this.outPos, 640);
                    this.outPos += 640;
                }
                this.audioTrack.write(this.pcmBuf, 0, this.outPos);
            }
        }

        // Keeps the first 320 bytes of every 348-byte block
        private byte[] repackAudio(byte[] buf, int bufSize) {
            byte[] validBuf;
            if (bufSize > 320) {
                this.chunkList.clear();
                this.readOffset = 0;
                // The second condition stops before a 320-byte copy would read past the end of
                // buf.
                while (this.readOffset < bufSize && this.readOffset + 320 <= buf.length) {
                    byte[] chunk = new byte[320];
                    System.arraycopy(buf, this.readOffset, chunk, 0, 320);
                    this.chunkList.add(chunk);
                    this.readOffset += 348;
                }
                this.chunkCount = this.chunkList.size();
                validBuf = new byte[this.chunkCount * 320];
                int chunkIndex = 0;
                Iterator<byte[]> it = this.chunkList.iterator();
                while (it.hasNext()) {
                    byte[] storedChunk = it.next();
                    System.arraycopy(storedChunk, 0, validBuf, chunkIndex * 320, 320);
                    chunkIndex++;
                }
            } else {
                validBuf = buf;
            }
            return validBuf;
        }

        /**
         * Returns false if a track is already running or cannot be built. getMinBufferSize reports
         * failure as -1 or -2. The track uses stream type 3 in streaming mode 1.
         */
        public synchronized boolean initPlayTrack(int sampleRateInHz, int channels, int byteOfSample) {
            int channelConfig;
            int audioFormat;
            if (this.audioStarted) {
                return false;
            }
            if (channels == 1) {
                channelConfig = 3;
            } else {
                channelConfig = 2;
            }
            if (byteOfSample == 1) {
                audioFormat = 2;
            } else {
                audioFormat = 3;
            }
            int bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
            if (bufferSize != -2 && bufferSize != -1) {
                try {
                    this.audioTrack = new AudioTrack(3, sampleRateInHz, channelConfig, audioFormat, bufferSize, 1);
                    this.audioTrack.play();
                    this.audioStarted = true;
                    return true;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return false;
        }

        /**
         * This method can be called repeatedly. Only a started track is stopped and released.
         */
        public synchronized void releasePlayTrack() {
            if (this.audioStarted) {
                if (this.audioTrack != null) {
                    this.audioTrack.stop();
                    this.audioTrack.release();
                    this.audioTrack = null;
                }
                this.audioStarted = false;
            }
        }
    }

    /**
     * Builds the 8-bit pattern from the lowest bit upward. The shift-back comparison tests that
     * bit. Example: 5 gives "00000101".
     */
    public static String toBinaryString(byte n) {
        byte t2 = n;
        String binaryStr = "";
        for (int i = 0; i < 8; i++) {
            byte t1 = (byte) (t2 >> 1);
            if ((t1 << 1) == t2) {
                binaryStr = "0" + binaryStr;
            } else {
                binaryStr = "1" + binaryStr;
            }
            t2 = t1;
        }
        return binaryStr;
    }

    public static String formatTimeWithMs(int time, int remainder) {
        return new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date(time * 1000)) + " mSec:" + remainder;
    }

    /**
     * 28,800,000 ms (8 hours) is subtracted before formatting.
     */
    public static String formatClock(long time) {
        return new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date(time - 28800000));
    }

    /**
     * The millisecond part is the last three digits of the decimal value, so the value needs at
     * least three digits.
     */
    public static String formatClockMillis(long millis) {
        String secString = String.valueOf(millis);
        return new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date(millis)) + ":" + secString.substring(secString.length() - 3);
    }

    public static String formatFileName(long time) {
        return new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Long.valueOf(time));
    }

    /**
     * If parsing fails, the current time is returned, since the Calendar still holds "now".
     */
    public static long parseDateToMillis(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.ENGLISH);
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(format.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return cal.getTimeInMillis();
    }

    /**
     * The seek time is recorded only during back playback.
     */
    public void setBackSeekTime(long seekTime) {
        if (this.isBackPlayback) {
            this.lastActivityTime = seekTime;
            Logger.error("core_", "back aovSeekTime:" + this.lastActivityTime);
        }
    }

    public void setFrameSeen(boolean frameSeen) {
        this.frameSeen = frameSeen;
    }

    public void setVideoOn(boolean isVideoOn) {
        this.isVideoOn = isVideoOn;
    }

    /**
     * Returns the text before the first '-', or "" for null or empty input. Example: "ABC-123"
     * gives "ABC".
     */
    public static String extractDeviceId(String devId) {
        if (TextUtils.isEmpty(devId)) {
            return "";
        }
        String[] arr = devId.split("-");
        if (arr == null || arr.length <= 0) {
            return "";
        }
        return arr[0];
    }

    class FileReadTask implements Runnable {
        public boolean running = true;
        public boolean cancelled = false;
        BufferedOutputStream outStream;
        private String filePath;
        private String deviceId;
        private int totalSize;
        private int receivedSize;
        private int timeoutCount;
        private IFileDownloadListener listener;
        private int[] lengthHolder = new int[1];

        public FileReadTask(String deviceId, String filePath) {
            this.deviceId = deviceId;
            this.filePath = filePath;
            this.listener = P2PNewDev.this.downloadListeners.get(deviceId);
        }

        @Override
        public void run() {
            DeviceSession vo = P2PNewDev.this.devices.get(this.deviceId);
            if (vo == null) {
                Logger.error(P2PNewDev.TAG, " ThreadReadFile test_fileDownload P2PVO is null,0006,DID=" + this.deviceId);
                this.running = false;
                return;
            }
            int handleSession = vo.handleSession;
            if (handleSession == -1) {
                Logger.error(P2PNewDev.TAG, " ThreadReadFile handleSession is -1 " + this.deviceId);
                this.running = false;
                return;
            }
            Logger.error("ThreadReadFile", "test_fileDownload 创建了码流接收线程: " + this.deviceId + "  handleSession=" + handleSession);
            int[] iReadLength = new int[1];
            byte[] tmp_cReadBuf = new byte[ConstantsCore.lMaxMemory];
            byte[] tmp_cRecvBuf = new byte[ConstantsCore.lMaxVideoBuff];
            openOutputFile();
            while (this.running) {
                // Each record is a 32-byte RealMediaHeader followed by media_length bytes of
                // payload. The payload is read in at offset 32, after the header.
                iReadLength[0] = 32;
                int nRet = readP2PVideoData(handleSession, (byte) 4, tmp_cRecvBuf, 0, tmp_cReadBuf, iReadLength, 20);
                if (nRet == 0) {
                    RealMediaHeader m_realHeader = new RealMediaHeader();
                    m_realHeader.setData(tmp_cRecvBuf);
                    iReadLength[0] = m_realHeader.media_length;
                    if (readP2PVideoData(handleSession, (byte) 4, tmp_cRecvBuf, 32, tmp_cReadBuf, iReadLength, 150) != 0) {
                        continue;
                    }
                    // An empty payload is skipped. Frame type 129 with no payload is the end
                    // marker that stops the download.
                    if (iReadLength[0] <= 0) {
                        if (m_realHeader.frametype == 129) {
                            Logger.error("test_fileDownload", "m_realHeader.frametype == 129");
                            this.running = false;
                        }
                        Logger.error("test_fileDownload", "tmp_iReadLength[0] <= 0 continue isReadRun:" + this.running);
                        continue;
                    }
                    if (iReadLength[0] >= ConstantsCore.lMaxVideoBuff) {
                        Logger.error("test_fileDownload", "tmp_iReadLength[0] >= ConstantsCore.lMaxVideoBuff continue");
                        continue;
                    }
                    // Only the payload is written to the file. The 32-byte header is left out.
                    writeFileData(tmp_cRecvBuf, 32, iReadLength[0]);
                } else {
                    Logger.error("test_fileDownload", "read head ret:" + nRet);
                    // One header timeout (-3) is tolerated. The second one, or any other error,
                    // stops the loop.
                    if (-3 == nRet) {
                        int errors = this.headErrors + 1;
                        this.headErrors = errors;
                        if (errors > 1) {
                            this.running = false;
                        }
                    } else {
                        this.running = false;
                    }
                }
                if (this.cancelled) {
                    closeOutputFile();
                }
            }
            closeOutputFile();
            // The finish callback fires only for a download that ran to its end. A cancelled one
            // just closes its file.
            if (!this.cancelled) {
                DevicesManage.getInstance();
                DevicesManage.mSettingListener.retRemoteImageDownloadFinish();
            }
            // Clearing the owner's reference lets a new download task be created.
            P2PNewDev.this.decodeThread = null;
            Logger.error("ThreadReadFile", "test_fileDownload 码流接收线程销毁了: " + this.deviceId);
        }

        int headErrors = 0;
        private int lastReadRet;

        /**
         * Reads exactly in_IsOut_iReadSize[0] bytes into out_cRecvBuf, starting at
         * nFilledRecvSize, in pieces of at most lMaxMemory. Returns 0 on success. A negative error
         * other than -3 returns at once with the partial count. After more than 400 empty -3
         * timeouts it returns -3. If the data would pass lMaxVideoBuff it returns -5000.
         */
        private int readP2PVideoData(int hSession, byte in_cChannel, byte[] out_cRecvBuf, int nFilledRecvSize, byte[] cReadBuf, int[] in_IsOut_iReadSize, int in_iTimeOut_ms) {
            this.totalSize = in_IsOut_iReadSize[0];
            this.lengthHolder[0] = this.totalSize;
            this.receivedSize = 0;
            this.timeoutCount = 0;
            while (true) {
                int received = this.receivedSize;
                int remain = this.totalSize;
                int readRet = received;
                if (readRet < remain) {
                    int[] lengths = this.lengthHolder;
                    // Each single read is capped at the size of the scratch buffer cReadBuf. The
                    // next request is recomputed as the remaining byte count.
                    if (lengths[0] > ConstantsCore.lMaxMemory) {
                        lengths[0] = ConstantsCore.lMaxMemory;
                        Logger.error(P2PNewDev.TAG, "readP2PVideoData:  " + this.lengthHolder[0] + "  " + ConstantsCore.lMaxMemory + " nRet=" + this.lastReadRet + " in_iTimeOut_ms=" + in_iTimeOut_ms);
                        if (!this.running) {
                            return this.lastReadRet;
                        }
                    }
                    this.lastReadRet = PPCS_APIs.PPCS_Read(hSession, in_cChannel, cReadBuf, this.lengthHolder, in_iTimeOut_ms);
                    Logger.error(P2PNewDev.TAG, "readP2PVideoData:  nRet:" + this.lastReadRet);
                    int ret = this.lastReadRet;
                    // -3 is treated as a retryable timeout. Any other negative code ends the read.
                    if (ret < 0 && ret != -3) {
                        in_IsOut_iReadSize[0] = this.receivedSize;
                        return ret;
                    }
                    if (this.lengthHolder[0] == 0 && -3 == this.lastReadRet) {
                        this.timeoutCount++;
                        Logger.error(P2PNewDev.TAG, "readP2PVideoData:  tmp_iTimeOutCount:" + this.timeoutCount);
                        if (this.timeoutCount > 400) {
                            in_IsOut_iReadSize[0] = this.receivedSize;
                            return this.lastReadRet;
                        }
                        // A cleared running flag lets the download stop during a run of timeouts
                        // instead of waiting for 400 of them.
                        if (!this.running) {
                            return this.lastReadRet;
                        }
                    }
                    int[] readLengths = this.lengthHolder;
                    readRet = readLengths[0];
                    if (readRet > 0) {
                        int writeOffset = this.receivedSize + nFilledRecvSize;
                        // Checked against the receive buffer size before copying, so
                        // System.arraycopy never writes past out_cRecvBuf.
                        if (writeOffset + readRet > ConstantsCore.lMaxVideoBuff) {
                            Logger.error(P2PNewDev.TAG, "====nRecvSize>1024000");
                            return -5000;
                        }
                        System.arraycopy(cReadBuf, 0, out_cRecvBuf, writeOffset, readLengths[0]);
                        this.receivedSize += this.lengthHolder[0];
                        this.lengthHolder[0] = this.totalSize - this.receivedSize;
                    } else {
                        readLengths[0] = this.totalSize - this.receivedSize;
                    }
                } else {
                    in_IsOut_iReadSize[0] = readRet;
                    return 0;
                }
            }
        }

        private void openOutputFile() {
            try {
                // The file is opened in append mode, so existing content is kept. If opening
                // fails, outStream stays null and writeFileData writes nothing.
                this.outStream = new BufferedOutputStream(new FileOutputStream(this.filePath, true));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        private void writeFileData(byte[] streamBuf, int bufOffset, int bufSize) {
            if (this.filePath == null || this.outStream == null) {
                return;
            }
            try {
                this.outStream.write(streamBuf, bufOffset, bufSize);
                this.outStream.flush();
                if (this.listener != null) {
                    // Progress is reported as the byte count of each chunk written, not as a
                    // running total.
                    this.listener.updateFileDownProgress(this.deviceId, bufSize);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void closeOutputFile() {
            if (this.outStream != null) {
                try {
                    this.outStream.close();
                    this.outStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
