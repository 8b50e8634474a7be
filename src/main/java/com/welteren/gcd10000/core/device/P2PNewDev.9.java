package com.welteren.gcd10000.core.device;

import android.text.TextUtils;
import com.welteren.core.FfmpegIF;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.OnRecordingListener;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.recording.Logger;
import com.welteren.gcd10000.core.recording.RecordFileWriter;
import com.welteren.gcd10000.core.recording.StreamRecorder;
import com.p2p.h265_api.HWH265_APIs;

import java.io.BufferedOutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class P2PNewDev {
    private static final String TAG = P2PNewDev.class.getSimpleName();
    private static final int INITIAL_STATE = 0;
    public boolean multiRecording = false;
    public String recordDeviceUid;
    private BufferedOutputStream recordStream = null;
    public LinkedHashMap<String, DeviceSession> sessions = new LinkedHashMap<>();
    public boolean recording = false;
    private VideoNodeFifo videoNodeFifo = null;
    private int recorderChannel = 0;
    private String recorderDeviceUid;
    private String modeValue = "0";
    public boolean recordFileOpened = false;
    public int recordChannel;
    private int timestampMode = 0;
    public String recordFilePath;
    public ConcurrentHashMap<String, Integer> nameIndexMap = new ConcurrentHashMap<>(16);


    private ConcurrentHashMap<Integer, String> indexNameMap = new ConcurrentHashMap<>();
    private Map<Integer, StreamRecorder> channelRecorders;
    private Set<Integer> channelSet = new HashSet<>();
    private StreamRecorder channelRecorder;
    private OnRecordingListener recordingListener;


    class AvDispatchTask implements Runnable {
        private String deviceKey;
        private String deviceUid;
        private int mediaType;
        private IAVListener avListener;
        private int location;
        private String keyFive;
        private byte[] frameBuffer;
        private long startTime, lastFrameTime, lastCheckTime;
        public boolean running = true;
        private int retryCount = 0;
        private int audioTrack = 0;
        private int videoCount = 0;
        private int audioCount = 0;
        boolean firstFrame = true;
        private long prevTime = 0;
        private int pendingFrames = 0;
        private long curTime = 0;

        private void releaseDecoder() {
            // -1 marks a slot with no decoder. The slot is reset only when delete returns 0, so a
            // failed delete leaves it marked and a later call tries again.
            if (-1 != ConstantsCore.m_nInitH265DecoderMore[location]) {
                if (0 == HWH265_APIs.delete(location)) {
                    ConstantsCore.m_nInitH265DecoderMore[location] = -1;
                    Logger.error(TAG, "FIFODecode 销毁H265解码器：" + deviceKey + "  " + location);
                }
            }
        }

        private void dispatchFrame(RealMediaHeader rmh, byte[] rawFrameData, int len) {
            // Branch order sets priority: multi-channel recording wins over the single-channel
            // recorder, which wins over the raw record file. A frame goes to at most one of them.
            if (multiRecording && deviceUid.equals(recordDeviceUid) && channelRecorders != null) {
                StreamRecorder recorder = channelRecorders.get(rmh.channel);
                if (recorder != null) {
                    recorder.writeVideoFrame(rmh, rawFrameData, len, (1 == timestampMode));
                }
            } else if (recording && deviceUid.equals(recorderDeviceUid) && rmh.channel == recorderChannel && channelRecorder != null) {
                channelRecorder.writeVideoFrame(rmh, rawFrameData, len, (1 == timestampMode));
            } else if (recording && deviceUid.equals(recordDeviceUid) && rmh.channel == recordChannel) {
                // the record file is opened on the first key frame
                if (!recordFileOpened && rmh.frametype == 1 && !TextUtils.isEmpty(recordFilePath)) {
                    recordFileOpened = true;
                    recordStream = RecordFileWriter.openRecordFile(recordFilePath);
                }
                if (recordFileOpened) {
                    if (1 == timestampMode) {
                        // With timestampMode 1, tv_msec is in milliseconds. Otherwise it is
                        // divided by 1000, so it is read as microseconds. Either way tv_sec=10
                        // with 250 ms (or 250000) gives curTime 10250.
                        curTime = rmh.tv_sec * 1000L + rmh.tv_msec;
                    } else {
                        curTime = rmh.tv_sec * 1000L + rmh.tv_msec / 1000L;
                    }
                    // presentation time on a 90 kHz clock
                    if (0 == prevTime) {
                        // The first written frame starts one second into the 90 kHz timeline
                        // (90000 ticks). Any later frame counts up from there.
                        pendingFrames = 90000;
                    } else {
                        // Each millisecond of gap adds 90 ticks, so a 40 ms gap adds 3600. The
                        // cast applies to the long delta before the multiply.
                        pendingFrames += (int) (curTime - prevTime) * 90;
                    }
                    if (rmh.codec_id == 78) {
                        if (1 == timestampMode) {
                            // In mode 1, tv_msec is scaled by 1000, so the header gets the same
                            // sub-second unit that mode 0 passes through unchanged.
                            frameBuffer = FfmpegIF.P2PtoP6SHead(rmh.frameno, rmh.frametype, 0, pendingFrames, rmh.tv_sec, rmh.tv_msec * 1000, rmh.resevered[0], rmh.media_length);
                        } else {
                            Logger.info("core_", "recording frameno:" + rmh.frameno + " frameType:" + rmh.frametype + " showVideoTime:" + pendingFrames + " tv_sec:" + rmh.tv_sec + " tv_msec:" + rmh.tv_msec);
                            frameBuffer = FfmpegIF.P2PtoP6SHead(rmh.frameno, rmh.frametype, 0, pendingFrames, rmh.tv_sec, rmh.tv_msec, rmh.resevered[0], rmh.media_length);
                        }
                    } else if (rmh.codec_id == 80) {
                        if (1 == timestampMode) {
                            frameBuffer = FfmpegIF.P2PtoP6SHead(rmh.frameno, rmh.frametype, 4, pendingFrames, rmh.tv_sec, rmh.tv_msec * 1000, rmh.resevered[0], rmh.media_length);
                        } else {
                            Logger.info("core_", "recording frameno:" + rmh.frameno + " frameType:" + rmh.frametype + " showVideoTime:" + pendingFrames + " tv_sec:" + rmh.tv_sec + " tv_msec:" + rmh.tv_msec);
                            frameBuffer = FfmpegIF.P2PtoP6SHead(rmh.frameno, rmh.frametype, 4, pendingFrames, rmh.tv_sec, rmh.tv_msec, rmh.resevered[0], rmh.media_length);
                        }
                    }
                    // prevTime advances even when the codec matches neither branch and no header
                    // is built. The gap from skipped frames still counts toward the next written
                    // frame's time.
                    prevTime = curTime;
                    if (frameBuffer != null) {
                        RecordFileWriter.writeLocked(recordStream, frameBuffer, rawFrameData);
                    }
                }
            } else {
                // A frame outside every recording path resets the time base. The next recorded
                // frame then starts again at 90000 instead of adding the idle gap.
                prevTime = 0;
            }
        }
    }
}
