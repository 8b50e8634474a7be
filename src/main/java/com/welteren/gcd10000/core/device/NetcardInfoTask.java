/*
 * Fetches the netcard type on the session's user handle and reports it through the LAN result
 * listener. The report is held back until every earlier-created network query has reported.
 */
package com.welteren.gcd10000.core.device;

import com.p2p.protocol.Protocol_APIs;
import com.welteren.gcd10000.core.global.DevicesManage;

import java.util.concurrent.CompletableFuture;

/**
 * Reads which network card the device uses.
 */
class NetcardInfoTask implements Runnable {
    /** 网络查询按提问的顺序作答，如摄像机的应答：每个查询的应答等前一个交出后才交出 */
    private static CompletableFuture<Void> lastAnswer = CompletableFuture.completedFuture(null);

    /**
     * Swaps in the new future and returns the one it replaced. The method is synchronized, so two
     * tasks never get the same predecessor, and the chain follows creation order, not run order.
     */
    static synchronized CompletableFuture<Void> after(CompletableFuture<Void> answered) {
        CompletableFuture<Void> previous = lastAnswer;
        lastAnswer = answered;
        return previous;
    }

    final CompletableFuture<Void> answered = new CompletableFuture<>();
    /**
     * Field initializers run at construction, so the task's place in the chain is fixed when it is
     * created.
     */
    final CompletableFuture<Void> previous = after(answered);
    final P2PNewDevProtocol owner;
    final P2PNewDevProtocol.DeviceSession snr;
    final String did;

    NetcardInfoTask(P2PNewDevProtocol owner, P2PNewDevProtocol.DeviceSession snr, String did) {
        this.owner = owner;
        this.snr = snr;
        this.did = did;
    }

    @Override
    public void run() {
        int[] netcardType = new int[1];
        int ret = Protocol_APIs.videoNetClientGetNetcardInfo(snr.hUser, netcardType);
        // The native call runs without waiting; only the report waits. The finally block completes
        // answered even if the listener throws, so later queries are not blocked.
        previous.join();
        try {
            DevicesManage.getInstance().mSettingListenerByProtocol.getNetcardInfo(did, netcardType[0], 0 == ret ? "ok" : "failed");
        } finally {
            answered.complete(null);
        }
    }
}
