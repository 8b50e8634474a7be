/*
 * Handles the reply to a per-day OBS file query. It parses the body into OBS_FILE entries, stores
 * a non-empty result as AppConfig.fileList and hands the listener RecordListVO views of it. A
 * failed call or an empty parse is reported as a null list, and fileList then keeps its previous
 * value.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.P2PInterface.obs.ObsRetListener;
import com.welteren.gcd10000.core.entity.OBS_FILE;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.core.recording.Logger;
import com.welteren.gcd10000.core.recording.ObsResponseParser;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class ObsDayTypeCallback implements Callback {
    final AppConfig owner;
    final ObsRetListener listener;

    ObsDayTypeCallback(AppConfig owner, ObsRetListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        listener.retObsRecordList(null);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String resutl = null;
        resutl = response.body().string();
        Logger.error("core_", "day type return:" + resutl);

        // A null or empty parse takes the else branch, so fileList is only ever replaced by a list
        // with at least one entry.
        List<OBS_FILE> obs_files = ObsResponseParser.parseFileList(resutl);
        if (obs_files != null && obs_files.size() > 0) {
            // Kept so that ObsFileCallback can fall back to the last entry of this list when its
            // own lookup parses to nothing.
            owner.fileList = obs_files;
            List<RecordListVO> recordVos = ObsResponseParser.toRecordVos(obs_files);
            listener.retObsRecordList(recordVos);
        } else {
            listener.retObsRecordList(null);
        }
    }
}
