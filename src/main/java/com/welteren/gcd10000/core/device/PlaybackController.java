package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.entity.TsNode;

/**
 * Queue of downloaded TS files waiting to be parsed into the cloud record file, in arrival order.
 */
public class PlaybackController extends BoundedQueue<TsNode> {
    /**
     * The capacity is Integer.MAX_VALUE, so arriving TS files are not held back by a small fixed
     * bound while they wait to be parsed.
     */
    public PlaybackController() {
        super(Integer.MAX_VALUE);
    }
}
