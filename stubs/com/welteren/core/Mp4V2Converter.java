// Stand-in for the native mp4v2 converter (libMp4V2Converter, JNI) that turns a .prv recording into
// an mp4 and reports onMp4Progress. There is no muxer here: once the caller has set both paths, a
// thread writes the .prv's video payloads (frame types 1 and 2, without the 19-byte file header and
// the 28-byte frame headers) one after another into the destination file, a raw H.264/H.265 stream
// under the .mp4 name, and reports the progress (handle, percent up to 100, .prv path, destination)
// to the class that called createFile, as the native library calls back: P2PNewDev.onMp4Progress,
// ObsPlayManager.onMp4Progress or TsPlayManager.onMp4ConvertProgress. No native code.
package com.welteren.core;

import com.welteren.gcd10000.core.device.ObsPlayManager;
import com.welteren.gcd10000.core.device.P2PNewDev;
import com.welteren.gcd10000.core.device.TsPlayManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Mp4V2Converter {
    private static final Mp4V2Converter instance = new Mp4V2Converter();
    private static final AtomicInteger handles = new AtomicInteger();
    private final ConcurrentHashMap<Integer, String> srcPaths = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, String> desPaths = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, Class<?>> owners = new ConcurrentHashMap<>();

    public static Mp4V2Converter getInstance() {
        return instance;
    }

    /** Returns {result (0 = converting), converter handle}; the conversion starts at setDesPath. */
    public static int[] createFile(int channel, String srcPath, String desPath, int videoTrack, int audioRate, long startTime) {
        int handle = handles.incrementAndGet();
        instance.owners.put(handle, StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getNestHost());
        return new int[]{0, handle};
    }

    /** 0 = a converter with this handle was known, -1 = none. */
    public static int destroy(int handle) {
        String src = instance.srcPaths.remove(handle), des = instance.desPaths.remove(handle);
        instance.owners.remove(handle);
        return src != null || des != null ? 0 : -1;
    }

    public void setSrcPath(int handle, String path) {
        srcPaths.put(handle, path);
    }

    public void setDesPath(int handle, String path) {
        desPaths.put(handle, path);
        Class<?> owner = owners.get(handle);
        new Thread(() -> convert(owner, handle, srcPaths.get(handle), path), "Mp4V2Converter-" + handle).start();
    }

    private static void convert(Class<?> owner, int handle, String src, String des) {
        long total = new File(src).length(), done = 19;
        int reported = -1;
        try (DataInputStream in = new DataInputStream(new FileInputStream(src)); OutputStream out = new FileOutputStream(des)) {
            in.skipNBytes(19);
            byte[] head = new byte[28];
            while (done + head.length <= total) {
                in.readFully(head);
                ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                byte[] payload = in.readNBytes(h.getInt(24));
                if (h.getInt(4) == 1 || h.getInt(4) == 2) {
                    out.write(payload);
                }
                done += head.length + payload.length;
                int percent = (int) (done * 100 / total);
                if (percent != reported && percent < 100) {
                    progress(owner, handle, reported = percent, src, des);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        progress(owner, handle, 100, src, des);
    }

    private static void progress(Class<?> owner, int handle, double percent, String src, String des) {
        if (owner == ObsPlayManager.class) {
            ObsPlayManager.getInstance().onMp4Progress(handle, percent, src, des);
        } else if (owner == TsPlayManager.class) {
            TsPlayManager.getInstance().onMp4ConvertProgress(handle, percent, src, des);
        } else {
            P2PNewDev.getInstance().onMp4Progress(handle, percent, src, des);
        }
    }
}
