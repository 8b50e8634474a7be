package com.welteren.gcd10000.core.device;

/**
 * Hands out the sequence numbers of P2P commands: 1 to 32767, then from 1 again, so a number
 * never looks like a (negative) error.
 */
public class CmdSeqManager {
    private static final CmdSeqManager instance = new CmdSeqManager();
    private int seq = 0;

    public static CmdSeqManager getInstance() {
        return instance;
    }

    /**
     * Wraps from 32767 back to 1, so 0 is never returned and stays free for NO_SEQ. synchronized
     * stops two callers from getting the same number.
     */
    public synchronized short nextSeq() {
        if (++seq > Short.MAX_VALUE) {
            seq = 1;
        }
        return (short) seq;
    }
}
