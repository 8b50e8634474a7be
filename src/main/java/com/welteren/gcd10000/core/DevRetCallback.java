/*
 * Groups three callback interfaces through which device results are returned. One reports a
 * command's short value per uid, one reports a wake-up result, and one delivers a day's record
 * list or a failure for a uid.
 */
package com.welteren.gcd10000.core;

import com.welteren.gcd10000.core.entity.RecordListVO;

import java.util.List;

public class DevRetCallback {

    public interface GetCmdRetListener {
        void onCmdResult(String uid, String cmd, short value);
    }

    public interface GetWakeupStateListener{
        void onWakeUpResult(String uid, int value);
    }

    public interface GetRecordInfoByDayListener {

        void onSuccess(List<RecordListVO> list);

        void onFail(String uid);
    }

}
