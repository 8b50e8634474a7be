// Stand-in for the native parser of cloud (OBS) recording streams (JNI singleton). There is no
// demuxer here: a parser takes input and counts it, and no frames come back. No native code.
package com.welteren.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObsStreamParse {
    private static final ObsStreamParse instance = new ObsStreamParse();
    private static final ConcurrentHashMap<Integer, long[]> parsers = new ConcurrentHashMap<>();

    public boolean isMulti;
    public Map<Integer, ParseLock> multiMap = new ConcurrentHashMap<>();

    /** Monitor a parser thread waits on for its channel. */
    public static class ParseLock {
    }

    public static ObsStreamParse getInstance() {
        return instance;
    }

    /** Returns {key, convertIndex}; both are the index the parser is kept under. */
    public int[] createStreamParse(int index, String deviceId) {
        parsers.put(index, new long[1]);
        return new int[]{index, index};
    }

    /** Returns the bytes taken, or -1 for no parser at this index. */
    public int syncInput(int index, byte[] buf, int len) {
        long[] total = parsers.get(index);
        if (total == null || buf == null || len < 0) {
            return -1;
        }
        total[0] += len;
        return len;
    }

    public int syncDestroy(int index) {
        return destroy(index);
    }

    public static int destroy(int index) {
        return parsers.remove(index) != null ? 0 : -1;
    }

    public static void release() {
        parsers.clear();
    }
}
