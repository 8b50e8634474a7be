/*
 * Handles the OkHttp reply to a per-day, multi-channel OBS recording query. The body is read as
 * text and parsed into a MULTI_OBS, and its per-index record map is merged into the owning
 * ObsPlayManager. A merged RecordListVO list then goes to the listener. A transport failure or an
 * empty merge list is reported as a null list instead.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.P2PInterface.obs.MultiObsRetListener;
import com.welteren.gcd10000.core.entity.MULTI_OBS;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.core.recording.Logger;
import com.welteren.gcd10000.core.recording.ObsResponseParser;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * OBS 多路录像按天查询结果回调：解析并分发
 */
class MultiObsDayCallback implements Callback {
    final ObsPlayManager owner;
    final MultiObsRetListener listener;

    MultiObsDayCallback(ObsPlayManager owner, MultiObsRetListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Transport failure is reported the same way as an empty result, as a null record list.
        listener.retObsRecordList(null);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String resutl = null;
        resutl = response.body().string();
        Logger.error("core_", "day result:" + resutl);

        MULTI_OBS parse = ObsResponseParser.parseMultiObs(resutl);
        // putAll merges rather than replaces, so indexes from earlier replies stay and an index
        // repeated in this reply is overwritten.
        owner.fileListsByIndex.putAll(parse.recordMap);
        if (listener != null) {
            // On success, retObsRecordList gets the converted list first and multiAll then gets
            // the whole parse; when listMerge is null or empty only the null list is sent.
            if (parse.listMerge!=null&&parse.listMerge.size()>0) {
                List<RecordListVO> recordVos = ObsResponseParser.toMergeVos(parse.listMerge);
                listener.retObsRecordList(recordVos);
                listener.multiAll(parse);
            } else {
                listener.retObsRecordList(null);
            }
        }
    }
}
