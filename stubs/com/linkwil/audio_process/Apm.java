// Stand-in for the native WebRTC audio processing module (linkwil audio_process, JNI). Of the
// processing only the high-pass filter is done (a DC-blocking filter on the capture stream); echo
// cancelling, noise suppression and VAD settings are accepted and leave the samples as they are.
package com.linkwil.audio_process;

public class Apm {
    public enum AECM_RoutingMode { Speakerphone }

    public enum NS_Level { Low }

    private boolean highPass, closed;
    private double prevIn, prevOut;

    /** The seven switches of the native module's configuration; none changes this stand-in. */
    public Apm(boolean... options) {
    }

    public int HighPassFilter(boolean enable) {
        highPass = enable;
        return 0;
    }

    public int AECClockDriftCompensation(boolean enable) {
        return 0;
    }

    public int AECM(boolean enable) {
        return 0;
    }

    public int AECMSetSuppressionLevel(AECM_RoutingMode mode) {
        return 0;
    }

    public int NS(boolean enable) {
        return 0;
    }

    public int NSSetLevel(NS_Level level) {
        return 0;
    }

    public int VAD(boolean enable) {
        return 0;
    }

    public int SetStreamDelay(int delayMs) {
        return 0;
    }

    /** Processes the near-end samples in place, from offset to the end of the array. */
    public int ProcessCaptureStream(short[] samples, int offset) {
        if (closed) {
            return -1;
        }
        if (highPass) {
            for (int i = offset; i < samples.length; i++) {
                double out = samples[i] - prevIn + 0.995 * prevOut;
                prevIn = samples[i];
                prevOut = out;
                samples[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(out)));
            }
        }
        return 0;
    }

    /** Takes the far-end (played) samples; they are not changed. */
    public int ProcessRenderStream(short[] samples, int offset) {
        return closed ? -1 : 0;
    }

    public void close() {
        closed = true;
    }
}
