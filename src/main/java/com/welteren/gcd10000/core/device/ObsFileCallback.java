/*
 * Handles the reply to a single OBS file lookup. The chosen file is stored as
 * AppConfig.currentFile and passed to the listener; a transport failure passes null and leaves
 * currentFile unchanged.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.P2PInterface.obs.ObsRetListener;
import com.welteren.gcd10000.core.entity.OBS_FILE;
import com.welteren.gcd10000.core.recording.Logger;
import com.welteren.gcd10000.core.recording.ObsResponseParser;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class ObsFileCallback implements Callback {
    final AppConfig owner;
    final ObsRetListener listener;

    ObsFileCallback(AppConfig owner, ObsRetListener listener) {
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
        Logger.error("core_", "IFrame resutl:" + resutl);

        OBS_FILE obs_file = ObsResponseParser.parseFile(resutl);
        // Fallback example: the parse returns null and fileList holds 3 entries, so the entry at
        // index 2, the last one, is used; with no list, currentFile is set to null.
        if (obs_file == null && owner.fileList != null && owner.fileList.size() > 0) {
            obs_file = owner.fileList.get(owner.fileList.size() - 1);
        }
        owner.currentFile = obs_file;
        listener.retObsFile(obs_file);
    }
}
