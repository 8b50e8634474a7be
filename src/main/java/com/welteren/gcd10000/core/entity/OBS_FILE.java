package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * 云存储（OBS）上的一个录像文件；时间均为毫秒时间戳。
 */
public class OBS_FILE implements Serializable {
    /**
     * Must stay Serializable, because RecordListVO is Serializable and holds one of these.
     */
    public int duration;
    public int type;
    public int stream;
    public long size;
    public long endtime;
    public long beginTime;
    public long pos;
    public long i;
    public long time;
    public String indexes;
    public String fileUrl;
    public String dueTime;
}
