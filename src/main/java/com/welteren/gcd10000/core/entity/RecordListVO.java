package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * 一段录像。字段名与设备应答 record_list 的键相同（FieldUtils 按名填值）。
 */
public class RecordListVO implements Serializable {
    /**
     * Renaming a field stops it being filled, since values are matched to record_list keys by
     * name.
     */
    public String channel;
    public String type;
    public String start_time;
    public String end_time;
    public String fileUrl;
    /** 云录像对应的文件，供播放使用 */
    public OBS_FILE obs_file;

    public RecordListVO() {
    }

    /**
     * obs_file stays null here; it is set through setObs_file only for cloud recordings.
     */
    public RecordListVO(String channel, String type, String start_time, String end_time, String fileUrl) {
        this.channel = channel;
        this.type = type;
        this.start_time = start_time;
        this.end_time = end_time;
        this.fileUrl = fileUrl;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setObs_file(OBS_FILE obs_file) {
        this.obs_file = obs_file;
    }
}
