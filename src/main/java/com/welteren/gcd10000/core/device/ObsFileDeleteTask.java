/*
 * Runnable that finishes one MP4 conversion for AppConfig. It releases the Mp4V2Converter handle
 * and drops it from convertingChannels. When the MP4 exists it deletes the intermediate prv file
 * and reports success with the MP4 path.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.core.Mp4V2Converter;
import com.welteren.gcd10000.core.recording.Logger;

import java.io.File;

class ObsFileDeleteTask implements Runnable {
    final AppConfig owner;
    final int handle;
    final String mp4Path;
    final String prvPath;

    ObsFileDeleteTask(AppConfig owner, int handle, String mp4Path, String prvPath) {
        this.owner = owner;
        this.handle = handle;
        this.mp4Path = mp4Path;
        this.prvPath = prvPath;
    }

    @Override
    public void run() {
        // The destroy result is only logged; the handle leaves convertingChannels whatever it
        // returns.
        int destroy = Mp4V2Converter.destroy(handle);
        owner.convertingChannels.remove(handle);
        Logger.error("onProgress_", "destroy:" + destroy);
        File mp4File = new File(mp4Path);
        // If no MP4 was written, the prv file is kept and convertListener gets no callback.
        if (mp4File.exists()) {
            File prvFile = new File(prvPath);
            if (prvFile.exists()) {
                prvFile.delete();
            }
            Logger.debug("core", "prv_delete" + prvPath);
            if (owner.convertListener != null) {
                owner.convertListener.onSuccess(mp4Path);
            }
        }
    }
}
