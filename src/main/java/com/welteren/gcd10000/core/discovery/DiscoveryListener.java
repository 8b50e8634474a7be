package com.welteren.gcd10000.core.discovery;

/**
 * 局域网搜索的监听者；DiscoveryThread 只保存它，搜索结果经 Handler 交回。
 */
public interface DiscoveryListener {
}
