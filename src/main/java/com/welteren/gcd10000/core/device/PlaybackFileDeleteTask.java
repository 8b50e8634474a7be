/*
 * Runnable that finishes one playback MP4 conversion for ObsPlayManager. It releases the converter
 * handle and removes it from convertingChannels. Only when the MP4 exists does it delete the prv
 * file and report success with the MP4 path.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.core.Mp4V2Converter;
import com.welteren.gcd10000.core.recording.Logger;

import java.io.File;

class PlaybackFileDeleteTask implements Runnable {
    final ObsPlayManager owner;
    final int handle;
    final String mp4Path;
    final String prvPath;

    PlaybackFileDeleteTask(ObsPlayManager owner, int handle, String mp4Path, String prvPath) {
        this.owner = owner;
        this.handle = handle;
        this.mp4Path = mp4Path;
        this.prvPath = prvPath;
    }

    @Override
    public void run() {
        // The result is logged only; the handle is removed from convertingChannels in every case.
        int destroy = Mp4V2Converter.destroy(handle);
        owner.convertingChannels.remove(handle);
        Logger.error("record_", "destroy:" + destroy);
        File mp4File = new File(mp4Path);
        // A missing MP4 leaves the prv file in place and sends no success callback.
        if (mp4File.exists()) {
            File prvFile = new File(prvPath);
            if (prvFile.exists()) {
                prvFile.delete();
            }
            Logger.debug("record_", "prv_delete" + prvPath);
            if (owner.convertListener != null) {
                owner.convertListener.onSuccess(mp4Path);
            }
        }
    }
}
