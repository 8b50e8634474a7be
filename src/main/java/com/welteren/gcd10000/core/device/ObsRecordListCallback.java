/*
 * Handles the reply to an OBS record list query. A non-empty parse replaces AppConfig.fileList and
 * is passed to the listener as RecordListVO entries. A failed call or an empty parse sends a null
 * list and leaves fileList as it was.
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

class ObsRecordListCallback implements Callback {
    final AppConfig owner;
    final ObsRetListener listener;

    ObsRecordListCallback(AppConfig owner, ObsRetListener listener) {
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
        Logger.error("core_", "day result:" + resutl);

        // The parser may return null or an empty list; both are treated alike below.
        List<OBS_FILE> obs_files = ObsResponseParser.parseFileList(resutl);
        if (obs_files != null && obs_files.size() > 0) {
            // Replaced only on a non-empty result, so ObsFileCallback's last-entry fallback keeps
            // working from the most recent non-empty list.
            owner.fileList = obs_files;
            List<RecordListVO> recordVos = ObsResponseParser.toRecordVos(obs_files);
            // The listener receives converted views, while fileList keeps the parsed OBS_FILE
            // objects.
            listener.retObsRecordList(recordVos);
        } else {
            listener.retObsRecordList(null);
        }
    }
}
