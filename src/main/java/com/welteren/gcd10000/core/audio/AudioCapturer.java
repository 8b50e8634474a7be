/*
 * Records microphone audio to two files at the same time. The constructor fixes the PCM path, and
 * it derives the G.711u path only if that PCM file already exists. startRecording blocks its
 * caller while it reads 8 kHz mono 16-bit chunks, encodes each chunk with
 * AdpcmCodec.G711U_AudioEncode, and writes the encoded bytes to one file and the raw bytes to the
 * other. It loops until another thread calls stopRecording, which clears the volatile flag and
 * returns the G.711u path, or "" when that file is absent.
 */
package com.welteren.gcd10000.core.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.welteren.core.AdpcmCodec;
import com.welteren.gcd10000.core.recording.Logger;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioCapturer {
    private static final String TAG = "AudioCapturer";
    private static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
    private static final int SAMPLE_RATE = 8000;
    private static final int BIT_DEPTH = 16;
    private int count;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private AudioRecord recorder;

    private File pcmFile;
    private File g711File;
    public AudioCapturer(String path) {
        count = 0;
        pcmFile = new File(path);
        // The path must contain a '.', or substring(0, -1) throws. For example, "/x/rec.pcm"
        // becomes "/x/rec.g711u". If the PCM file is missing here, g711File stays null and
        // startRecording returns at once.
        if (pcmFile.exists()){
            // the G.711u output sits next to the PCM file
            String g711a = path.substring(0,path.lastIndexOf("."))+".g711u";
            g711File = new File(g711a);
        }

    }

    private volatile boolean stopRequested = false;

    private volatile boolean recording = false;
    public byte[] audioData = new byte[0];
    /**
     * Runs on the calling thread until recording is cleared, so stopRecording has to come from a
     * different thread.
     */
    public void startRecording(){
        audioData = new byte[0];
        Log.i(TAG,"开始录音");
        if (g711File == null){

            Log.e(TAG,"pcm未创建");
            return;
        }else if (g711File.exists()){
            Log.e(TAG,"删除文件");
            // The old output is removed and recreated so that each session starts from an empty
            // G.711u file.
            g711File.delete();
        }
        try {
            g711File.createNewFile();
            Log.e(TAG,"创建文件");
        } catch (IOException e) {
            Log.e(TAG,"未能创建");
            throw new IllegalStateException("未能创建" + g711File.toString());
        }

        AudioRecord pcmRecorder = null;
        try {
            FileOutputStream fos = new FileOutputStream(g711File);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            DataOutputStream dos = new DataOutputStream(bos);

            // Opening a FileOutputStream truncates the PCM file, so earlier content is replaced.
            FileOutputStream pcmFos = new FileOutputStream(pcmFile);
            BufferedOutputStream pcmBos = new BufferedOutputStream(pcmFos);
            DataOutputStream pcmDos = new DataOutputStream(pcmBos);

            // The minimum buffer size serves both as the recorder's internal buffer and as the
            // size of each read chunk.
            int pcmBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            pcmRecorder = new AudioRecord(AUDIO_SOURCE,
                    SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, pcmBufferSize);

            int bufferSize = pcmBufferSize;

            pcmRecorder.startRecording();
            Log.i(TAG,"开始录音");
            recording = true;
            // recording is volatile, so a write from stopRecording on another thread is seen
            // by this loop.
            while (recording){
                byte[] buffer = new byte[bufferSize];
                int read = pcmRecorder.read(buffer, 0, bufferSize);
                int[] out_pOutLen = new int[1];
                byte[] out_pOut = new byte[bufferSize];
                // out_pOutLen is filled in by the encoder but is only logged. The number of bytes
                // written is fixed at bufferSize/2 instead.
                AdpcmCodec.G711U_AudioEncode(out_pOut,out_pOutLen,buffer,bufferSize);
                Logger.error("core_", bufferSize + "/out_pOutLen" + out_pOutLen[0] + "");
                // G.711u halves the 16-bit PCM size
                byte[] realData = new byte[bufferSize/2];
                // For example, a 640-byte chunk (320 samples) gives 320 encoded bytes, which are
                // copied out and written one byte at a time.
                System.arraycopy(out_pOut,0,realData,0,bufferSize/2);
                for (int i = 0; i < realData.length; i++) {
                    dos.write(realData[i]);
                }
                // The PCM file receives only the bytes actually read, while the encoded output
                // always uses the full bufferSize.
                for (int i = 0; i < read ; i++) {
                    pcmDos.write(buffer[i]);
                }
            }
            // Closing the streams flushes the buffered writers, so the files are complete only
            // after this point.
            pcmRecorder.stop();
            dos.close();
            pcmDos.close();
        } catch (Throwable e) {
            Log.e(TAG, "录音失败");
            // Without the file, stopRecording answers "" and the caller sees the failure.
            g711File.delete();
        } finally {
            // Release runs in finally, so the recorder is freed after a normal stop and after a
            // failure alike.
            if (pcmRecorder != null) {
                pcmRecorder.release();
            }
        }
    }


    public String stopRecording() {
        // Only clears the flag. The recording thread finishes its current read and closes the
        // files by itself, so this method returns without waiting for it.
        recording = false;
        if (g711File != null && g711File.exists()) {
            return g711File.getAbsolutePath();
        }else {
            return "";
        }
    }
}
