/*
 * The converter is destroyed and its handle unregistered before the output is checked, so that
 * cleanup happens even when no MP4 was written. In that case the source is kept and no listener is
 * called.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.core.Mp4V2Converter;
import com.welteren.gcd10000.core.recording.Logger;

import java.io.File;

/**
 * Finishes a TsPlayManager MP4 conversion that reached 100 percent: frees the converter, and when
 * the MP4 exists deletes the .prv source and reports success.
 */
class Mp4ProgressTask implements Runnable {
    final TsPlayManager owner;
    final int handle;
    final String mp4Path;
    final String prvPath;

    Mp4ProgressTask(TsPlayManager owner, int handle, String mp4Path, String prvPath) {
        this.owner = owner;
        this.handle = handle;
        this.mp4Path = mp4Path;
        this.prvPath = prvPath;
    }

    @Override
    public void run() {
        int destroy = Mp4V2Converter.destroy(handle);
        // The set and the listener are read from owner at run time and may be null, so both are
        // checked.
        if (owner.mp4ConvertIndexSet != null) {
            owner.mp4ConvertIndexSet.remove(handle);
        }
        Logger.error("onProgress_", "destroy:" + destroy);
        // The .prv source is deleted only after the MP4 is found, so it is kept when conversion
        // produced nothing.
        if (new File(mp4Path).exists()) {
            File prvFile = new File(prvPath);
            if (prvFile.exists()) {
                prvFile.delete();
            }
            Logger.debug("core", "prv_delete" + prvPath);
            if (owner.mp4OverListener != null) {
                owner.mp4OverListener.onSuccess(mp4Path);
            }
        }
    }
}
