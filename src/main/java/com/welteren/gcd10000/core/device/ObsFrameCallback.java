/*
 * Handles the reply to an I-frame query for playback. It parses a map from index to OBS_FILE and
 * merges it into ObsPlayManager.currentFileByIndex. The listener is then signalled with a
 * placeholder OBS_FILE when that map holds any entries, or with null otherwise.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.P2PInterface.obs.ObsRetListener;
import com.welteren.gcd10000.core.entity.OBS_FILE;
import com.welteren.gcd10000.core.recording.Logger;
import com.welteren.gcd10000.core.recording.ObsResponseParser;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class ObsFrameCallback implements Callback {
    final ObsPlayManager owner;
    final ObsRetListener listener;

    ObsFrameCallback(ObsPlayManager owner, ObsRetListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        listener.retObsFile(null);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String resutl = null;
        resutl = response.body().string();
        Map<Integer, OBS_FILE> integerOBS_fileMap = ObsResponseParser.parseIFrameMap(resutl);
        // Entries add to those from earlier replies; an index repeated here replaces the earlier
        // file.
        owner.currentFileByIndex.putAll(integerOBS_fileMap);
        Logger.error("core_", "IFrame resutl:" + resutl + " size:" + owner.currentFileByIndex.size());
        // The test uses the size of the accumulated map, not of this reply, so an empty reply
        // still signals success when earlier replies left entries.
        if (listener != null && owner.currentFileByIndex.size() > 0) {
            // An empty object that only marks success; the actual files are read from
            // currentFileByIndex.
            OBS_FILE obs_file = new OBS_FILE();
            listener.retObsFile(obs_file);
        } else {
            listener.retObsFile(null);
        }
    }
}
