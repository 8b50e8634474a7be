/*
 * Writes local recording files through BufferedOutputStreams: opening appends to the path and
 * writes ConstantsCore.LOCAL_FILE_HEAD, frames are then written with or without a shared lock, and
 * close ends the stream. Each write is flushed at once, IOExceptions are printed rather than
 * thrown, and a null stream makes writes and close do nothing.
 */
package com.welteren.gcd10000.core.recording;

import com.welteren.gcd10000.core.global.ConstantsCore;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 本地录像文件写入器工具类
 *
 */
public class RecordFileWriter {
    /**
     * One fair lock is shared by all streams, so writeLocked calls on different files also wait on
     * each other, in arrival order.
     */
    private static final Lock lock = new ReentrantLock(true);//公平锁

    /**
     * 打开本地录像文件
     *
     * @param filePath 本地录像文件路径
     *
     * @return BufferedOutputStream
     */
    public static BufferedOutputStream openRecordFile(String filePath) {
        BufferedOutputStream fos = null;
        try {
            Logger.error("core_", "EasyCamRecordUtil easyCamRecordPrepare");
            // Append mode means reopening an existing file writes another header after its old
            // content.
            fos = new BufferedOutputStream(new FileOutputStream(filePath, true));
            //写入文件头
            fos.write(ConstantsCore.LOCAL_FILE_HEAD);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return fos;
    }

    /**
     * 加锁写文件
     */
    public static void writeLocked(BufferedOutputStream fos, byte[] frameHead, byte[] buffer) {
        if (fos != null) {

            // Header and payload are written under one hold, so locked writers can't interleave
            // between them.
            lock.lock();
            try {
                fos.write(frameHead);
                //存储数据
                fos.write(buffer);
                fos.flush();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            lock.unlock();
        }
    }


    /**
     * Takes no lock, so it is not ordered against writeLocked calls on the same stream.
     */
    public static void writeRange(BufferedOutputStream fos, byte[] buffer, int offset, int length) {
        if (fos != null) {
            try {
                //存储数据
                fos.write(buffer, offset, length);
                fos.flush();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 关闭本地录像文件
     */
    public static void closeRecordFile(BufferedOutputStream fos) {
        if (fos != null) {
            try {
                Logger.error("core_", "easyCamStopRecord");
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


}
