/*
 * Writes a live or played-back stream into a record file, each frame as a header followed by its
 * payload. Recording switches on at the first video frame with frametype 1 while a file name is
 * set, and audio frames are dropped until then. Each frame's timestamp is converted to
 * milliseconds and drives a 90-per-millisecond clock, kept separately for video and audio, from
 * which FfmpegIF.P2PtoP6SHead builds the header. stop closes the file and clears the state,
 * including the name.
 */
package com.welteren.gcd10000.core.recording;

import android.text.TextUtils;

import com.welteren.core.FfmpegIF;
import com.welteren.gcd10000.core.entity.RealMediaHeader;

import java.io.BufferedOutputStream;

/**
 * H264操作相关
 */

public class StreamRecorder {

    private String fileName;
    private BufferedOutputStream output;
    //硬编码数据头缓存
    private byte[] videoHeader;
    private byte[] audioHeader;
    //录像开关
    private boolean recording;
    private long lastVideoTime = 0;
    //显示的视频时间
    private int videoClock = 0;
    private long videoTime = 0;
    private long lastAudioTime = 0;
    //显示的音频时间
    private int audioClock = 0;
    private long audioTime = 0;//音频时间

    public StreamRecorder(String name) {
        this.fileName = name;
    }

    /**
     * 封装视频帧
     *
     * @param rmh 数据头
     * @param buf NALU数据
     * @param len 数据长度
     */
    public void writeVideoFrame(RealMediaHeader rmh, byte[] buf, int len, boolean progress) {
        // Once recording is on it stays on until stop; later frames with frametype 1 do not reopen
        // the file.
        if (!recording && rmh.frametype == 1 && !TextUtils.isEmpty(fileName)) {
            recording = true;
            output = RecordFileWriter.openRecordFile(fileName);
        }
        if (recording) {
            // With progress set, tv_msec holds milliseconds, otherwise microseconds: tv_sec 10
            // with tv_msec 250000 and no progress gives 10250 ms, as does tv_msec 250 with
            // progress.
            if (progress) {
                videoTime = rmh.tv_msec + rmh.tv_sec * 1000L;
            } else {
                videoTime = rmh.tv_msec / 1000 + rmh.tv_sec * 1000L;
            }
            // The clock starts at 90000 on the first frame and adds 90 per millisecond; a frame 40
            // ms later adds 3600, reaching 93600.
            if (lastVideoTime == 0) {
                videoClock = 90 * 1000;
            } else {
                videoClock += (int) (videoTime - lastVideoTime) * 90;
            }
            // The header type code is 0 for codec 0x4e and 4 for 0x50; multiplying tv_msec by 1000
            // in the progress branch hands the header a microsecond value in both modes.
            if (rmh.codec_id == 0x4e) {
                if (progress) {
                    videoHeader = FfmpegIF.P2PtoP6SHead(rmh.frameno, rmh.frametype, 0, videoClock, rmh.tv_sec, rmh.tv_msec * 1000, rmh.resevered[0], rmh.media_length);
                } else {
                    Logger.info("core_", "recording frameno:" + rmh.frameno + " frameType:" + rmh.frametype + " showVideoTime:" + videoClock + " tv_sec:" + rmh.tv_sec + " tv_msec:" + rmh.tv_msec);
                    videoHeader = FfmpegIF.P2PtoP6SHead(rmh.frameno, rmh.frametype, 0, videoClock, rmh.tv_sec, rmh.tv_msec, rmh.resevered[0], rmh.media_length);
                }

            } else if (rmh.codec_id == 0x50) {
                if (progress) {
                    videoHeader = FfmpegIF.P2PtoP6SHead(rmh.frameno, rmh.frametype, 4, videoClock, rmh.tv_sec, rmh.tv_msec * 1000, rmh.resevered[0], rmh.media_length);
                } else {
                    Logger.info("core_", "recording frameno:" + rmh.frameno + " frameType:" + rmh.frametype + " showVideoTime:" + videoClock + " tv_sec:" + rmh.tv_sec + " tv_msec:" + rmh.tv_msec);
                    videoHeader = FfmpegIF.P2PtoP6SHead(rmh.frameno, rmh.frametype, 4, videoClock, rmh.tv_sec, rmh.tv_msec, rmh.resevered[0], rmh.media_length);
                }
            }
            lastVideoTime = videoTime;
            if (videoHeader != null) {
                RecordFileWriter.writeLocked(output, videoHeader, buf);
            }
        }
    }

    /**
     * 封装音频帧
     *
     * @param rmh 数据头
     * @param buf 音频数据
     * @param len 数据长度
     */
    public void writeAudioFrame(RealMediaHeader rmh, byte[] buf, int len, boolean progress) {
        if (!recording) {
            return;
        }
        if (progress) {
            audioTime = rmh.tv_msec + rmh.tv_sec * 1000L;
        } else {
            audioTime = rmh.tv_msec / 1000 + rmh.tv_sec * 1000L;
        }
        // Counted apart from the video clock, so the first audio frame also starts at 90000
        // whatever the video clock reads.
        if (lastAudioTime == 0) {
            audioClock = 90 * 1000;
        } else {
            audioClock += (int) (audioTime - lastAudioTime) * 90;
        }
        // Codec 138 gets type code 1 and every other codec gets 2; tv_msec is scaled as for video.
        if (progress) {
            if (138 == rmh.codec_id) {
                audioHeader = FfmpegIF.P2PtoP6SHead(rmh.frameno, rmh.frametype, 0x01, audioClock, rmh.tv_sec, rmh.tv_msec * 1000, rmh.resevered[0], rmh.media_length);
            } else {
                audioHeader = FfmpegIF.P2PtoP6SHead(rmh.frameno, rmh.frametype, 0x02, audioClock, rmh.tv_sec, rmh.tv_msec * 1000, rmh.resevered[0], rmh.media_length);
            }
        } else {
            if (138 == rmh.codec_id) {
                audioHeader = FfmpegIF.P2PtoP6SHead(rmh.frameno, rmh.frametype, 0x01, audioClock, rmh.tv_sec, rmh.tv_msec, rmh.resevered[0], rmh.media_length);
            } else {
                audioHeader = FfmpegIF.P2PtoP6SHead(rmh.frameno, rmh.frametype, 0x02, audioClock, rmh.tv_sec, rmh.tv_msec, rmh.resevered[0], rmh.media_length);
            }
        }
        lastAudioTime = audioTime;
        if (audioHeader != null) {
            RecordFileWriter.writeLocked(output, audioHeader, buf);
        }
    }

    /**
     * lastVideoTime, lastAudioTime and audioClock are cleared, so after a restart the audio clock
     * starts again at 90000.
     */
    private void reset() {
        recording = false;
        // With the name empty, the start condition in writeVideoFrame fails until setFileName
        // supplies a new one. videoClock is left as is, but lastVideoTime 0 makes the next video
        // frame reset it to 90000.
        fileName = "";
        lastVideoTime = 0;//时间戳的累加
        lastAudioTime = 0;
        audioClock = 0;
    }

    public String getFileName() {
        return fileName;
    }

    public void stop() {
        RecordFileWriter.closeRecordFile(output);
        reset();
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
