/*
 * Forwards OBS SDK transfer progress through the ObsUploadHolder to AppConfig's convertListener as
 * a percentage, and does nothing while no listener is set.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.recording.Logger;
import com.obs.services.model.ProgressListener;
import com.obs.services.model.ProgressStatus;

/**
 * OBS 传输进度回调，转发给转换监听（100% 不转发）
 */
class ObsUploadProgressListener implements ProgressListener {
    final AppConfig.ObsUploadHolder owner;

    ObsUploadProgressListener(AppConfig.ObsUploadHolder owner) {
        this.owner = owner;
    }

    public void progressChanged(ProgressStatus status) {
        if (owner.config.convertListener != null) {
            Logger.error("core_", "progress:" + status.getTransferPercentage());
            // The 100% update is dropped, so onProgress never receives 100 from this listener.
            if (100 == status.getTransferPercentage()) {
                return;
            }
            owner.config.convertListener.onProgress(status.getTransferPercentage());
        }
    }
}
