/*
 * OkHttp callback for an I-frame range query. It reads the body and parses it into a map of
 * OBS_FILE entries, then reports a non-empty map as a blank OBS_FILE and a failed call or an empty
 * map as null.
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

/**
 * Answer of the I-frame range query: like ObsFrameCallback, but only reports whether frames were
 * found and leaves currentFileByIndex untouched.
 */
class IFrameRangeCallback implements Callback {
    final ObsPlayManager owner;
    final ObsRetListener listener;

    IFrameRangeCallback(ObsPlayManager owner, ObsRetListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        listener.retObsFile(null);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // string() reads the whole body and closes it, so it can be called only once per response.
        String resutl = response.body().string();
        Map<Integer, OBS_FILE> integerOBS_fileMap = ObsResponseParser.parseIFrameMap(resutl);
        Logger.error("core_", "IFrame range resutl:" + resutl);
        // The OBS_FILE handed back carries no data from the map; callers can only test it against
        // null.
        if (integerOBS_fileMap.size() > 0) {
            listener.retObsFile(new OBS_FILE());
        } else {
            listener.retObsFile(null);
        }
    }
}
