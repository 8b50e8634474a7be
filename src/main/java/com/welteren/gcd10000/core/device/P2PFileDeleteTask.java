/*
 * Runnable that finishes one P2P MP4 conversion. It releases the Mp4V2Converter handle and drops
 * it from P2PNewDev.channelSet. When the MP4 exists it deletes the prv file, reports success with
 * the MP4 path and tells the MP4 stream that it ended.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.core.Mp4V2Converter;
import com.welteren.gcd10000.core.recording.Logger;

import java.io.File;

class P2PFileDeleteTask implements Runnable {
    final P2PNewDev owner;
    final int handle;
    final String mp4Path;
    final String prvPath;

    P2PFileDeleteTask(P2PNewDev owner, int handle, String mp4Path, String prvPath) {
        this.owner = owner;
        this.handle = handle;
        this.mp4Path = mp4Path;
        this.prvPath = prvPath;
    }

    @Override
    public void run() {
        // The destroy result is only logged; the handle leaves channelSet whatever it returns.
        int destroy = Mp4V2Converter.destroy(handle);
        owner.channelSet.remove(handle);
        Logger.error("onProgress_", "destroy:" + destroy);
        File mp4File = new File(mp4Path);
        // Without the MP4 file, the prv file is kept and neither listener nor stream is notified.
        if (mp4File.exists()) {
            File prvFile = new File(prvPath);
            if (prvFile.exists()) {
                prvFile.delete();
            }
            Logger.debug("core", "prv_delete" + prvPath);
            if (owner.mp4ConvertListener != null) {
                owner.mp4ConvertListener.onSuccess(mp4Path);
            }
            // 通知 MP4 流结束
            if (owner.mp4Stream != null) {
                // Runs after onSuccess, so the success callback always comes before the
                // end-of-stream signal.
                owner.mp4Stream.onMp4End(true);
            }
        }
    }
}
