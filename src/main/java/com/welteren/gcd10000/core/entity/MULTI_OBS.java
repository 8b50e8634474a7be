package com.welteren.gcd10000.core.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 多路云录像：各路合并后的时间段，以及按通道索引（从 0 起）的文件列表。
 */
public class MULTI_OBS {
    /**
     * Merged time spans across all channels, separate from the per-channel file lists in
     * recordMap.
     */
    public List<OBS_MERGE> listMerge = new ArrayList<>();
    public Map<Integer, List<OBS_FILE>> recordMap = new HashMap<>();

    public static class OBS_MERGE {
        public long beginTime;
        public long endTime;
        public int type;
    }
}
