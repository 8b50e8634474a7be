/*
 * Adds up received byte counts and turns them into an average rate; every accessor is synchronized
 * so that different threads can share one instance.
 */
package com.welteren.gcd10000.core.entity;

/**
 * 一个通道的码率统计：累计收到的字节数及开始计数的时间。
 */
public class CodeRate {
    private long sumSize;
    private long lastLong;

    public synchronized long getSumSize() {
        return sumSize;
    }

    public synchronized void setSumSize(long sumSize) {
        this.sumSize = sumSize;
    }

    public synchronized void setLastLong(long lastLong) {
        this.lastLong = lastLong;
    }

    /**
     * 返回自上次计数以来的平均码率（KB/s），并从现在重新计数。
     */
    public synchronized int getAndSetRate() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastLong;
        // For 2048000 bytes over 2000 ms this gives 2048000 * 1000 / 2000 / 1024 = 1000; a zero or
        // negative elapsed time returns 0.
        int rate = elapsed > 0 ? (int) (sumSize * 1000 / elapsed / 1024) : 0;
        sumSize = 0;
        lastLong = now;
        return rate;
    }
}
