/*
 * Three result callbacks for cloud record queries. In the callbacks shown, a failed request yields
 * null or an empty mask, and an I-frame hit yields a blank OBS_FILE.
 */
package com.welteren.gcd10000.core.P2PInterface.obs;

import com.welteren.gcd10000.core.entity.OBS_FILE;
import com.welteren.gcd10000.core.entity.RecordListVO;

import java.util.List;

/**
 * 云录像查询结果：录像列表、单个文件、按月的有录像日期掩码；失败时给 null（月份为 ""）。
 */
public interface ObsRetListener {
    void retObsRecordList(List<RecordListVO> records);

    void retObsFile(OBS_FILE file);

    void getInfoByMonth(String dayMask);
}
