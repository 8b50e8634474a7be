package com.p2p.protocol;

import com.welteren.gcd10000.core.entity.RealMediaHeader;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

// Stand-in for the native LAN protocol library (com.p2p.protocol) of "p6s---ip:port" devices.
// There is no such device here: a device counts as online only when it is at 127.0.0.1 and its
// port accepts a TCP connection (no socket to any other address); streams need a logged-in user
// handle, and none sends data. getLocalPlayHead reads the .prv header of FfmpegIF.P2PtoP6SHead.
public class Protocol_APIs {
    private static final Protocol_APIs instance = new Protocol_APIs();
    private static final Set<Integer> streams = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger nextHandle = new AtomicInteger(1);

    public int recordhStream = -1;
    public String recordFileName;
    public boolean isRecording;
    public boolean isStopRecording;
    private boolean callBackSet;

    public static Protocol_APIs getInstance() {
        return instance;
    }

    /** Registers P2PNewDevProtocol's onStreamData/onAudioData/onTalkData as receivers. */
    public int initCallBack() {
        callBackSet = true;
        return 0;
    }

    /** 0 = online, -1 = offline. ip holds the address as text. */
    public static int videoNetClientDeviceIsOnline(byte[] ip, int port, int timeoutMs) {
        String host = new String(ip, StandardCharsets.US_ASCII).trim();
        if (!host.equals("127.0.0.1") && !host.equals("localhost")) {
            return -1;
        }
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), timeoutMs);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Opens a real-time stream for a logged-in user handle; hStream[0] gets the stream handle. */
    public static int videoNetClientRealStreamConnect(int hUser, int channel, int streamType, int mediaType, int[] hStream) {
        if (hUser < 0) {
            hStream[0] = -1;
            return -1;
        }
        hStream[0] = nextHandle.getAndIncrement();
        streams.add(hStream[0]);
        return 0;
    }

    public static int videoNetClientStreamMediaCB(int hStream) {
        return streams.contains(hStream) && instance.callBackSet ? 0 : -1;
    }

    public static int videoNetClientStreamMediaControl(int hStream, int command) {
        return streams.contains(hStream) ? 0 : -1;
    }

    public static int videoNetClientHistoryStreamDestroy(int hStream) {
        return streams.remove(hStream) ? 0 : -1;
    }

    /** Returns the bytes accepted, or -1 for an unknown talk handle. */
    public static int videoNetClientVoiceStreamSend(int hTalk, byte[] data, int len) {
        return streams.contains(hTalk) ? len : -1;
    }

    /** Parses a 28-byte .prv frame header; null when it is not one. */
    public static RealMediaHeader getLocalPlayHead(byte[] head) {
        if (head == null || head.length < 28 || head[10] != 'P' || head[11] != '6') {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        int frameno = b.getInt(0), frametype = b.getInt(4), codec = head[8] & 0xff;
        int codecId = codec == 0 ? 78 : codec == 4 ? 80 : codec == 1 ? 138 : codec == 2 ? 137 : codec;
        RealMediaHeader h = new RealMediaHeader(frametype, frameno, 0, codecId, b.getInt(16), b.getInt(20), b.getInt(24));
        h.resevered[0] = head[9];
        return h;
    }
}
