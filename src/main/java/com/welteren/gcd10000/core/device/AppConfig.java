/*
 * Both addresses are read once, when the class loads. serverUrl copies baseUrl at that moment, so
 * assigning baseUrl later leaves serverUrl unchanged.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.entity.OBS_FILE;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 云录像（OBS）平台的地址，以及单路云回放的状态（正在转换的通道、转换监听、文件列表、当前文件）。
 * 平台地址取系统属性 monitorx.obs.url，未设时同 monitorx.server.url，默认本机 http://127.0.0.1:8090。
 */
public class AppConfig {
    public static String baseUrl = System.getProperty("monitorx.obs.url",
            System.getProperty("monitorx.server.url", "http://127.0.0.1:8090"));
    static String serverUrl = baseUrl;

    /**
     * Holds the channel numbers currently being converted; as a HashSet, adding a channel twice
     * keeps one entry.
     */
    Set<Integer> convertingChannels = new HashSet<>();
    OnMp4ConvertOver convertListener;
    List<OBS_FILE> fileList;
    OBS_FILE currentFile;

    /** 上传进度回调所属的配置 */
    static class ObsUploadHolder {
        final AppConfig config;

        ObsUploadHolder(AppConfig config) {
            this.config = config;
        }
    }
}
