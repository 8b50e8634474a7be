// Stand-in for the native mp4v2 converter (libMp4V2Converter, JNI) that turns a .prv recording into
// an mp4 and reports onMp4Progress/onMp4Stream. There is no muxer here: createFile always reports
// failure (result[0] = -1), so callers take their "conversion failed" path. No native code.
package com.welteren.core;

import java.util.concurrent.ConcurrentHashMap;

public class Mp4V2Converter {
    private static final Mp4V2Converter instance = new Mp4V2Converter();
    private final ConcurrentHashMap<Integer, String> srcPaths = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, String> desPaths = new ConcurrentHashMap<>();

    public static Mp4V2Converter getInstance() {
        return instance;
    }

    /** Returns {result (0 = converting), converter handle}. */
    public static int[] createFile(int channel, String srcPath, String desPath, int videoTrack, int audioRate, long startTime) {
        return new int[]{-1, channel};
    }

    /** 0 = a converter with this handle was known, -1 = none. */
    public static int destroy(int handle) {
        String src = instance.srcPaths.remove(handle), des = instance.desPaths.remove(handle);
        return src != null || des != null ? 0 : -1;
    }

    public void setSrcPath(int handle, String path) {
        srcPaths.put(handle, path);
    }

    public void setDesPath(int handle, String path) {
        desPaths.put(handle, path);
    }
}
