/*
 * Reads the device's network settings as JSON and builds a NetworkVO from eight string keys. It
 * reports in turn with the netcard queries, sharing their ordering chain through
 * NetcardInfoTask.after.
 */
package com.welteren.gcd10000.core.device;

import com.p2p.protocol.Protocol_APIs;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.recording.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.CompletableFuture;

/**
 * Reads the network settings of the device.
 */
class NetcfgTask implements Runnable {
    final CompletableFuture<Void> answered = new CompletableFuture<>();
    /**
     * Joins the same chain as NetcardInfoTask, so answers of both kinds come out in creation
     * order.
     */
    final CompletableFuture<Void> previous = NetcardInfoTask.after(answered);
    final P2PNewDevProtocol owner;
    final P2PNewDevProtocol.DeviceSession snr;
    final String did;

    NetcfgTask(P2PNewDevProtocol owner, P2PNewDevProtocol.DeviceSession snr, String did) {
        this.owner = owner;
        this.snr = snr;
        this.did = did;
    }

    @Override
    public void run() {
        String[] json = new String[1];
        NetworkVO network = null;
        if (0 == Protocol_APIs.videoNetClientGetNetcfg(snr.hUser, json)) {
            try {
                JSONObject item = new JSONObject(json[0]);
                // optString gives an empty string for missing keys, so partial JSON still yields a
                // NetworkVO.
                network = new NetworkVO(item.optString("type"), item.optString("dhcp"), item.optString("ip"), item.optString("netmask"),
                        item.optString("gw"), item.optString("mac"), item.optString("dns1"), item.optString("dns2"));
            } catch (JSONException e) {
                Logger.error("dev_", "网络配置解析失败:" + e);
            }
        }
        previous.join();
        try {
            // The result depends only on whether a NetworkVO was built: a nonzero native return
            // and bad JSON both give null and "failed".
            DevicesManage.getInstance().mSettingListenerByProtocol.getNetcfg(did, network, network != null ? "ok" : "failed");
        } finally {
            answered.complete(null);
        }
    }
}
