/*
 * Implementers must add up the sizes themselves to get a running total.
 */
package com.welteren.gcd10000.core.P2PInterface;

/**
 * 文件下载进度：每写入一块回调一次，size 为这一块的字节数。
 */
public interface IFileDownloadListener {
    void updateFileDownProgress(String did, int size);
}
