/*
 * Downloads a list of recorded files from an object-storage bucket in ranged chunks of 51200
 * bytes, starting at a chosen file and byte offset, and feeds the bytes to the stream-parser
 * channel held in parseIndex. The run loop builds each range from readIndex, then advances
 * readIndex and curIndex before the request is sent, so the state already points at the next chunk
 * while the current one is read. With waitForParse set, a file's chunks are gathered in buffer and
 * fed only after its last chunk, once the thread is woken by a notify on this object. The public
 * flags are read on every pass, and a 403 or 404 response skips to the next file on a restarted
 * parser channel.
 */
package com.welteren.gcd10000.core.download;

import com.welteren.core.ObsStreamParse;
import com.welteren.gcd10000.core.device.ObsPlayManager;
import com.welteren.gcd10000.core.entity.OBS_FILE;
import com.welteren.gcd10000.core.entity.ObsOkhttpManager;
import com.welteren.gcd10000.core.recording.Logger;
import com.obs.services.exception.ObsException;
import com.obs.services.model.GetObjectRequest;
import com.obs.services.model.ObsObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class ObsDownloadThread extends Thread {

    /**
     * Checked at the top of each pass and inside the retry loop for parser result 6; clearing it
     * ends run after the current chunk.
     */
    public boolean running = true;//退出点播时候 退出线程
    /**
     * Index into files of the file being requested; -1 from the constructor makes run return at
     * once, and a value past the last index ends the loop.
     */
    public int curIndex;
    private long fileLastByteIndex = 0;//当前文件线下载到了哪里
    /**
     * Set to the next chunk's start, or to 0 with curIndex advanced, before the current chunk is
     * fetched; rolled back to chunkStart on IOException.
     */
    private long readIndex =0;//当前要读取的地方
    /**
     * Also set after a file's last chunk is requested, which is how the rest of the pass knows the
     * chunk just read completes that file.
     */
    private boolean newFile = true;//下载当前文件的时候，是否是第一次下。要新给文件的大小。
    private List<OBS_FILE> files;//远程获取到的文件
    private boolean retryFlag = false;//当前获取失败等OBS重新鉴权等，

    /**
     * Set when a 403 or 404 error moves the download to the next file; nothing in this class
     * clears it.
     */
    public boolean switched = false;//切换了播放的文件
    /**
     * 应用在轮询任务死了之后 没有飞查看其他的btn
     */
    public boolean enabled = true;


    /**
     * Parser channel passed to syncInput; a negative value makes feedStream return -1 without
     * feeding, and getDeviceSlot replaces it after a skipped file.
     */
    public int parseIndex = -1;//应装进去的数据

    /**
     * Ranges are inclusive, so start to start+51199 covers 51200 bytes: from readIndex 0 the
     * request is 0..51199 and the next one starts at 51200.
     */
    private final int rangeSpan = 51199;//每次请求的区间跨度，一次读取 50*1024 字节
    /**
     * When true, chunks are collected into buffer instead of fed, and the thread blocks after the
     * file's last chunk until notified; it is cleared after that wait.
     */
    public boolean waitForParse = false;

    /**
     * 本次下载缓存分配内存  在waitforparse的时候使用
     */
    private byte[] buffer;
    /**
     * 当前要写到什么位置
     */
    private int bufferOffset = 0;
    private OBS_FILE currentFile;//当前下载的文件


    /**
     * When desFile is null the start file is found by timestamp, and -1 (null or empty list)
     * leaves currentFile null and stops here; otherwise the file is matched by beginTime. Reading
     * starts at the file's pos rather than byte 0, and this applies only to the first file.
     */
    public ObsDownloadThread(List<OBS_FILE> filesIn, int parseIndex, OBS_FILE desFile, long timestamp) {
        files = filesIn;
        if (desFile == null) {
            int index = findIndexByTime(timestamp);
            curIndex = index;
            if (curIndex == -1) {

                return;
            }
            currentFile = files.get(curIndex);
            readIndex = files.get(curIndex).pos;
            Logger.error("core_", "download thread IFrameFile null begin: curIndex:" + curIndex + " pos::" + readIndex);
        } else {
            currentFile = desFile;
            // findIndexOfFile may replace currentFile with the last file when no beginTime
            // matches, so readIndex then takes that last file's pos.
            curIndex = findIndexOfFile(desFile);
            readIndex = currentFile.pos;
        }
        this.parseIndex = parseIndex;
        Logger.error("core_", "download thread begin: curIndex:" + curIndex + " readIndex:" + readIndex);
    }

    @Override
    public void run() {
        if (curIndex == -1) {
            return;
        }
        while (running) {
            // While disabled the thread polls every 500 ms and keeps its position.
            if (!enabled) {
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            // Without a client the loop requests authentication and tries again after 200 ms.
            if (ObsOkhttpManager.obsClient == null) {
                ObsOkhttpManager.obs_auth();
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            OBS_FILE file = files.get(curIndex);
            // On a file's first pass the buffer is sized to the bytes left from readIndex to the
            // end: a 200000-byte file with pos 50000 gets 150000 bytes, and later files, starting
            // at 0, get their full size.
            if (newFile) {
                fileLastByteIndex = file.size - 1;
                newFile = false;
                buffer = new byte[(int) (file.size - readIndex)];
                bufferOffset = 0;
            }
            //读取流得逻辑，读取文件的流
            //使用流下载文件
            GetObjectRequest req = new GetObjectRequest(ObsOkhttpManager.OBS_bucket, file.fileUrl);
            req.setRangeStart(readIndex);
            // Saved so an IOException while reading can repeat exactly this range of this file.
            long chunkStart = readIndex;
            int chunkFileIndex = curIndex;
            Logger.warn("download_1", "parseIndex" + parseIndex + " curIndex:" + curIndex + " obs readIndex:" + readIndex + " curFileLastByteIndex:" + fileLastByteIndex +" size:" +files.size() +" len:" +file.size);
            // Final chunk: the range ends at the last byte and the state moves to the next file at
            // offset 0 before the download. With size 100000 (last byte 99999) and readIndex
            // 51200, 51200+51199 = 102399 >= 99999, so the range is 51200..99999 and curIndex
            // advances.
            if (readIndex + rangeSpan >= fileLastByteIndex) {
                readIndex = fileLastByteIndex;
                req.setRangeEnd(fileLastByteIndex);
                curIndex += 1;
                readIndex = 0;//本次是新的文件  但是读取的位置是0
                newFile = true;
            } else {
                req.setRangeEnd(readIndex + rangeSpan);
                readIndex += (rangeSpan + 1);
            }
            ObsObject obsObject = null;
            try {
                obsObject = ObsOkhttpManager.obsClient.getObject(req);
            } catch (ObsException e) {
                Logger.warn("core_", "obs download error. index:" + curIndex +  "responsecode:" + e.getResponseCode() + "e:" + e.toString());
                // On 403 or 404 the file is skipped. curIndex is advanced here only when the
                // failed chunk was not a file's last, since that case already advanced it, and a
                // fresh parser channel is taken before continuing. Other storage errors end the
                // thread.
                if ("403" == e.getErrorCode() || 404 == e.getResponseCode() || 403 == e.getResponseCode()) {
                    //异常处理
                    //几种情况  日志文件还没有准确的写到obs上或者还没写完，
                    // 这种情况除了重试还没有好的办法
                    if (!newFile) {
                        curIndex += 1;
                    }
                    readIndex = 0;//本次是新的文件  但是读取的位置是0
                    newFile = true;
                    if (curIndex > files.size() - 1) {//到尾巴了
                        Logger.warn("core_", "obs download break curIndex:" + curIndex);
                        break;
                    }
                    switched = true;
                    parseIndex = getDeviceSlot(parseIndex);

                    continue;
                }
                Logger.error("core_", "obs download break curIndex:" + curIndex);
                break;
            }
            int retParseStream;
            try {
                // The whole range body is read into memory in 1024-byte reads before any of it is
                // fed.
                InputStream in = obsObject.getObjectContent();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] readBuffer = new byte[1024];
                int n;
                while ((n = in.read(readBuffer)) != -1) {
                    out.write(readBuffer, 0, n);
                }
                byte[] bytes = out.toByteArray();
                // Data to resend if the parser returns 6; later it points to the assembled buffer
                // or to its last slice.
                byte[] retryInput = bytes;
                out.close();
                in.close();
                if (waitForParse) {
                    // Appended at bufferOffset; because buffer was sized to the file's remaining
                    // bytes, the chunks of one file fill it exactly.
                    System.arraycopy(bytes, 0, buffer, bufferOffset, bytes.length);
                    bufferOffset += bytes.length;
                    if (newFile) {
                        // After the file's last chunk the channel is released and the thread waits
                        // on its own monitor. Another thread must call notify on this object for
                        // feeding to go on, and an interrupt ends the thread with a
                        // RuntimeException.
                        ObsPlayManager.getInstance().releaseChannel(parseIndex);
                        try {
                            if (waitForParse) {
                                Logger.warn("download_3", "obsStreamParseIndex" + parseIndex + " download fist");
                                synchronized (this) {
                                    this.wait();
                                }
                            } else {
                                Logger.warn("download_3", "obsStreamParseIndex" + parseIndex + " download last");
                            }
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        waitForParse = false;
                        Logger.warn("download_3", "obsStreamParseIndex" + parseIndex + " download end before parse size:");
                        //需要先进行分包
                        int bufferMax = 5 * 1024 * 100;
                        int ret = -1;
                        if (buffer.length >= bufferMax) {
                            for (int i = 0; i < buffer.length; ) {
                                int len = Math.min(bufferMax, buffer.length - i);
                                byte[] bufferSlice = new byte[len];
                                System.arraycopy(buffer, i, bufferSlice, 0, len);
                                i += len;
                                Logger.error("core_", "obs download copy and input :" + len);
                                ret = feedStream(bufferSlice, bufferSlice.length);
                                retryInput = bufferSlice;
                            }
                        } else {
                            //直接进
                            ret = feedStream(buffer, buffer.length);
                            retryInput = buffer.clone();
                        }
                        //清空
                        Arrays.fill(buffer, (byte) 0);
                        buffer = null;

                        retParseStream = ret;
                    } else {
                        // Chunks other than the file's last are only buffered, so there is no
                        // parser result yet.
                        retParseStream = -1;
                    }
                } else {
                    Logger.error("download_4", "before input:" + parseIndex);
                    //输入数据
                    retParseStream = feedStream(bytes, bytes.length);
                    Logger.error("download_4", "end input:" + parseIndex + " parseRet:" + retParseStream);

                }
                //死循环 直至input成功。
                /**
                 * only在surfaceView order2以后的通道 或者在单独view 总之就是切换改变通道时才需要死循环标示。
                 */
                if (retParseStream == 6) {
                    boolean loop = true;
                    while (loop && running) {
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        Logger.error("download_4", "obs download: while parse: before input:" + parseIndex);
                        int temp = feedStream(retryInput, retryInput.length);
                        Logger.error("download_4", "obs download: while parse: end input:" + parseIndex + " parseRet:" + temp);
                        if (temp == 0) {
                            loop = false;
                        }
                    }
                }

                Logger.warn("download_2", "parseIndex" + parseIndex + "curIndex:" + curIndex + " file:" + file.fileUrl + " download:" + bytes.length + " parseRet:" + retParseStream);
                // curIndex past the end means the last file's final chunk was just fed, so the
                // thread stops.
                if (curIndex > files.size() - 1) {//到尾巴了
                    Logger.error("core_", "obs download break curIndex:" + curIndex);
                    break;
                }
                // After a file's last chunk the main channel is switched using that file's end
                // time plus 1000.
                if (newFile) {
                    ObsPlayManager.getInstance().switchMainChannel(parseIndex, file.endtime + 1000);//end 时间前不超过一秒
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                // Rewinding to chunkStart and keeping newFile false makes the next pass request
                // the same range again, with the same buffer and fileLastByteIndex.
                Logger.error("core_", "obs download error. index:" + curIndex + " readIndex:" + readIndex);
                curIndex = chunkFileIndex;
                readIndex = chunkStart;
                newFile = false;
            }
        }
    }


    /**
     * 根据播放时间来判定 使用那个文件
     *
     * @param time
     * @return
     */
    private int findIndexByTime(long time) {
        // Returns the first file whose beginTime..endtime covers time, else the first file
        // starting at or after time, else 0. With files 100-200 and 300-400, time 250 gives 1,
        // time 150 gives 0 and time 500 gives 0.
        if (files == null || files.size() <= 0) {
            return -1;
        }
        int after = -1;
        int cur = -1;
        for (int i = 0; i < files.size(); i++) {
            OBS_FILE obs = files.get(i);
            if (obs.beginTime >= time && after == -1) {
                after = i;
            }
            if (obs.beginTime <= time && obs.endtime >= time) {

                cur = i;
                return cur;
            }
        }
        return after == -1 ? 0 : after;
    }

    private int findIndexOfFile(OBS_FILE desFile) {

        // Files are matched on beginTime alone; with no match the last index is returned and
        // currentFile is set to that last file.
        if (desFile == null) {
            //第一个
            currentFile = files.get(0);
            return 0;
        }
        for (int i = 0; i < files.size();
             i++) {
            if (files.get(i).beginTime == desFile.beginTime) {
                return i;
            }
        }

        Logger.error("core_", "desFile not match");
        currentFile = files.get(files.size() - 1);
        return files.size() - 1;
    }

    /**
     * 重启流解析并获取新的解析通道
     *
     * @param mainSlot
     * @return
     */
    private int getDeviceSlot(int mainSlot) {
        // The parser is restarted on mainSlot, and the second element of the returned array
        // becomes the new channel.
        int[] slot = ObsPlayManager.getInstance().restartStreamParse(mainSlot);
        return slot[1];
    }

    public int feedStream(byte[] buf, int len) {
        // run resends the data while this returns 6 and stops resending on 0.
        if (parseIndex < 0) {
            return -1;
        }
        return ObsStreamParse.getInstance().syncInput(parseIndex, buf, len);
    }


}
