/*
 * Holds a record schedule: the enable flag and type come through setters, and time blocks are
 * added to the live list that getTimeBlock returns, which starts empty.
 */
package com.welteren.gcd10000.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备的录像计划（RecordScheduleV2）：是否启用、录像类型和各时间段。
 */
public class RecordInfo {
    private boolean enable;
    private String recordType;
    private List<String> timeBlock = new ArrayList<>();

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setRecordType(String recordType) {
        this.recordType = recordType;
    }

    public List<String> getTimeBlock() {
        return timeBlock;
    }
}
